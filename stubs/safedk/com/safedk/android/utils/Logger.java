// Stand-in for SafeDK's brand-safety SDK, an ad-monitoring service that no registry serves: its
// debug logger, writing to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
