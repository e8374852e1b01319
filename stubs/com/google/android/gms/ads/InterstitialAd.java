// Stand-in for Play Services Ads' InterstitialAd (ad service, not served), the real name of g: loads no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd extends g {

    public InterstitialAd(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        a(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        a(listener);
    }

    public void show() {
        b();
    }
}
