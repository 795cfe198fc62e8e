// Stand-in for Google Mobile Ads (AdMob, not served here): only what the app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
