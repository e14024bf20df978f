package com.cynovik.guide.util;

/**
 * The app's logger: hands on to android.util.Log.
 */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }

    /** Logs message as an error when condition is false; nothing is thrown. */
    public static void assertLog(boolean condition, String message) {
        if (!condition) {
            android.util.Log.e("Assert", message);
        }
    }
}
