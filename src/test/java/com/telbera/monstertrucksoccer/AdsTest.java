/*
 * Checks the activity's ad handling under Robolectric by calling IntuitiveActivityBase's static
 * handlers and comparing what lands in NativeEngine.received, a static list that every test
 * shares. Launch.start clears that list before the launch, not after it, so commands sent during
 * startup stay in it until a test clears it. Work posted to the main looper runs only when a test
 * idles the looper, so checks that depend on it come after an idle.
 */
package com.telbera.monstertrucksoccer;

import static android.os.Looper.getMainLooper;
import static com.Telbera.IntuitiveActivityBase.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.Telbera.IntuitiveActivityBase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.telbera.monstertrucksoccer.engine.Launch;
import com.telbera.monstertrucksoccer.engine.NativeEngine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final List<String> received = NativeEngine.received;
    private ActivityController<? extends Activity> controller;

    @Before
    public void start() throws Exception {
        controller = Launch.start();
    }

    @Test
    public void interstitialIsReadyShownAndReloadedWhenClosed() {
        // Nothing was cleared after the launch, so this is the one command that startup sent.
        assertEquals(asList("301,1,,"), received);
        javaCommandHandler(JCMD_INTERST_DISP, 0, "", "");
        InterstitialAd.userCloses();
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("301,1,,", "302,1,,", "301,0,,", "302,0,,", "301,1,,"), received);

        // With an empty ad unit id no new one becomes ready, and display does nothing.
        ((IntuitiveActivityBase) controller.get()).mAdMobInterstitialId = "";
        javaCommandHandler(JCMD_INTERST_DISP, 0, "", "");
        InterstitialAd.userCloses();
        shadowOf(getMainLooper()).idle();
        // Clearing here drops whatever the display and close above recorded, so the check below
        // covers only the last display.
        received.clear();
        javaCommandHandler(JCMD_INTERST_DISP, 0, "", "");
        assertEquals(asList(), received);
    }

    @Test
    public void bannerPopupShowsLoadsHidesShowsAgainAndIsDestroyedWithTheActivity() {
        received.clear();
        showAdPopup();
        PopupWindow popup = shadowOf(controller.get().getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AdView banner = (AdView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // This idle runs the work posted to the main looper before the second show, which then
        // records 202 with 1 where the first show recorded 202 with 2.
        shadowOf(getMainLooper()).idle();
        showAdPopup();
        assertEquals(asList("202,2,,", "202,1,,"), received);
        assertEquals(1, banner.getChildCount());

        hideAdPopup();
        assertFalse(popup.isShowing());
        assertEquals(asList("202,2,,", "202,1,,", "202,0,,"), received);
        showAdPopup();
        assertTrue(popup.isShowing());
        assertEquals(asList("202,2,,", "202,1,,", "202,0,,", "202,2,,"), received);

        // Destroying the activity must empty the banner view, so the test keeps its own reference
        // to the banner, taken from the popup.
        controller.pause().stop().destroy();
        assertEquals(0, banner.getChildCount());
    }
}
