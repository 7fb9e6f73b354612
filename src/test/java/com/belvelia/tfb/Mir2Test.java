/*
 * Checks the Mir2 activity under Robolectric by driving its lifecycle, broadcasts, call states and
 * layout passes, then reading what reached the recording classes. PluginWrapper and
 * Cocos2dxLuaJavaBridge keep ordered call lists, PlatformUtils keeps the names sent to native
 * code, and JuHeSdk keeps the last permission result. All of these, like several Mir2 fields, are
 * static, so resetStatics clears them before each test. Most tests start through launch, which
 * runs the full start-up path and then drains the main looper so posted work has run before the
 * asserts.
 */
package com.belvelia.tfb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sjjh.juhesdk.JuHeSdk;

import java.util.Arrays;
import java.util.Collections;

import mir.ys.utils.PlatformUtils;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Mir2Test {

    /**
     * These are the four system UI flags the activity is expected to leave on its decor view for
     * sticky full-screen immersive mode.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private ActivityController<Mir2> controller;

    /**
     * Static state outlives each test's activity. Without this reset, a receiver filter, a cached
     * battery or net type, a Lua callback id or a recorded call from one test would leak into the
     * next. s_mir2 is cleared by reflection rather than directly.
     */
    @Before
    public void resetStatics() {
        Mir2.sBatFilter = null;
        Mir2.sNetFilter = null;
        Mir2.getKeyboardHeightLuaListener = 0;
        Mir2.curBattery = 0;
        Mir2.curNetType = "";
        ReflectionHelpers.setStaticField(Mir2.class, "s_mir2", null);
        Cocos2dxLuaJavaBridge.calls.clear();
        PluginWrapper.calls.clear();
        PluginWrapper.context = null;
        PluginWrapper.glSurfaceView = null;
        PlatformUtils.packageName = null;
        PlatformUtils.versionName = null;
    }

    private Mir2 launch() {
        controller = Robolectric.buildActivity(Mir2.class);
        // A device hands the call-state listener "" where Robolectric hands null.
        ReflectionHelpers.setField(telephony(controller.get()), "incomingPhoneNumber", "");
        // setup drives create, start and resume and makes the activity visible. The idle that
        // follows runs whatever those steps posted.
        Mir2 activity = controller.setup().get();
        idle();
        return activity;
    }

    private static ShadowTelephonyManager telephony(Activity activity) {
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static void idle() {
        // Runs the tasks due on the main looper, where runOnGLThread also queues its work. Without
        // it, posted runnables and receiver callbacks would not have run when the asserts read
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchSetsUpPluginsWindowAndNativeSide() {
        Mir2 activity = launch();

        assertSame(activity, PluginWrapper.context);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(((ViewGroup) content.getChildAt(0)).getChildAt(0), PluginWrapper.glSurfaceView);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking keeps only the two flags under test, so other window flags the platform sets
        // cannot fail the check.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(telephony(activity).getListener());
        assertEquals("com.belvelia.tfb", PlatformUtils.packageName);
        assertEquals("1.0", PlatformUtils.versionName);
        assertEquals("com.belvelia.tfb", Mir2.getMirPackageName());
        assertEquals("1.0", Mir2.getMirVersionName());
    }

    @Test
    public void copyThatIsNotTaskRootSetsNothingUpAndClosesWithoutEndingTheGame() {
        controller = Robolectric.buildActivity(Mir2.class);
        // With isTaskRoot false, create is expected to finish the activity at once without
        // touching plugins, telephony, orientation or native names. Its destroy must then neither
        // call plugins nor kill the process.
        shadowOf(controller.get()).setIsTaskRoot(false);
        Mir2 activity = controller.create().get();

        assertNull(PluginWrapper.context);
        assertNull(PlatformUtils.packageName);
        assertNull(telephony(activity).getListener());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals("", Mir2.getMirVersionName());
        assertTrue(activity.isFinishing());

        controller.destroy();
        assertEquals(Collections.emptyList(), PluginWrapper.calls);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lifeCycleReachesPluginLayer() {
        Mir2 activity = launch();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // The -1 in the expected list is RESULT_OK. onStart appears twice because a restart is
        // followed by a start.
        controller.pause().stop().restart().newIntent(new Intent("again")).destroy();

        assertEquals(Arrays.asList("onStart", "onResume", "onActivityResult 7 -1", "onPause", "onStop",
                "onRestart", "onStart", "onNewIntent again", "onDestroy"), PluginWrapper.calls);
        // Destroying the task-root activity is expected to kill the process, which ShadowProcess
        // records rather than performing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void regainedFocusSetsImmersiveFlagsAgain() {
        Mir2 activity = launch();
        View decorView = activity.getWindow().getDecorView();
        // Clearing the flags first shows that regaining focus, not the launch, sets them again,
        // while losing focus leaves them cleared.
        decorView.setSystemUiVisibility(0);

        activity.onWindowFocusChanged(false);
        assertEquals(0, decorView.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());
    }

    @Test
    public void incomingCallWithNumberIsSentToLua() {
        Mir2 activity = launch();

        // A ringing call with an empty number must send nothing to Lua. One with a number yields a
        // single global call whose JSON state 1 is CALL_STATE_RINGING.
        telephony(activity).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        idle();
        assertEquals(Collections.emptyList(), Cocos2dxLuaJavaBridge.calls);

        telephony(activity).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        idle();
        assertEquals(Collections.singletonList(
                "callLuaGlobalFunctionWithString app_phone_call {\"state\":1,\"number\":\"5551234\"}"),
                Cocos2dxLuaJavaBridge.calls);
    }

    @Test
    public void keyboardHeightGoesToTheOneRetainedCallbackUntilCancelled() {
        Mir2 activity = launch();
        // Dropping whatever launch sent Lua leaves only this test's calls to compare.
        Cocos2dxLuaJavaBridge.calls.clear();

        // Registering id 6 while 5 is held releases 5 first, so only one callback is retained. A
        // layout pass sends it the height, 0 here, and cancelling releases it, so the second pass
        // sends nothing.
        Mir2.getKeyboardHeight(5);
        Mir2.getKeyboardHeight(6);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        Mir2.cancelGetKeyboardHeight();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        idle();

        assertEquals(Arrays.asList("retainLuaFunction 5", "releaseLuaFunction 5", "retainLuaFunction 6",
                "callLuaFunctionWithString 6 0", "releaseLuaFunction 6"), Cocos2dxLuaJavaBridge.calls);
    }

    @Test
    public void batteryReceiverIsRegisteredOnceAndSetsPercentage() {
        Mir2 activity = launch();
        Mir2.startFilterBatteryAction();
        Mir2.startFilterBatteryAction();
        // One receiver after two starts means a repeated start must not register again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());

        // The percentage is level over scale times 100, so 45 of 50 gives 90.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals(90, Mir2.getBattery());
    }

    @Test
    public void netTypeIsCachedAndRefreshedOnUiThread() throws InterruptedException {
        Mir2 activity = launch();
        // Lua calls from the GL thread: it gets the cached type while the UI thread refreshes it.
        final String[] fromGlThread = new String[1];
        Thread glThread = new Thread(() -> fromGlThread[0] = Mir2.getCurrentNetType());
        glThread.start();
        glThread.join();
        // The value read off the UI thread is still the empty string set by resetStatics. The
        // refreshed mobile type, Robolectric's default connected network, lands only once idle
        // runs the posted refresh.
        assertEquals("", fromGlThread[0]);
        idle();
        assertEquals("mobile", Mir2.curNetType);
        // Called on the UI thread, the refresh runs at once.
        ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // Each case swaps the active network and reads the type back at once. Wifi and mobile keep
        // their names, ethernet falls to other, and a network whose isConnected argument is false
        // reads as none, like a null network.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("wifi", Mir2.getCurrentNetType());
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, true));
        assertEquals("other", Mir2.getCurrentNetType());
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertEquals("none", Mir2.getCurrentNetType());
        network.setActiveNetworkInfo(null);
        assertEquals("none", Mir2.getCurrentNetType());
    }

    @Test
    public void connectivityReceiverIsRegisteredOnceAndTellsLua() {
        Mir2 activity = launch();
        Mir2.startFilterConnectivityAction();
        Mir2.startFilterConnectivityAction();
        idle();
        // One broadcast giving one Lua event shows the second start added no receiver, since two
        // would log it twice. idle and clear first drop whatever the starts sent.
        Cocos2dxLuaJavaBridge.calls.clear();

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Collections.singletonList(
                "callLuaGlobalFunctionWithString DISPATCH_GLOBAL_EVENT {\"evt\":\"CONNECTIVITY_ACTION\"}"),
                Cocos2dxLuaJavaBridge.calls);
    }

    @Test
    public void fileListNamesTheFolderAssets() {
        launch();
        // The expected JSON has each file in the icons asset folder as a key mapped to true, so
        // the test assets must hold just a.png and b.png there.
        assertEquals("{\"a.png\":true,\"b.png\":true}", Mir2.getFileList("icons"));
    }

    @Test
    public void permissionResultReachesChannelSdk() {
        Mir2 activity = launch();
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        int[] results = {PackageManager.PERMISSION_GRANTED};

        activity.onRequestPermissionsResult(3, permissions, results);
        // assertSame shows the arrays reach the SDK as the same objects, not copies.
        assertEquals(3, JuHeSdk.getInstance().requestCode);
        assertSame(permissions, JuHeSdk.getInstance().permissions);
        assertSame(results, JuHeSdk.getInstance().grantResults);
    }
}
