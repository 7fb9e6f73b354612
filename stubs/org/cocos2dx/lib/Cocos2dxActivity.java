/*
 * Stand-in for the Cocos2d-x engine's activity, which cannot be had here. It builds the frame
 * layout with the GL view in it, but no renderer or GL thread runs: GL work is queued on the main
 * thread instead.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    private static Context sContext = null;

    protected FrameLayout mFrameLayout = null;
    protected GLSurfaceView mGLSurfaceView = null;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new GLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public void runOnGLThread(final Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
