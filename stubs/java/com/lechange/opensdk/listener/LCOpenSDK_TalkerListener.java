// Stand-in for the LeChange open SDK's talk listener (a vendor jar with native libraries).
package com.lechange.opensdk.listener;

public class LCOpenSDK_TalkerListener {

    public void onTalkResult(String event, int code) {
    }
}
