// Stand-in for Play Services Ads' AdListener under its obfuscated name a_2 (c() = onAdClosed).
package com.google.android.gms.ads;

public abstract class a_2 {
    /** onAdClosed */
    public void c() {
    }
}
