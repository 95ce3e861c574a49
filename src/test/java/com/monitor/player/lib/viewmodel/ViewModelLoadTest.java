/*
 * Loads channels and recorded clips through ChannelListViewModel and RecordViewModel against an
 * OpenApiServer and checks the LiveData values they publish. Each load only configures a model and
 * then waits in idleUntil, inherited from ServerTestBase, until the published value meets a
 * condition. The server address comes from the lechange.openapi system property; two tests repoint
 * it and restore it in finally, and one of them starts its own OpenApiServer on a generated data
 * file. The record tests load channels first, and one of them overwrites the Business token to
 * force a failed query.
 */
package com.monitor.player.lib.viewmodel;

import android.arch.lifecycle.MutableLiveData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import stub.openapi.OpenApiServer;
import uni.dcloud.io.uniplugin_lecheng.ServerTestBase;
import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;
import uni.dcloud.io.uniplugin_lecheng.business.entity.RecordInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewModelLoadTest extends ServerTestBase {
    /**
     * Device whose channel 0 the record queries address as FRONT + "-0"; the first test checks
     * that this uuid is what the channel load returns.
     */
    private static final String FRONT = "5L0AF11PAZ00001";

    /**
     * A fresh folder for each test holds the generated server data; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * phone may be null; returns the first list the model publishes, which is empty when login
     * fails.
     */
    private static List<ChannelInfo> loadChannels(String phone, List<String> ids) throws Exception {
        ChannelListViewModel model = new ChannelListViewModel();
        model.setPhoneNumber(phone);
        model.setDeviceIdList(ids);
        MutableLiveData<List<ChannelInfo>> channels = model.getChannelList();
        idleUntil(() -> channels.getValue() != null);
        return channels.getValue();
    }

    /**
     * The day is parsed with Locale.US so the result does not depend on the default locale. The
     * wait passes a Loaded value holding fewer than atLeast records and ends on any nonzero
     * errCode; with atLeast 0, the first Loaded value is returned.
     */
    private static RecordViewModel.LoadInfo loadRecords(String day, int atLeast) throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
        MutableLiveData<RecordViewModel.LoadInfo> result = new RecordViewModel()
                .getLoadResult(RecordViewModel.Type.REMOTE_LOCAL, FRONT + "-0", date);
        idleUntil(() -> result.getValue() != null && result.getValue().state == RecordViewModel.LoadState.Loaded
                && (result.getValue().errCode != 0 || result.getValue().records.size() >= atLeast));
        return result.getValue();
    }

    @Test
    public void recordsOfADayArePagedNewestFirst() throws Exception {
        assertEquals(FRONT + "-0", loadChannels("13800000001", Arrays.asList(FRONT)).get(0).getUuid());
        RecordViewModel.LoadInfo info = loadRecords("2026-11-20", 35);
        assertEquals(0, info.errCode);
        // All 35 records must arrive, with record ids running from 35 down to 1, newest first; the
        // set checks that every getId() is distinct.
        assertEquals(35, info.records.size());
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < 35; i++) {
            RecordInfo record = info.records.get(i);
            assertEquals(String.valueOf(35 - i), record.getRecordID());
            ids.add(record.getId());
        }
        assertEquals(35, ids.size());
    }

    @Test
    public void emptyDayIsLoadedAndFailedQueryKeepsServerMessage() throws Exception {
        loadChannels("13800000001", Arrays.asList(FRONT));
        RecordViewModel.LoadInfo empty = loadRecords("2026-11-19", 0);
        assertEquals(0, empty.errCode);
        assertTrue(empty.records.isEmpty());

        // An unknown token makes the query fail; the model must pass the server's message through
        // and publish an empty list rather than null.
        Business.getInstance().setToken("ut_unknown");
        RecordViewModel.LoadInfo failed = loadRecords("2026-11-20", 1);
        assertNotEquals(0, failed.errCode);
        assertEquals("invalid token", failed.errMsg);
        assertTrue(failed.records.isEmpty());
    }

    @Test
    public void loginFailureGivesEmptyChannelList() throws Exception {
        // Wrong phone: the server refuses the user login.
        assertTrue(loadChannels("13999999999", Arrays.asList(FRONT)).isEmpty());
        // Server out of reach: the admin login fails locally.
        String url = System.getProperty("lechange.openapi");
        // Port 1 on loopback is used so that the admin login, taken when phone is null, fails
        // without any server answering.
        System.setProperty("lechange.openapi", "http://127.0.0.1:1");
        try {
            assertTrue(loadChannels(null, Arrays.asList(FRONT)).isEmpty());
        } finally {
            System.setProperty("lechange.openapi", url);
        }
    }

    @Test
    public void channelListIsLoadedPageByPage() throws Exception {
        // The test is named for page-by-page loading: 100 devices with one channel each are
        // served, and all of them must come back.
        JSONArray devices = new JSONArray();
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            String id = "DEV" + i;
            ids.add(id);
            // fastjson's lenient parser accepts the unquoted keys and single-quoted values in this
            // text.
            devices.add(JSONObject.parseObject("{deviceId:'" + id + "', name:'" + id
                    + "', channels:[{channelId:'0', channelName:'cam " + i + "'}]}"));
        }
        JSONObject data = new JSONObject();
        data.put("adminToken", "at_many");
        data.put("users", new JSONArray());
        data.put("devices", devices);
        File file = new File(tmp.getRoot(), "many.json");
        Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        // thumb.png from stubs/ is copied into the same folder as the data file.
        Files.copy(new File("stubs/thumb.png").toPath(), new File(tmp.getRoot(), "thumb.png").toPath());

        OpenApiServer server = OpenApiServer.start(0, file);
        String url = System.getProperty("lechange.openapi");
        System.setProperty("lechange.openapi", "http://127.0.0.1:" + server.getPort());
        try {
            List<ChannelInfo> channels = loadChannels(null, ids);
            HashSet<String> seen = new HashSet<>();
            for (ChannelInfo channel : channels) {
                seen.add(channel.getDeviceCode());
            }
            // Checking both the count and the set of device codes catches lost pages as well as
            // duplicated ones.
            assertEquals(100, channels.size());
            assertEquals(new HashSet<>(ids), seen);
        } finally {
            System.setProperty("lechange.openapi", url);
            server.stop();
        }
    }
}
