// Stand-in for Google Mobile Ads (AdMob, not served here): only what the app calls.
// load() answers on the main thread after it returns: an ad when the ad unit id is not empty, a
// LoadAdError when it is. The user closing the ad on screen is userCloses(), which a test calls.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private static InterstitialAd shown;

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) loadCallback.onAdFailedToLoad(new LoadAdError("Empty ad unit id"));
            else loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void show(Activity activity) {
        shown = this;
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
    }

    public static void userCloses() {
        InterstitialAd ad = shown;
        shown = null;
        if (ad != null && ad.fullScreenContentCallback != null) ad.fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
