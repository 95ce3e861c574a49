// Stand-in for the LeChange open SDK's play window listener (a vendor jar with native libraries):
// empty callbacks for the player to override.
package com.lechange.opensdk.listener;

public class LCOpenSDK_EventListener {

    public void onPlayerResult(int windowId, String code, int type) {
    }

    public void onPlayBegan(int windowId) {
    }

    public void onPlayFinished(int windowId) {
    }

    public void onPlayerTime(int windowId, long time) {
    }

    public void onNetworkDisconnected(int windowId) {
    }
}
