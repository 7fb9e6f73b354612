/*
 * Runs the Mir2 activity once under Robolectric through create, start and resume. It prints the
 * package and version names the activity handed to PlatformUtils, then takes the activity down
 * through pause, stop and destroy.
 */
package com.belvelia.tfb;

import android.content.Context;
import android.telephony.TelephonyManager;

import mir.ys.utils.PlatformUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

// Starts the game activity under Robolectric: mvn -B -q test -Dtest=Mir2Launcher
@RunWith(RobolectricTestRunner.class)
public class Mir2Launcher {

    @Test
    public void launch() {
        // Sends Robolectric's log output to standard out so the activity's logging shows in the
        // run.
        ShadowLog.stream = System.out;
        ActivityController<Mir2> controller = Robolectric.buildActivity(Mir2.class);
        // A device hands the call-state listener "" where Robolectric hands null.
        TelephonyManager telephony = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's field is set before setup, because setup runs the lifecycle steps that
        // register the call-state listener.
        ReflectionHelpers.setField(shadowOf(telephony), "incomingPhoneNumber", "");
        controller.setup();
        System.out.println("package: " + PlatformUtils.packageName + ", version: " + PlatformUtils.versionName);
        controller.pause().stop().destroy();
    }
}
