// Stand-in for the LeChange SDK's soft-AP device configuration (a vendor jar with native
// libraries): nothing is sent; 0 for a device listed in the stub data, -1 otherwise.
package com.lechange.common.softap;

import com.lechange.opensdk.device.LCOpenSDK_DeviceInit;

public class SoftAPConfig {

    public static int startSoftAPConfig(String ssid, String pwd, String deviceId, String key, int timeout) {
        return LCOpenSDK_DeviceInit.getInstance().searchDeviceInitInfo(deviceId, timeout) != null ? 0 : -1;
    }
}
