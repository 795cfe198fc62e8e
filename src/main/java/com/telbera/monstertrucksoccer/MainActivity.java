package com.telbera.monstertrucksoccer;

import android.os.Bundle;

import com.Telbera.IntuitiveActivityBase;

// The launcher activity: sets the ad unit ids that IntuitiveActivityBase reads, before its onCreate.
public class MainActivity extends IntuitiveActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mAdMobInterstitialId = "ca-app-pub-3940256099942544/1033173712";
        mAdMobBannerId = "ca-app-pub-3940256099942544/6300978111";
        super.onCreate(savedInstanceState);
    }
}
