// Stand-in for Play Services Ads' AdListener (ad service, not served), the real name of a_2.
package com.google.android.gms.ads;

public abstract class AdListener extends a_2 {
}
