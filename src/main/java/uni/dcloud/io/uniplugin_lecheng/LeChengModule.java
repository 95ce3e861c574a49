/*
 * Exposes device setup steps to JavaScript as bridge methods: show opens a native viewer screen,
 * the two search methods look up a device's network details by id, and the two init methods set up
 * a device either by MAC and key or through soft access point configuration. Each non-UI method
 * reads fields from the options object, makes blocking SDK calls, and reports through the callback
 * only when one was given. A static block loads the native libraries once, when the class is first
 * loaded. The secret-stripping helper keeps the password and key out of some log lines.
 */
package uni.dcloud.io.uniplugin_lecheng;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lechange.common.log.Logger;
import com.lechange.common.softap.SoftAPConfig;
import com.lechange.opensdk.configwifi.LCOpenSDK_ConfigWifi;
import com.lechange.opensdk.device.LCOpenSDK_DeviceInit;
import com.lechange.opensdk.media.DeviceInitInfo;
import com.monitor.player.lib.activity.LoadingActivity;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

public class LeChengModule extends WXSDKEngine.DestroyableModule {

    static {

        // Both Exception and Error are caught, so a library that fails to load, such as with an
        // UnsatisfiedLinkError, does not stop the class from loading; the failure is only printed.
        try {
            //  加载动态库
            System.loadLibrary("netsdk");
            System.loadLibrary("configsdk");
            System.loadLibrary("jninetsdk");
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("LechangeSDK");
            System.loadLibrary("SmartConfig");

        } catch (Exception | Error e) {
            System.err.println("loadLibrary Exception"+e.toString());
        }

    }

    // Copy of the options for logging, without the Wi-Fi password and device key
    private static JSONObject withoutSecrets(JSONObject options) {
        if (options == null) {
            return null;
        }
        // Removing the keys from a fresh copy leaves the caller's object intact, so the methods
        // can still read ssidPwd and key from it after logging.
        JSONObject copy = new JSONObject();
        copy.putAll(options);
        copy.remove("ssidPwd");
        copy.remove("key");
        return copy;
    }

    @JSMethod(uiThread = true)
    public void show(JSONObject options) {
        Logger.d("LeChen","show: " + options);
        String deviceId = options.getString("deviceId");
        String phoneNumber = options.getString("phoneNumber");
        String allDeviceIdStr = options.getString("allDeviceId");
        // allDeviceId arrives as a JSON array string, for example ["a","b"], which is parsed here
        // and handed to the activity as a string-list extra.
        ArrayList<String> allDeviceId = (ArrayList<String>) JSONObject.parseObject(allDeviceIdStr, List.class);
        //跳转
        Intent intent = new Intent(mWXSDKInstance.getContext(), LoadingActivity.class);
        intent.putExtra("DEVICEID", deviceId);
        intent.putExtra("PHONENUMBER", phoneNumber);
        intent.putStringArrayListExtra("ALLDEVICEID", allDeviceId);
        // The bridge context need not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod(uiThread = false)
    public void searchDeviceBySmartConfig(JSONObject options, JSCallback jsCallback) {
        Logger.d("LeChen", "searchDeviceBySmartConfigStart: " + withoutSecrets(options));
        // Without a callback nothing is configured or searched; only that the callback is missing
        // is logged.
        if (jsCallback != null) {
            String deviceId = options.getString("deviceId");
            String ssid = options.getString("ssid");
            String ssidPwd = options.getString("ssidPwd");
            // getIntValue yields 0 when timeout is absent, and that 0 is passed to the search
            // unchanged.
            int timeout = options.getIntValue("timeout");

            //开启配置模式
            LCOpenSDK_ConfigWifi.configWifiStart(deviceId, ssid, ssidPwd, "WPA2");
            //搜索设备
            DeviceInitInfo initInfo = LCOpenSDK_DeviceInit.getInstance().searchDeviceInitInfo(deviceId, timeout);

            // The search result's fields are copied into a plain JSON object so the bridge can
            // pass them to JavaScript.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac", initInfo.mMac);
            jsonObject.put("ip", initInfo.mIp);
            jsonObject.put("port", initInfo.mPort);
            jsonObject.put("status", initInfo.mStatus);

            // The result is delivered before configuration mode and the search are stopped, so the
            // JavaScript side does not wait on the stop calls.
            jsCallback.invoke(jsonObject);

            LCOpenSDK_ConfigWifi.configWifiStop();
            LCOpenSDK_DeviceInit.getInstance().stopSearchDevice();

            Logger.d("LeChen", "searchDeviceBySmartConfigEnd : " + jsonObject.toJSONString());
        } else {
            Logger.d("LeChen", "searchDeviceBySmartConfigEnd jsCallback is null");
        }
    }

    @JSMethod(uiThread = false)
    public void searchDeviceBySoftConfig(JSONObject options, JSCallback jsCallback) {
        Logger.d("LeChen", "searchDeviceBySoftConfigStart: " + options);
        if (jsCallback != null) {
            String deviceId = options.getString("deviceId");
            int timeout = options.getIntValue("timeout");

            //搜索设备
            DeviceInitInfo initInfo = LCOpenSDK_DeviceInit.getInstance().searchDeviceInitInfo(deviceId, timeout);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac", initInfo.mMac);
            jsonObject.put("ip", initInfo.mIp);
            jsonObject.put("port", initInfo.mPort);
            jsonObject.put("status", initInfo.mStatus);

            jsCallback.invoke(jsonObject);

            // Only the search is stopped here, since this path never started Wi-Fi configuration
            // mode.
            LCOpenSDK_DeviceInit.getInstance().stopSearchDevice();

            Logger.d("LeChen", "searchDeviceBySoftConfigEnd : " + jsonObject.toJSONString());
        } else {
            Logger.d("LeChen", "searchDeviceBySoftConfigEnd jsCallback is null");
        }
    }

    @JSMethod(uiThread = false)
    public void initDeviceBySmartConfig(JSONObject options, JSCallback jsCallback) {
        Logger.d("LeChen", "initDeviceBySmartConfigStart: " + withoutSecrets(options));
        if (jsCallback != null) {
            String mac = options.getString("mac");
            String key = options.getString("key");
            //设备初始化
            int code = LCOpenSDK_DeviceInit.getInstance().initDevice(mac, key);
            // The SDK's integer status is sent as a string, for example 0 becomes "0", so callers
            // compare text.
            jsCallback.invoke(String.valueOf(code));

            Logger.d("LeChen", "initDeviceBySmartConfigEnd : ret = " + code);
        } else {
            Logger.d("LeChen", "initDeviceBySmartConfigEnd jsCallback is null");
        }

    }

    @JSMethod(uiThread = false)
    public void initDeviceBySoftConfig(JSONObject options, JSCallback jsCallback) {
        Logger.d("LeChen", "initDeviceBySoftConfigStart: " + withoutSecrets(options));
        if (jsCallback != null) {
            String ssid = options.getString("ssid");
            String ssidPwd = options.getString("ssidPwd");
            String deviceId = options.getString("deviceId");
            String key = options.getString("key");
            int timeout = options.getIntValue("timeout");

            // Soft AP configuration takes the credentials, device id, key and timeout in one
            // blocking call and returns an integer status, stringified below as in
            // initDeviceBySmartConfig.
            int ret = SoftAPConfig.startSoftAPConfig(ssid, ssidPwd, deviceId, key, timeout);
            jsCallback.invoke(String.valueOf(ret));

            Logger.d("LeChen", "initDeviceBySoftConfigEnd : ret = " + ret);
        } else {
            Logger.d("LeChen", "initDeviceBySoftConfigEnd jsCallback is null");
        }

    }

    @JSMethod(uiThread = true)
    public void dismiss() {
        // Dismissing only delegates to destroy.
        destroy();
    }

    /**
     * destroy is the bridge's teardown hook; the module has no fields, and this override releases
     * nothing.
     */
    @Override
    public void destroy() {

    }
}
