// Stand-in for the LeChange open SDK's LAN device search and initialisation (a vendor jar with
// native libraries): answers from the "devices" array of the JSON file named by the system property
// lechange.stubdata; a device initialised here counts as initialised (status 2) in memory.
package com.lechange.opensdk.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lechange.opensdk.media.DeviceInitInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LCOpenSDK_DeviceInit {
    private static final LCOpenSDK_DeviceInit INSTANCE = new LCOpenSDK_DeviceInit();

    private final Set<String> mInitialisedMacs = Collections.synchronizedSet(new HashSet<String>());

    public static LCOpenSDK_DeviceInit getInstance() {
        return INSTANCE;
    }

    /** Returns the listed device whose field equals value (mac compared ignoring case), or null. */
    private static JSONObject findDevice(String field, String value) {
        String path = System.getProperty("lechange.stubdata");
        if (value == null || path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONArray devices = JSON.parseObject(text).getJSONArray("devices");
            for (int i = 0; devices != null && i < devices.size(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (value.equalsIgnoreCase(device.getString(field))) {
                    return device;
                }
            }
        } catch (Exception e) {
            System.err.println("lechange.stubdata unreadable: " + e);
        }
        return null;
    }

    /** Answers at once; the timeout is not waited out. */
    public DeviceInitInfo searchDeviceInitInfo(String deviceId, int timeout) {
        JSONObject device = findDevice("deviceId", deviceId);
        if (device == null) {
            return null;
        }
        DeviceInitInfo info = new DeviceInitInfo();
        info.mMac = device.getString("mac");
        info.mIp = device.getString("ip");
        info.mPort = device.getIntValue("port");
        info.mStatus = info.mMac != null && mInitialisedMacs.contains(info.mMac.toLowerCase())
                ? 2 : device.getIntValue("status");
        return info;
    }

    public int initDevice(String mac, String key) {
        if (findDevice("mac", mac) == null) {
            return -1;
        }
        mInitialisedMacs.add(mac.toLowerCase());
        return 0;
    }

    public void stopSearchDevice() {
    }
}
