/*
 * Loads the account's channel list on a background thread and publishes, through LiveData, the
 * channels whose device code is in a caller-given id list. getChannelList creates the LiveData
 * once and starts a ChannelLoader. The loader initialises Business, logs in, and then pages
 * through channels 99 at a time. Every callback runs on the loader's own HandlerThread.
 * updateModel filters the collected channels, posts them and quits that thread, so setDeviceIdList
 * must be called before a load finishes because updateModel iterates that list.
 */
package com.monitor.player.lib.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;

public class ChannelListViewModel extends ViewModel {
    private static final String TAG = "ChannelListViewModel";
    private static final String APPID = "YOUR_APP_ID";
    private static final String APPSECRET = "YOUR_APP_SECRET";
    private static final String HOST = "openapi.lechange.cn:443";//中国
    /**
     * The loader passes this host to Business.init on each load.
     */
    private static final String HOST_IN_CHINA = "openapi.lechange.cn:443";
    private static final String HOST_IN_OVERSEA = "openapi.easy4ip.com:443"; //海外


    /**
     * Volatile because it is read and written both on the caller's thread and on the loader
     * thread, where updateModel calls getChannelList.
     */
    private volatile MutableLiveData<List<ChannelInfo>> channelsLiveData;
    private String mPhoneNumber;
    private List<String> mDeviceIdList;

    /**
     * Once cleared, the next getChannelList call creates a new LiveData and starts a fresh load.
     */
    public void clearChannelsLiveData() {
        this.channelsLiveData = null;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public void setDeviceIdList(List<String> idList) {
        this.mDeviceIdList = idList;
    }

    public MutableLiveData<List<ChannelInfo>> getChannelList() {
        if (channelsLiveData == null) {
            channelsLiveData = new MutableLiveData<List<ChannelInfo>>();
            ChannelLoader loader = new ChannelLoader(this);
            loader.start();
        }

        return channelsLiveData;
    }

    /**
     * Holds the model only weakly, so a pending network load does not keep a discarded view model
     * reachable.
     */
    private static class ChannelLoader implements Handler.Callback {
        private static final int MSG_START = 1000;
        private static final String THREAD_NAME = "ChannelListLoadThread";

        private WeakReference<ChannelListViewModel> mOwnerModel;
        private Handler mHandler;

        ChannelLoader(ChannelListViewModel model) {
            mOwnerModel = new WeakReference<ChannelListViewModel>(model);
        }

        void start() {
            HandlerThread thread = new HandlerThread(THREAD_NAME);
            thread.start();
            // The Handler is bound to the new thread's looper with this as its callback, so
            // MSG_START is handled there. The login and paging handlers reuse the same looper, so
            // all of a load's callbacks run one after another on that thread.
            mHandler = new Handler(thread.getLooper(), this);
            mHandler.sendEmptyMessage(MSG_START);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START: {
                    Business.getInstance().init(APPID, APPSECRET, HOST_IN_CHINA);

                    ChannelListViewModel model = mOwnerModel.get();
                    // If the model is already gone there is nothing to fill, so the thread is
                    // ended and no login is attempted.
                    if (model == null) {
                        mHandler.getLooper().quitSafely();
                        return false;
                    }

                    Handler loginHandler = new Handler(mHandler.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            Log.e(TAG, "loginHandler.handleMessage " + msg);

                            if (msg.what == 0)// 获取token成功
                            {
                                String token = (String) msg.obj;
                                Business.getInstance().setToken(token);
                                loadChannelList();
                            } else {
                                if (1 == msg.what) {// 获取token错误
                                    Log.e(TAG, "getToken failed");
                                } else {
                                    Log.e(TAG, "admin login failed. result:" + msg.obj);
                                }
                                // Any login failure publishes an empty result, which is appended
                                // to an existing value if there is one, and ends the loader
                                // thread.
                                updateModel(new ArrayList<ChannelInfo>());
                            }
                        }
                    };

                    // A non-empty phone number selects user login. Otherwise the admin login is
                    // used.
                    if (!TextUtils.isEmpty(model.mPhoneNumber)) {
                        Business.getInstance().userlogin(model.mPhoneNumber, loginHandler);
                    } else {
                        Log.e(TAG, "Business.getInstance().adminlogin");
                        Business.getInstance().adminlogin(loginHandler);
                    }

                    return true;
                }
                default:
                    return false;
            }
        }

        private void updateModel(List<ChannelInfo> channelInfoList) {
            // Every load ends here, so its thread ends once the queued messages have run.
            mHandler.getLooper().quitSafely();
            Log.i(TAG, String.format("ChannelListViewModel updateMode size:%d", channelInfoList.size()));

            ChannelListViewModel model = mOwnerModel.get();
            if (model == null) {
                Log.i(TAG, "ChannelListViewModel already destroyed");
                return;
            }

            List<ChannelInfo> updateVal = new ArrayList<ChannelInfo>();

            for (ChannelInfo channelInfo : channelInfoList) {
                for (String id : model.mDeviceIdList) {
                    Log.i(TAG, String.format("ChannelListViewModel find device :%s deviceCode:%s channelInfo:%s",
                            id, channelInfo.getDeviceCode(), channelInfo));

                    // A channel is added once for each matching id, so a duplicated id adds it
                    // twice. For example, ids [A, A] and channel A give [A, A].
                    if (id.equals(channelInfo.getDeviceCode())) {
                        updateVal.add(channelInfo);
                    }
                }
            }

            // The model's existing LiveData is returned here. If it already holds a list, the new
            // matches are added to that same list object and it is posted again.
            MutableLiveData<List<ChannelInfo>> liveData = model.getChannelList();
            List<ChannelInfo> val = liveData.getValue();
            if (val != null) {
                val.addAll(updateVal);
                updateVal = val;
            }
            // postValue is used because this runs on the loader thread, not the main thread.
            liveData.postValue(updateVal);
        }

        private void loadAllChannelList(final int startIdx, final int step, final List<ChannelInfo> loadingChannelList) {
            // Ranges are 1-based and inclusive: startIdx 1 with step 99 gives "1-99", and the next
            // request is "100-198".
            final String range = String.format("%d-%d", startIdx, startIdx + step - 1);
            Business.getInstance().getChannelList(range,
                    new Handler(mHandler.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            Log.e(TAG, "loadChannelList handleMessage " + msg);
                            Business.RetObject ret = (Business.RetObject) msg.obj;
                            if (msg.what == 0 && ret.resp != null) {
                                List<ChannelInfo> channelInfoList = (List<ChannelInfo>) ret.resp;
                                Log.e(TAG,
                                        String.format("get channel list with range %s success. count:%d",
                                                range, channelInfoList.size()));
                                loadingChannelList.addAll(channelInfoList);

                                // A full page (99 or more items) means more may remain, so the
                                // next range is requested. A shorter page ends paging. For
                                // example, 99 returned leads to a request for 100-198, while 40
                                // returned publishes the result.
                                if (step <= channelInfoList.size()) {
                                    loadAllChannelList(startIdx + step, step, loadingChannelList);
                                } else {
                                    updateModel(loadingChannelList);
                                }
                            } else {
                                Log.e(TAG,
                                        String.format("get channel list with range %s failed. msg:%s",
                                                range, ret.mMsg));
                                // A failed page still publishes everything gathered from earlier
                                // pages.
                                updateModel(loadingChannelList);
                            }
                        }
                    });
        }

        private void loadChannelList() {
            int step = 99;

            loadAllChannelList(1, step, new ArrayList<ChannelInfo>());
        }
    }
}
