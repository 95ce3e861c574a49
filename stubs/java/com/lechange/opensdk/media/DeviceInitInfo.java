// Stand-in for the LeChange open SDK's device search result (a vendor jar with native libraries).
package com.lechange.opensdk.media;

public class DeviceInitInfo {
    public String mMac;
    public String mIp;
    public int mPort;
    /** 1 = not initialised, 2 = initialised. */
    public int mStatus;
}
