/*
 * Runs the game's cocos2d-x activity and connects Android device events to Lua script code.
 * onCreate keeps only the task-root instance and stores it in s_mir2. It then sets up
 * PluginWrapper, the full-screen landscape window, a layout watcher and a call-state listener, and
 * passes the package and version names to PlatformUtils. Lifecycle callbacks are forwarded to
 * PluginWrapper. Static methods register a keyboard-height callback, start battery and
 * connectivity receivers, and read cached battery, network, asset and version data; each Lua
 * function invocation is posted to the GL thread through runOnGLThread.
 */
package com.belvelia.tfb;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sjjh.juhesdk.JuHeSdk;

import java.io.IOException;

import mir.ys.utils.DeviceUtil;
import mir.ys.utils.PlatformUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Mir2 extends Cocos2dxActivity{

    private static final String TAG = "mir2ys";

    /**
     * Set only by the task-root instance in onCreate and compared in onDestroy; it stays null
     * until then, so getCurrentNetType and getMirVersionName fall back to cached or default
     * values.
     */
    private static Mir2 s_mir2 = null;
    private static String s_curPackageName = "";

    /**
     * Handle of the Lua function retained by getKeyboardHeight; above 0 means one is registered, 0
     * means none, and only one is held at a time.
     */
    public static int getKeyboardHeightLuaListener = 0;

    // 当前电量
    public static int curBattery = 0;
    // 当前网络类型
    public static String curNetType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Mir2.onCreate");
        super.onCreate(savedInstanceState);

        // Only the task root sets s_mir2 and the plugin wrapper, so every static helper here
        // relies on the first instance. A second copy closes here without any of that setup.
        if (!isTaskRoot()) {
            // Not the task root: finish this duplicate, which shows the running game again.
            finish();
            Log.w(TAG, "[workaround] Ignore the activity started from icon!");
            return;
        }

        s_mir2 = this;
        DeviceUtil.setContext(this);

        // init plugin wrapper
		Log.d(TAG, "PluginWrapper init");
        // PluginWrapper is initialised here, before any of the lifecycle forwards below can reach
        // it.
        PluginWrapper.init(this);
		Log.d(TAG, "PluginWrapper setGLSurfaceView");
        PluginWrapper.setGLSurfaceView(mGLSurfaceView);

        /* add the watcher for listening softInput(keyboard) changes. */
        {
            final FrameLayout mylayout = mFrameLayout; // mFrameLayout is already created in cocos2dx
            // Fires on every layout pass of the frame, not only on keyboard changes, so Lua may
            // get the same height several times.
            mylayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();

                            mylayout.getWindowVisibleDisplayFrame(r);

                            int screenHeight = mylayout.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int heightDifference = screenHeight - (r.bottom - r.top);

                            // Example: root view height 1080 and visible frame top 0, bottom 680
                            // gives 1080 - 680 = 400 pixels covered; once the frame spans the full
                            // 1080 again, 0 is sent.
                            tellKeyboardHeight(heightDifference);
                        }
                    });
        }




        // Full screen and keep-screen-on are set on every API level; only the system bar flags
        // below depend on the version.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 19 and up use sticky immersive mode so swiped-in bars hide again; API 11 to 18 use
        // the older status-bar flag; API 10 and below get only the window flags.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "onCreate android.os.Build.VERSION.SDK_INT >= 19");
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            Log.d(TAG, "onCreate android.os.Build.VERSION.SDK_INT >= 10");
            View v = findViewById(android.R.id.content);
            if(v!=null) {
                v.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }//if
        }

        // 横屏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // Landscape in either direction, following the sensor; the constant exists from API 9.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // 设置手机状态监听
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only call-state events reach this listener, which passes them on to Lua.
        telephony.listen(new OnePhoneStateListener(),PhoneStateListener.LISTEN_CALL_STATE);

        // s_mir2 is already set, so getMirVersionName returns the real version name here rather
        // than its empty default.
        s_curPackageName = getPackageName();
        PlatformUtils.nativeSetPackageName(s_curPackageName);
        PlatformUtils.nativeSetVersionName(getMirVersionName());
    }

    /**
     * Sends call-state changes to the Lua global app_phone_call as JSON such as
     * {"state":1,"number":...}, where state uses the TelephonyManager codes 0 idle, 1 ringing, 2
     * off-hook.
     */
    class OnePhoneStateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state,final String incomingNumber){

            // Changes with an empty number are dropped entirely, the superclass call included.
            if(!incomingNumber.equals("")) {

                final JSONObject callInfo = new JSONObject();

                // A failed put leaves the object partly filled, and it is still sent.
                try {

                    callInfo.put("state", state);
                    callInfo.put("number", incomingNumber);

                } catch (JSONException e) {
                    Log.e("tag",e.getMessage());
                }

                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                    // Lua must run on the GL thread, so the call is posted there rather than made
                    // on the thread delivering this callback.
                    @Override
                    public void run() {
                        //functionName: here is the lua global function name
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("app_phone_call", callInfo.toString());

                    }
                });

                super.onCallStateChanged(state, incomingNumber);
            }
        }
    }

    /**
     * Each lifecycle callback from here to onNewIntent calls the superclass first and then
     * forwards the event to PluginWrapper, onDestroy only for the task-root instance.
     */
    @Override
    protected void onRestart() {
        Log.d(TAG, "Mir2.onRestart");
        super.onRestart();
        PluginWrapper.onRestart();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "Mir2.onStart");
        super.onStart();
        PluginWrapper.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Mir2.onResume");
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Mir2.onPause");
        super.onPause();
        PluginWrapper.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Mir2.onStop");
        super.onStop();
        PluginWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Mir2.onDestroy");
        super.onDestroy();
        // A duplicate closed in onCreate set nothing up, so it leaves the plugins and the game be.
        if (s_mir2 != this) {
            return;
        }
        PluginWrapper.onDestroy();
        // Killing the process ends the game and resets every static field, so the receiver guards
        // and the Lua listener handle start empty on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "Mir2.onNewIntent");
        super.onNewIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Mir2.onActivityResult");
        // Plugins see the result first; the superclass handles it only when PluginWrapper returns
        // false.
        if (!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the onCreate system-bar flags each time focus returns, since the system can
        // show the bars again while another window holds focus.
        if (hasFocus) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            } else if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                View v = findViewById(android.R.id.content);
                if(v!=null) {
                    v.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
                    getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
                }
            }

        }
    }

    // -----------------------------------------------------------------------------------------
    public static void getKeyboardHeight(final int functionID) {
        Log.d(TAG, "Mir2.getKeyboardHeight() 1");
        // Only one callback is held: the old handle is released so the bridge stops keeping it
        // alive once replaced.
        if (getKeyboardHeightLuaListener > 0){
            Log.d(TAG, "Mir2.getKeyboardHeight() 2");
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getKeyboardHeightLuaListener);
        }

        Log.d(TAG, "Mir2.getKeyboardHeight() 3");
        // Retained so the function stays valid for tellKeyboardHeight to call later; passing the
        // current handle again releases it and then retains it anew.
        Cocos2dxLuaJavaBridge.retainLuaFunction(functionID);
        getKeyboardHeightLuaListener = functionID;
    }

    /**
     * Releases the handle and resets it to 0; a second call finds 0 and releases nothing.
     */
    public static void cancelGetKeyboardHeight() {
        if (getKeyboardHeightLuaListener>0){
            Log.d(TAG, "Mir2.cancelGetKeyboardHeight()");
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getKeyboardHeightLuaListener);
        }
        getKeyboardHeightLuaListener = 0;
    }

    // height is relative to bottom of screen
    public static void tellKeyboardHeight(final int height) {
        Log.d(TAG, "Mir2.tellKeyboardHeight() height=" + String.valueOf(height));

        ((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The listener is checked inside the posted task, so a cancel that lands before
                // the task runs means nothing is sent.
                if (Mir2.getKeyboardHeightLuaListener > 0) {
                    Log.d(TAG, "Mir2.tellKeyboardHeight() a height=" + String.valueOf(height));
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(Mir2.getKeyboardHeightLuaListener, String.valueOf(height));
                }
            }
        });

    }
    // -----------------------------------------------------------------------------------------
    // 获取电量
    public static int getBattery() {
        // Returns the percentage cached by the battery receiver; it stays 0 until
        // startFilterBatteryAction has registered it and a broadcast has arrived.
        return curBattery;
    }

    // 获取网络类型
    public static String getCurrentNetType() {

        // Without the activity, the cached value is returned unchanged.
        if(s_mir2!=null){
            // The refresh is queued on the UI thread and not awaited, so a call from another
            // thread returns what an earlier refresh stored, and the new value shows on the next
            // call.
            s_mir2.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    curNetType = DeviceUtil.getCurrentNetType();
                }
            });
        }

        return curNetType;
    }

    // 电池相关
    public static IntentFilter sBatFilter = null;
    // 开始监听电池相关广播
    public static void startFilterBatteryAction() {
        Log.d(TAG, "Mir2.startFilterBatteryAction()");

        // sBatFilter also serves as a once-per-process guard, so repeated calls register only one
        // receiver.
        if (sBatFilter == null) {

            sBatFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            BroadcastReceiver batReceiver = new BroadcastReceiver(){

                @Override
                public void onReceive(Context context,Intent intent) {

                    String action = intent.getAction();

                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // Converts to a percentage with integer division: level 45 of scale 50
                        // gives 4500 / 50 = 90, level 7 of scale 9 gives 700 / 9 = 77.
                        curBattery = level * 100 / scale;
                    }

                }

            };

            // Battery-changed is a sticky broadcast, so the receiver gets the current state right
            // after registering instead of waiting for the next change.
            Cocos2dxActivity.getContext().registerReceiver(batReceiver, sBatFilter);
        }//if
    }

    // 网络状态相关
    public static IntentFilter sNetFilter = null;
    // 开始监听网络状态相关广播
    public static void startFilterConnectivityAction() {
        Log.d(TAG, "Mir2.startFilterConnectivityAction()");

        // The same once-per-process guard as the battery filter, keyed on sNetFilter.
        if (sNetFilter == null) {

            sNetFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            BroadcastReceiver netReceiver = new BroadcastReceiver(){

                @Override
                public void onReceive(Context context,Intent intent) {

                    ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Mir2.startFilterConnectivityAction() begin");
                            // Lua learns only that connectivity changed, not the new network type.
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("DISPATCH_GLOBAL_EVENT", "{\"evt\":\"CONNECTIVITY_ACTION\"}");
                            Log.d(TAG, "Mir2.startFilterConnectivityAction() end");
                        }
                    });

                }

            };

            Cocos2dxActivity.getContext().registerReceiver(netReceiver, sNetFilter);
        }//if
    }
    // -----------------------------------------------------------------------------------------
    public static String getFileList(String rootPath) {
        Log.d(TAG,"Mir2.getFileList()");

        AssetManager assetManager = Cocos2dxActivity.getContext().getAssets();
        String[] list = null;

        try {
            // Lists only the direct entries under rootPath in the APK assets, so subfolder names
            // appear as keys but their contents do not.
            list = assetManager.list(rootPath);
        } catch (IOException e) {
            Log.e("tag",e.getMessage());

        }//try

        // Each name becomes a key with the value true so Lua can test membership by lookup; an
        // empty folder yields {}.
        JSONObject files = new JSONObject();

        //{"atc_q1004.png":true,"atc_q1028.png":true}
        for (int i=0; i<list.length; i++){
            try {
                files.put(list[i], true);
            }catch (JSONException e){
                Log.e("tag",e.getMessage());
            }
        }

        return files.toString();
    }
    // -----------------------------------------------------------------------------------------
    public static String getMirPackageName() {
        return s_curPackageName;
    }

    // 获取版本信息
    public static String getMirVersionName() {
        String versionName = "";
        try {
            // Before onCreate sets s_mir2 there is no context, so the empty default is returned; a
            // PackageManager failure also falls back to it.
            if(s_mir2==null){
                return versionName;
            }
            PackageManager pm = s_mir2.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(s_mir2.getPackageName(),PackageManager.GET_CONFIGURATIONS);
            return pinfo.versionName;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass handles the result first, then the SDK singleton imported above receives
        // the same arguments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //juhe权限回调
        JuHeSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
