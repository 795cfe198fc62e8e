/*
 * Exercises more of IntuitiveActivityBase's bridge under Robolectric: window setup, the store
 * restore, URL opening, the back key, wifi state, sharing and joystick tracking. Each test
 * launches the activity through Launch.start and then clears NativeEngine.received, so the record
 * holds only what that test's own commands and events add. Commands go in through the static
 * javaCommandHandler, and replies are checked as "cmd,param,sparam1,sparam2" strings, while
 * Robolectric shadows supply the network, input and activity-start services.
 */
package com.telbera.monstertrucksoccer;

import static com.Telbera.IntuitiveActivityBase.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.telbera.monstertrucksoccer.engine.Launch;
import com.telbera.monstertrucksoccer.engine.NativeEngine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final List<String> received = NativeEngine.received;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        controller = Launch.start();
        activity = controller.get();
        received.clear();
    }

    @Test
    public void startKeepsScreenOnHidesSystemUiAndRunsTheStore() throws Exception {
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decor = activity.getWindow().getDecorView();
        assertEquals(5894, decor.getSystemUiVisibility());
        // Clearing the flags and then regaining focus shows that the activity sets the same value
        // again on focus, not only at start.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(5894, decor.getSystemUiVisibility());

        // With no purchases owned, the restore answers -1; awaitReceived polls because the answer
        // comes from the store thread.
        BillingClient.owned.clear();
        javaCommandHandler(JCMD_RESTORE, 0, "", "");
        StoreTest.awaitReceived("131,-1,,");
    }

    @Test
    public void urlOpenStartsAViewActivityForTheUrl() {
        javaCommandHandler(JCMD_URL_OPEN, 0, "https://example.com/trucks", "");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/trucks", started.getDataString());
    }

    @Test
    public void backKeyReportsDownThenUpAndStaysWhileExitIsDisabled() {
        // With exit enabled, back-up kills the process: that path is read, not run.
        javaCommandHandler(JCMD_EXIT_ENABLE, 0, "", "");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The down event and the up event each report command 1, with parameter 1 and then 0.
        assertEquals(asList("1,1,,", "1,0,,"), received);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wifiStateIsReported() {
        javaCommandHandler(JCMD_WIFI_CONNECTED, 0, "", "");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        javaCommandHandler(JCMD_WIFI_CONNECTED, 0, "", "");
        // The first query runs before any wifi network is set on the shadow and reports 0; the
        // second runs after a connected wifi network is set and reports 1.
        assertEquals(asList("4,0,,", "4,1,,"), received);
    }

    @Test
    public void shareOpensAChooserForTextOrToastsWithoutAClient() {
        javaCommandHandler(JCMD_SHARE, 0, "I scored!", "");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I scored!", send.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, Robolectric's startActivity throws when no activity resolves
        // the intent, so this share takes the path that shows the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        javaCommandHandler(JCMD_SHARE, 0, "I scored!", "");
        assertEquals("No Sharing Client Installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joysticksAreReportedOnAttachRemovePauseAndResume() {
        InputManager inputManager = activity.getSystemService(InputManager.class);
        // The activity is its own input device listener, and the test calls its callbacks directly
        // with the device ids.
        InputManager.InputDeviceListener system = (InputManager.InputDeviceListener) activity;
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(8).setSources(InputDevice.SOURCE_KEYBOARD).build());
        system.onInputDeviceAdded(7);
        system.onInputDeviceAdded(8);
        controller.pause().resume();
        shadowOf(inputManager).removeInputDevice(7);
        system.onInputDeviceRemoved(7);
        // Device 8 is only a keyboard and adds nothing. Joystick 7 gives 5,7 when attached, the
        // pause and resume add 7,0 and then 5,7 again, and its removal gives 6,7.
        assertEquals(asList("5,7,,", "7,0,,", "5,7,,", "6,7,,"), received);
    }
}
