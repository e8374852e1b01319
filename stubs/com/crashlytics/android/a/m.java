// Stand-in for Crashlytics Answers' CustomEvent under its obfuscated name m (a(key, value) = putCustomAttribute).
package com.crashlytics.android.a;

import com.crashlytics.android.answers.CustomEvent;

public class m extends CustomEvent {

    public m(String name) {
        super(name);
    }

    public m a(String key, String value) {
        putCustomAttribute(key, value);
        return this;
    }
}
