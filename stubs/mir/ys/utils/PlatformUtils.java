/*
 * Stand-in for the game's native library, whose JNI methods these are. It keeps the values that
 * would reach the native side.
 */
package mir.ys.utils;

public class PlatformUtils {

    public static String packageName = null;
    public static String versionName = null;

    public static void nativeSetPackageName(String name) {
        packageName = name;
    }

    public static void nativeSetVersionName(String name) {
        versionName = name;
    }
}
