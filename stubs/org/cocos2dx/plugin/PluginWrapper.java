/*
 * Stand-in for the Cocos2d-x plugin layer: no plugin is loaded here. It keeps what it was handed
 * and the calls it got; no plugin takes an activity result.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {

    public static Context context = null;
    public static GLSurfaceView glSurfaceView = null;
    public static final List<String> calls = new ArrayList<String>();

    public static void init(Context context) {
        PluginWrapper.context = context;
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    public static void onRestart() {
        calls.add("onRestart");
    }

    public static void onStart() {
        calls.add("onStart");
    }

    public static void onResume() {
        calls.add("onResume");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    public static void onStop() {
        calls.add("onStop");
    }

    public static void onDestroy() {
        calls.add("onDestroy");
    }

    public static void onNewIntent(Intent intent) {
        calls.add("onNewIntent " + intent.getAction());
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode + " " + resultCode);
        return false;
    }
}
