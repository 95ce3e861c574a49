/*
 * Talks to the LeChange open API through signed JSON posts and reports back through Android
 * Handler messages. init must run first, because every request is signed with the app id and
 * secret it sets and sent to the base URL it picks. The login calls hand their token to the
 * handler as obj without keeping it; the receiver must pass it to setToken before the list and
 * record calls, which send mToken. getChannelList also caches each channel by uuid in mChannels,
 * and the record queries look channels up there, so they fail with ERROR_LOCAL until the channel
 * list has loaded. Every public call returns at once, with the work done on a daemon pool through
 * call().
 */
package uni.dcloud.io.uniplugin_lecheng.business;

import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;
import uni.dcloud.io.uniplugin_lecheng.business.entity.RecordInfo;

/**
 * Client of the LeChange cloud open API. Each call runs on a worker thread and answers the given
 * handler: what 0 on success, 1 when the server returns an error code, -1 on a local or network
 * failure.
 */
public class Business {
    public static final int ERROR_SERVER = 1;
    public static final int ERROR_LOCAL = -1;

    /**
     * Built eagerly; the channel cache, token and credentials are shared by every caller of
     * getInstance.
     */
    private static final Business INSTANCE = new Business();

    /** Answer of getChannelList: resp is the List of ChannelInfo, mMsg the error text. */
    public static class RetObject {
        /**
         * Only one field is set per reply: mMsg on failure, resp on success.
         */
        public String mMsg;
        public Object resp;
    }

    /**
     * Carries the what code out of call() and recordParams, so errorCode can tell server errors
     * from local ones.
     */
    private static class ApiException extends Exception {
        final int what;

        ApiException(int what, String msg) {
            super(msg);
            this.what = what;
        }
    }

    /**
     * A cached pool gives each queued call an idle or new thread, so calls run at once and replies
     * can arrive in any order; daemon threads do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Business");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Maps uuid to channel; getChannelList fills it and the record calls read it on other worker
     * threads, hence the concurrent map. Entries are replaced by later loads and never removed.
     */
    private final Map<String, ChannelInfo> mChannels = new ConcurrentHashMap<String, ChannelInfo>();
    /**
     * incrementAndGet yields 1, 2, 3 and so on, distinct even when several workers post at the
     * same moment.
     */
    private final AtomicLong mRequestId = new AtomicLong();
    /**
     * Volatile because the caller's thread writes these and the worker threads read them.
     */
    private volatile String mAppId;
    private volatile String mAppSecret;
    private volatile String mBaseUrl;
    private volatile String mToken;

    public static Business getInstance() {
        return INSTANCE;
    }

    /** The system property lechange.openapi, when set, replaces "https://" + host. */
    public void init(String appId, String appSecret, String host) {
        mAppId = appId;
        mAppSecret = appSecret;
        String base = System.getProperty("lechange.openapi");
        mBaseUrl = base != null && !base.isEmpty() ? base : "https://" + host;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Null for a null uuid or for one that getChannelList has not loaded yet.
     */
    public ChannelInfo getChannel(String uuid) {
        return uuid == null ? null : mChannels.get(uuid);
    }

    public void adminlogin(final Handler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success obj is the token string, on failure the error text.
                    String token = call("accessToken", new JSONObject()).getString("accessToken");
                    handler.sendMessage(handler.obtainMessage(0, token));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(errorCode(e), message(e)));
                }
            }
        });
    }

    /**
     * Same reply shape as adminlogin, carrying the user token for this phone.
     */
    public void userlogin(final String phone, final Handler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("phone", phone);
                    String token = call("userToken", params).getString("userToken");
                    handler.sendMessage(handler.obtainMessage(0, token));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(errorCode(e), message(e)));
                }
            }
        });
    }

    /** range is "first-last" over devices, 1-based and inclusive; resp holds all their channels. */
    public void getChannelList(final String range, final Handler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Failure replies also carry a RetObject with mMsg set, unlike the other calls,
                // whose failure obj is the bare message string.
                RetObject ret = new RetObject();
                try {
                    JSONObject params = new JSONObject();
                    params.put("token", mToken);
                    params.put("queryRange", range);
                    JSONArray devices = call("deviceList", params).getJSONArray("devices");
                    List<ChannelInfo> list = new ArrayList<ChannelInfo>();
                    // A missing devices or channels array counts as empty, so the reply can be an
                    // empty list with what 0.
                    for (int i = 0; devices != null && i < devices.size(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        JSONArray channels = device.getJSONArray("channels");
                        for (int j = 0; channels != null && j < channels.size(); j++) {
                            JSONObject channel = channels.getJSONObject(j);
                            String name = channel.getString("channelName");
                            // A channel whose name is null or empty takes its device's name
                            // instead.
                            ChannelInfo info = new ChannelInfo(device.getString("deviceId"),
                                    channel.getIntValue("channelId"),
                                    name != null && !name.isEmpty() ? name : device.getString("name"),
                                    device.getString("encryptKey"));
                            // Cached before the reply is sent, so getChannel and the record calls
                            // find the channel as soon as the handler hears of it; a later load of
                            // the same channel replaces the entry.
                            mChannels.put(info.getUuid(), info);
                            list.add(info);
                        }
                    }
                    ret.resp = list;
                    handler.sendMessage(handler.obtainMessage(0, ret));
                } catch (Exception e) {
                    ret.mMsg = message(e);
                    handler.sendMessage(handler.obtainMessage(errorCode(e), ret));
                }
            }
        });
    }

    /** Answers the count in arg1. Times are "yyyy-MM-dd HH:mm:ss". */
    public void queryRecordNum(final String channelUuid, final String begin, final String end, final Handler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = recordParams(channelUuid, begin, end);
                    // The count goes in arg1, with 0 in arg2 and a null obj; a missing recordNum
                    // reads as 0.
                    int count = call("queryLocalRecordNum", params).getIntValue("recordNum");
                    handler.sendMessage(handler.obtainMessage(0, count, 0));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(errorCode(e), message(e)));
                }
            }
        });
    }

    /** Device-local records startIdx..endIdx (1-based, inclusive) of the window. */
    public void queryRecordList(final String channelUuid, final String begin, final String end,
                                final int startIdx, final int endIdx, final Handler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = recordParams(channelUuid, begin, end);
                    // With startIdx 1 and endIdx 10 this sends "1-10".
                    params.put("queryRange", startIdx + "-" + endIdx);
                    JSONArray records = call("queryLocalRecords", params).getJSONArray("records");
                    // Non-null here, because recordParams has already thrown for an unknown uuid.
                    ChannelInfo channel = mChannels.get(channelUuid);
                    // A new SimpleDateFormat per run, as one instance must not be shared between
                    // threads; it parses in the default time zone and yields epoch ms.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    List<RecordInfo> list = new ArrayList<RecordInfo>();
                    for (int i = 0; records != null && i < records.size(); i++) {
                        JSONObject r = records.getJSONObject(i);
                        // A single unparseable time throws ParseException, and the whole call then
                        // replies ERROR_LOCAL with no list.
                        list.add(new RecordInfo(r.getString("recordId"), channelUuid, channel.getDeviceCode(),
                                channel.getEncryptKey(), format.parse(r.getString("beginTime")).getTime(),
                                format.parse(r.getString("endTime")).getTime(), RecordInfo.RecordType.DeviceLocal,
                                null, r.getString("thumbUrl")));
                    }
                    handler.sendMessage(handler.obtainMessage(0, list));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(errorCode(e), message(e)));
                }
            }
        });
    }

    /**
     * Builds the parameters both record queries share; channelId is sent as text, so channel 1
     * sends "1".
     */
    private JSONObject recordParams(String channelUuid, String begin, String end) throws ApiException {
        ChannelInfo channel = mChannels.get(channelUuid);
        if (channel == null) {
            throw new ApiException(ERROR_LOCAL, "unknown channel " + channelUuid);
        }
        JSONObject params = new JSONObject();
        params.put("token", mToken);
        params.put("deviceId", channel.getDeviceCode());
        params.put("channelId", String.valueOf(channel.getIndex()));
        params.put("beginTime", begin);
        params.put("endTime", end);
        return params;
    }

    /**
     * Only an ApiException carries its own code; anything else, from a timeout to a JSON parse
     * error, is ERROR_LOCAL.
     */
    private static int errorCode(Exception e) {
        return e instanceof ApiException ? ((ApiException) e).what : ERROR_LOCAL;
    }

    private static String message(Exception e) {
        // An exception without a message falls back to toString, so the text passed on is not
        // null.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** Posts one method and returns result.data; a code other than "0" throws ApiException. */
    private JSONObject call(String method, JSONObject params) throws Exception {
        // Seconds since the epoch as text; time and nonce are sent in system next to the sign
        // computed from them.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();
        JSONObject system = new JSONObject();
        system.put("ver", "1.0");
        system.put("appId", mAppId);
        // The sign is the lowercase hex MD5 of "time:", the time, ",nonce:", the nonce,
        // ",appSecret:" and the secret, joined in that order.
        system.put("sign", md5("time:" + time + ",nonce:" + nonce + ",appSecret:" + mAppSecret));
        system.put("time", time);
        system.put("nonce", nonce);
        JSONObject body = new JSONObject();
        body.put("system", system);
        body.put("params", params);
        body.put("id", String.valueOf(mRequestId.incrementAndGet()));

        HttpURLConnection conn = (HttpURLConnection) new URL(mBaseUrl + "/openapi/" + method).openConnection();
        try {
            // 10 s to connect and 15 s per read; a timeout throws and maps to ERROR_LOCAL.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an IOException, and so ERROR_LOCAL, before the
            // body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] b = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            JSONObject result = JSONObject.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONObject("result");
            if (!"0".equals(result.getString("code"))) {
                throw new ApiException(ERROR_SERVER, result.getString("msg"));
            }
            JSONObject data = result.getJSONObject("data");
            // An answer without data yields an empty object, so the caller's getString or
            // getJSONArray returns null and getIntValue returns 0.
            return data != null ? data : new JSONObject();
        } finally {
            // Runs after a normal return and after any exception, ApiException included.
            conn.disconnect();
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // b & 0xff maps the signed byte to 0..255, so -1 prints as "ff"; the 16 digest bytes give
        // 32 hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
