// Stand-in for Play Services Ads' InterstitialAd (ad service, not served): loads no ad, so isLoaded answers false.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** It is never told anything, as no ad opens or closes. */
    public void setAdListener(AdListener listener) {
    }

    /** No ad comes. */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial " + adUnitId + ": no ad loaded");
    }

    public boolean isLoaded() {
        return false;
    }

    /** There is no ad to show. */
    public void show() {
    }
}
