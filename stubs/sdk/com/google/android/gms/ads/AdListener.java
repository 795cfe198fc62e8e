// Stand-in for Google Mobile Ads (AdMob, not served here): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError loadAdError) { }

    public void onAdOpened() { }

    public void onAdClosed() { }
}
