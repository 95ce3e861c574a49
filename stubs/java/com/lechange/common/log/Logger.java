// Stand-in for the LeChange open SDK's logger (a vendor jar with native libraries): logs to logcat.
package com.lechange.common.log;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
