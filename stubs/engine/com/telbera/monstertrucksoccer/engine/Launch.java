// The start under Robolectric, the Android host here: the launcher intent from the manifest starts the
// app's activity, created and resumed; the engine stand-in prints each command it receives.
// Run it with: mvn -B test -Dtest=Launch
package com.telbera.monstertrucksoccer.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the launcher activity, as the home screen does, with a new engine record. */
    public static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NativeEngine.received.clear();
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void run() throws Exception {
        Activity activity = start().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + " (" + activity.getPackageName() + "); the engine received " + NativeEngine.received.size() + " commands");
    }
}
