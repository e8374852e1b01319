// Stand-in for Crashlytics Answers (analytics service, not served): writes each event to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import com.crashlytics.android.a.ah;

public class Answers {
    static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    protected Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public static Answers c() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    /** logCustom */
    public void a(CustomEvent event) {
        logCustom(event);
    }

    /** logShare */
    public void a(ah event) {
        Log.i(TAG, event.toString());
    }
}
