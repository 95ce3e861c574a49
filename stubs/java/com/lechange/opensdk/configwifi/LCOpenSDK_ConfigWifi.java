// Stand-in for the LeChange open SDK's smart-config Wi-Fi broadcast (a vendor jar with native
// libraries): nothing is sent; the result says whether the device is listed in the stub data.
package com.lechange.opensdk.configwifi;

import com.lechange.opensdk.device.LCOpenSDK_DeviceInit;

public class LCOpenSDK_ConfigWifi {

    public static int configWifiStart(String deviceId, String ssid, String pwd, String encryption) {
        return LCOpenSDK_DeviceInit.getInstance().searchDeviceInitInfo(deviceId, 0) != null ? 0 : -1;
    }

    public static void configWifiStop() {
    }
}
