// Stand-in for Play Services Ads' AdRequest (ad service, not served): a request that no ad answers.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
