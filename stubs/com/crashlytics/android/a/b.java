// Stand-in for Crashlytics Answers under its obfuscated name b (c() = getInstance, a(event) = logCustom/logShare).
package com.crashlytics.android.a;

import com.crashlytics.android.answers.Answers;

public class b extends Answers {
    private b() {
    }
}
