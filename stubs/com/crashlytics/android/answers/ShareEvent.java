// Stand-in for Crashlytics Answers' ShareEvent (analytics service, not served): a share of some content type.
package com.crashlytics.android.answers;

public class ShareEvent {
    private String contentType;

    public ShareEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "Share " + contentType;
    }
}
