// Stand-in for Google Mobile Ads (AdMob, not served here): only what the app calls.
// A real View, so a popup can hold it: loadAd fills it when it has an ad unit id and a size, and its
// listener hears the outcome on the main thread after the call returns. destroy() ends it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError("No ad unit id or size"));
                return;
            }
            removeAllViews();
            addView(new View(getContext()), adSize.width, adSize.height);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
