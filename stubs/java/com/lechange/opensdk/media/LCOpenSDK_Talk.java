// Stand-in for the LeChange open SDK's two-way talk (a vendor jar with native libraries): no audio;
// playTalk reports talk opened ("4") on the main thread.
package com.lechange.opensdk.media;

import android.os.Handler;
import android.os.Looper;

import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;

public class LCOpenSDK_Talk {
    private static Handler sHandler;
    private static volatile LCOpenSDK_TalkerListener sListener;

    private static synchronized Handler handler() {
        if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void setListener(LCOpenSDK_TalkerListener listener) {
        sListener = listener;
    }

    public static int playTalk(String token, String deviceId, String key, boolean isOpt) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                LCOpenSDK_TalkerListener l = sListener;
                if (l != null) {
                    l.onTalkResult("4", 0);
                }
            }
        });
        return 0;
    }

    public static int stopTalk() {
        handler().removeCallbacksAndMessages(null);
        return 0;
    }
}
