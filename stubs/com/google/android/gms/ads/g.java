// Stand-in for Play Services Ads' InterstitialAd under its obfuscated name g (ad service, not served): loads no ad, so a() (isLoaded) answers false.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class g {
    private String adUnitId;

    public g(Context context) {
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** setAdListener: it is never told anything, as no ad opens or closes. */
    public void a(a_2 listener) {
    }

    /** loadAd: no ad comes. */
    public void a(AdRequest request) {
        Log.i("Ads", "interstitial " + adUnitId + ": no ad loaded");
    }

    /** isLoaded */
    public boolean a() {
        return false;
    }

    /** show: there is no ad to show. */
    public void b() {
    }
}
