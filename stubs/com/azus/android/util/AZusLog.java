// Stand-in for the AZus log helper (outside code, not served by any registry): hands on to
// android.util.Log.
package com.azus.android.util;

import android.util.Log;

public class AZusLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
