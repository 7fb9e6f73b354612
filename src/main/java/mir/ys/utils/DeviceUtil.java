/*
 * Maps the active network to a short type string through the system ConnectivityManager. It relies
 * on setContext having stored a Context first.
 */
package mir.ys.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {

    private static Context sContext = null;

    public static void setContext(Context context) {
        sContext = context;
    }

    // 当前网络类型: "wifi", "mobile", "other" 或 "none"
    public static String getCurrentNetType() {
        // Before any setContext call, sContext is null, so this line throws a
        // NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network at all and a network that exists but is not connected both give none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
