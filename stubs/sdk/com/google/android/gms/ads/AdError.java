// Stand-in for Google Mobile Ads (AdMob, not served here): only what the app calls.
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }
}
