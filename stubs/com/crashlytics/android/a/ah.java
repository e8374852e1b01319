// Stand-in for Crashlytics Answers' ShareEvent under its obfuscated name ah (a(type) = putContentType).
package com.crashlytics.android.a;

public class ah {
    private String contentType;

    public ah a(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "Share " + contentType;
    }
}
