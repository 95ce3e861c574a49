/*
 * Drives LeChengModule under Robolectric as the Weex host would, against the open-API server and
 * SDK stubs that ServerTestBase prepares. For show(), the intent the module starts is run as
 * LoadingActivity, which must finish and then either start MonitorMainActivity, whose player is
 * awaited until it plays, or show a toast and start nothing. Search and init calls answer through
 * a callback that appends to a shared list, so the assertions read results by position in call
 * order.
 */
package uni.dcloud.io.uniplugin_lecheng;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.monitor.player.lib.activity.LoadingActivity;
import com.monitor.player.lib.activity.MonitorMainActivity;
import com.monitor.player.lib.controller.PlayControllerView;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeChengModuleTest extends ServerTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the module callbacks and read right after the calls return, so every call must
     * have answered once before it returns.
     */
    private final List<Object> results = new ArrayList<>();

    private LeChengModule module() {
        LeChengModule module = new LeChengModule();
        module.mWXSDKInstance = new WXSDKInstance(app);
        return module;
    }

    /** Calls show() as the host does and runs LoadingActivity; returns it once it has finished. */
    private LoadingActivity show(String options) throws Exception {
        module().show(JSONObject.parseObject(options));
        // Popping this intent means the callers' next getNextStartedActivity call sees only what
        // LoadingActivity itself starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // LoadingActivity loads in the background, so the main looper is driven until it finishes,
        // for 15 s at most.
        idleUntil(loading::isFinishing);
        return loading;
    }

    private void assertPlays(String options, String channelName) throws Exception {
        show(options);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MonitorMainActivity.class.getName(), next.getComponent().getClassName());
        MonitorMainActivity main = Robolectric.buildActivity(MonitorMainActivity.class, next).setup().get();
        PlayControllerView player = main.findViewById(R.id.lcplayer_controller);
        // Playback begins only as the main looper runs, so the test waits for it before it reads
        // the title.
        idleUntil(player::isPlaying);
        assertEquals(channelName, player.getTitle());
    }

    @Test
    public void showPlaysTheDeviceChannelForUserAndAdminLogin() throws Exception {
        // allDeviceId is a JSON array written as a string, and deviceId is one of its entries.
        assertPlays("{deviceId:'5L0AF11PAZ00002', phoneNumber:'13800000001',"
                + " allDeviceId:'[\"5L0AF11PAZ00001\",\"5L0AF11PAZ00002\"]'}", "Garage Left");
        // No phone: admin login sees devices of every user.
        assertPlays("{deviceId:'5L0AF11PAZ00003', allDeviceId:'[\"5L0AF11PAZ00003\"]'}", "Office");
    }

    @Test
    public void showWithUnknownPhoneToastsAndCloses() throws Exception {
        show("{deviceId:'5L0AF11PAZ00001', phoneNumber:'13999999999', allDeviceId:'[\"5L0AF11PAZ00001\"]'}");
        assertEquals(app.getString(R.string.loading_no_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * assertEquals compares these as maps, so a result must carry exactly these four keys, with
     * port 37777.
     */
    private static JSONObject device(String mac, String ip, int status) {
        JSONObject o = new JSONObject();
        o.put("mac", mac);
        o.put("ip", ip);
        o.put("port", 37777);
        o.put("status", status);
        return o;
    }

    @Test
    public void searchReportsTheDeviceFoundOnTheLan() {
        LeChengModule module = module();
        module.searchDeviceBySmartConfig(JSONObject.parseObject(
                "{deviceId:'5L0AF11PAZ00001', ssid:'home', ssidPwd:'secret', timeout:1000}"), results::add);
        module.searchDeviceBySoftConfig(JSONObject.parseObject(
                "{deviceId:'5L0AF11PAZ00002', timeout:1000}"), results::add);
        assertEquals(2, results.size());
        assertEquals(device("3c:ef:8c:00:00:01", "192.0.2.11", 2), results.get(0));
        assertEquals(device("3c:ef:8c:00:00:02", "192.0.2.12", 2), results.get(1));
    }

    @Test
    public void initGivesZeroForAListedDeviceOnly() {
        LeChengModule module = module();
        // The stub SDK's initDevice gives 0 only for a MAC found in its data file and -1
        // otherwise; the module reports "0" on success and some other String on failure.
        module.initDeviceBySmartConfig(JSONObject.parseObject("{mac:'3c:ef:8c:00:00:03', key:'k1'}"), results::add);
        module.initDeviceBySmartConfig(JSONObject.parseObject("{mac:'00:00:00:00:00:00', key:'k1'}"), results::add);
        // Soft config goes through the stub SoftAPConfig, which gives 0 only when the device ID is
        // listed, so NOSUCHDEVICE fails.
        module.initDeviceBySoftConfig(JSONObject.parseObject(
                "{ssid:'home', ssidPwd:'secret', deviceId:'5L0AF11PAZ00003', key:'k1', timeout:1000}"), results::add);
        module.initDeviceBySoftConfig(JSONObject.parseObject(
                "{ssid:'home', ssidPwd:'secret', deviceId:'NOSUCHDEVICE', key:'k1', timeout:1000}"), results::add);
        assertEquals("0", results.get(0));
        assertNotEquals("0", results.get(1));
        assertTrue(results.get(1) instanceof String);
        assertEquals("0", results.get(2));
        assertNotEquals("0", results.get(3));
        // The device set up by smart config now reads initialised (its data file status is 1).
        module.searchDeviceBySoftConfig(JSONObject.parseObject("{deviceId:'5L0AF11PAZ00003', timeout:1000}"), results::add);
        // Index 4 is this search's entry after the four init results. Status 2 comes from the stub
        // SDK's in-memory set of initialised MACs, which the first initDeviceBySmartConfig call
        // filled; that SDK object is a singleton, so the mark lasts for the JVM.
        assertEquals(2, ((JSONObject) results.get(4)).getIntValue("status"));
    }
}
