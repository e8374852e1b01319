// Stand-in for Play Services Ads' AdListener (ad service, not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
