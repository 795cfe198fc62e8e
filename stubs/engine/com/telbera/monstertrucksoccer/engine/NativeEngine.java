// Stand-in for the game's native engine (an NDK library, not in this project): it receives what
// IntuitiveActivityBase.nativeCommandHandler sends, records every command in order and prints it.
package com.telbera.monstertrucksoccer.engine;

import com.Telbera.IntuitiveActivityBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IntuitiveActivityBase.class)
public class NativeEngine extends ShadowNativeActivity {

    /** Every command received, in order, as "cmd,param,sparam1,sparam2". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeCommandHandler(int cmd, int param, String sparam1, String sparam2) {
        String command = cmd + "," + param + "," + sparam1 + "," + sparam2;
        received.add(command);
        System.out.println("engine received " + command);
    }
}
