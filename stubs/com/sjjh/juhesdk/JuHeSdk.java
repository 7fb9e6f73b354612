/*
 * Stand-in for the channel's sign-in and billing SDK, which cannot be had here. It only keeps the
 * permission result it was handed.
 */
package com.sjjh.juhesdk;

public class JuHeSdk {

    private static final JuHeSdk sInstance = new JuHeSdk();

    public int requestCode;
    public String[] permissions;
    public int[] grantResults;

    public static JuHeSdk getInstance() {
        return sInstance;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
