/*
 * Loads one channel's recordings for one day and caches one LiveData per type, channel and day
 * key. getLoadResult returns the cached LiveData, or creates it and starts a RecordLoader. The
 * loader, on its own HandlerThread, asks Business for the day's record count. It then fetches
 * pages of up to 30, from the highest index down to 1, posting the newest-first list gathered so
 * far after each page. Each posted LoadInfo is either Loading or Loaded, and a failure carries
 * errCode and errMsg. findRecordInfoByID searches the current values of all cached keys.
 */
package com.monitor.player.lib.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.RecordInfo;

public class RecordViewModel extends ViewModel {
    private static final String TAG = "RecordViewModel";

    private Map<String, MutableLiveData<LoadInfo>> cachedMapList;

    public RecordViewModel() {
        this.cachedMapList = new HashMap<String, MutableLiveData<LoadInfo>>();
    }

    private static String formatDate(Date date) {
        // Locale.US keeps the digits in plain ASCII, so cache keys and the day bounds sent in
        // queries keep the yyyy-MM-dd form whatever the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return simpleDateFormat.format(date);
    }

    /**
     * Example: REMOTE_CLOUD, channel "c1", 5 Mar gives "REMOTE_CLOUD-c1-2024-03-05".
     */
    private static String buildKey(Type type, String channelId, Date date) {
        return String.format(Locale.getDefault(), "%s-%s-%s", type, channelId, formatDate(date));
    }

    public enum Type {
        REMOTE_LOCAL,
        REMOTE_CLOUD
    }

    /**
     * Loaded is used for success and for failure alike. Only errCode and errMsg tell the two
     * apart.
     */
    public enum LoadState {
        Loading,
        Loaded
    }

    /**
     * Instances are built on the loader thread and read by observers on other threads, hence the
     * volatile fields.
     */
    public static class LoadInfo {
        public volatile LoadState state;

        public volatile int errCode;
        public volatile String errMsg;

        public volatile List<RecordInfo> records;

        static LoadInfo loading() {
            LoadInfo info = new LoadInfo();
            info.state = LoadState.Loading;
            info.records = new ArrayList<RecordInfo>();
            return info;
        }

        /**
         * The records are copied into a new list, so pages the loader adds later do not change a
         * value that has already been posted. A null input gives an empty list.
         */
        static LoadInfo loaded(List<RecordInfo> originRecords) {
            LoadInfo info = new LoadInfo();
            info.state = LoadState.Loaded;
            info.errCode = 0;
            info.errMsg = null;
            info.records = new ArrayList<RecordInfo>();
            if (originRecords != null) {
                info.records.addAll(originRecords);
            }
            return info;
        }

        static LoadInfo failed(int code, String msg) {
            LoadInfo info = new LoadInfo();
            info.state = LoadState.Loaded;
            info.errCode = code;
            info.errMsg = msg;
            info.records = new ArrayList<RecordInfo>();
            return info;
        }
    }

    /**
     * Synchronized because the loader thread also calls this to reach its LiveData. Its key was
     * stored before the loader started, so those calls take the cached branch and never start a
     * second loader.
     */
    public synchronized MutableLiveData<LoadInfo> getLoadResult(Type type, String channelId, Date date) {
        String key = buildKey(type, channelId, date);
        if (!cachedMapList.containsKey(key)) {
            MutableLiveData<LoadInfo> records = new MutableLiveData<LoadInfo>();
            cachedMapList.put(key, records);

            RecordLoader loader = new RecordLoader(this, type, channelId, date);
            loader.start();

            return records;
        } else {
            return cachedMapList.get(key);
        }
    }


    public RecordInfo findRecordInfoByID(String recordID) {
        for (Map.Entry<String, MutableLiveData<LoadInfo>> entry : cachedMapList.entrySet()) {
            // The value is null until the loader's first post and is skipped until then. The first
            // record with a matching id is returned, in the map's unordered iteration order.
            LoadInfo loadInfo = entry.getValue().getValue();
            if (loadInfo != null) {
                for (RecordInfo recordInfo : loadInfo.records) {
                    if (recordInfo.getId().equals(recordID)) {
                        return recordInfo;
                    }
                }
            }
        }

        return null;
    }

    private static class RecordLoader implements Handler.Callback {
        /**
         * Page size for each record query.
         */
        private static final int RECORD_COUNT_PER_REQUEST = 30;

        private static final int MSG_START = 1000;
        private static final String THREAD_NAME = "RecordLoadThread";

        private WeakReference<RecordViewModel> mOwnerModel;
        private Handler mHandler;
        /**
         * Only separates cache keys. The Business calls below do not take the type.
         */
        private Type mType;
        private String mChannelID;
        private Date mDate;

        /**
         * Holds the records gathered across all pages. It is touched only on the loader thread.
         */
        private List<RecordInfo> mRecordInfos;

        RecordLoader(RecordViewModel model, Type type, String channelID, Date date) {
            mOwnerModel = new WeakReference<RecordViewModel>(model);
            mType = type;
            mChannelID = channelID;
            mDate = date;

            mRecordInfos = new ArrayList<RecordInfo>();
        }

        private void queryRecords(final String startTime, final String endTime,
                                  final int startIdx, final int endIdx) {
            Log.d(TAG,
                    String.format(Locale.getDefault(),
                            "queryRecords: startTime=%s endTime=%s startIdx=%d endIdx=%d",
                            startTime, endTime, startIdx, endIdx));

            Business.getInstance().queryRecordList(mChannelID,
                    startTime, endTime, startIdx, endIdx, new Handler(mHandler.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {
                                List<RecordInfo> infos = (List<RecordInfo>) msg.obj;
                                if (infos != null) {
                                    mRecordInfos.addAll(infos);
                                    // Re-sorted after each page so the list stays newest first by
                                    // start time.
                                    Collections.sort(mRecordInfos, new Comparator<RecordInfo>() {
                                        @Override
                                        public int compare(RecordInfo r1, RecordInfo r2) {
                                            return (int) (r2.getStartTime() - r1.getStartTime());
                                        }
                                    });

                                    // Paging moves backwards. For a count of 75 the pages are
                                    // 46-75, then 16-45, then 1-15, and reaching startIdx 1 stops
                                    // the loop.
                                    if (startIdx > 1) {
                                        // Partial results are posted before the next page is
                                        // requested, so observers see records arrive page by page.
                                        onLoadRecords();
                                        queryRecords(startTime, endTime,
                                                Math.max(1, startIdx - RECORD_COUNT_PER_REQUEST), startIdx - 1);
                                        return;
                                    }
                                }
                            }

                            // Reached after the last page, after a failed page, or when a page
                            // returned a null list. Whether anything was gathered decides between
                            // a failure result and a completed one.
                            if (mRecordInfos.isEmpty()) {
                                Log.e(TAG, "load record failed. reason:" + msg.obj);
                                // Pages that succeeded yet held no record carry a list, not a text.
                                onLoadFailed(msg.what, msg.what == 0 ? null : (String) msg.obj);
                            } else {
                                Log.e(TAG, "load record failed. reason:" + msg.obj + " show the loaded infos");
                                onLoadComplete();
                            }
                        }
                    });
        }

        private void queryAllRecords(final String startTime, final String endTime, final int recordCount) {
            Log.d(TAG,
                    String.format(Locale.getDefault(),
                            "queryAllRecords: startTime=%s endTime=%s totalCount=%d",
                            startTime, endTime, recordCount));

            // The first page covers the last 30 indices: a count of 75 starts at 46-75, and a
            // count of 10 starts at 1-10.
            queryRecords(startTime, endTime,
                    Math.max(1, recordCount - RECORD_COUNT_PER_REQUEST + 1), recordCount);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START: {
                    // Observers get a Loading state before any network call is made.
                    onLoading();

                    String strDate = formatDate(mDate);
                    // The query spans the whole calendar day of mDate, from 00:00:00 to 23:59:59.
                    final String startTime = strDate + " 00:00:00";
                    final String endTime = strDate + " 23:59:59";

                    Business.getInstance().queryRecordNum(mChannelID, startTime, endTime,
                            new Handler(mHandler.getLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    // A non-zero what is a failure with its message in obj.
                                    // Otherwise arg1 is the record count, and a count of zero
                                    // completes with an empty Loaded result.
                                    if (msg.what != 0) {
                                        Log.e(TAG, "query failed code:" + msg.what);
                                        onLoadFailed(msg.what, (String) msg.obj);
                                    } else if (msg.arg1 > 0) {
                                        queryAllRecords(startTime, endTime, msg.arg1);
                                    } else {
                                        onLoadComplete();
                                    }
                                }
                            });
                }
                return true;
                default:
                    return false;
            }
        }

        void start() {
            HandlerThread thread = new HandlerThread(THREAD_NAME);
            thread.start();
            mHandler = new Handler(thread.getLooper(), this);
            mHandler.sendEmptyMessage(MSG_START);
        }

        private void onLoading() {
            RecordViewModel model = mOwnerModel.get();
            if (null == model) {
                Log.i(TAG, "ChannelListViewModel already destroyed");
                return;
            }

            // This resolves to the same LiveData the view model cached before starting the loader.
            model.getLoadResult(mType, mChannelID, mDate).postValue(LoadInfo.loading());
        }

        private void onLoadFailed(int code, String msg) {
            RecordViewModel model = mOwnerModel.get();
            if (null == model) {
                Log.i(TAG, "ChannelListViewModel already destroyed");
                // The thread is ended even when the model is gone, so the loader never stays
                // running.
                onLoadFinish();
                return;
            }

            model.getLoadResult(mType, mChannelID, mDate).postValue(LoadInfo.failed(code, msg));
            onLoadFinish();
        }

        private void onLoadComplete() {
            onLoadRecords();
            onLoadFinish();
        }

        private void onLoadFinish() {
            // quitSafely lets messages already due run and then stops the looper, ending the load
            // thread.
            mHandler.getLooper().quitSafely();
        }

        private void onLoadRecords() {
            RecordViewModel model = mOwnerModel.get();
            if (null == model) {
                Log.i(TAG, "ChannelListViewModel already destroyed");
                return;
            }

            // Each post takes a fresh copy of the records gathered so far.
            model.getLoadResult(mType, mChannelID, mDate).postValue(LoadInfo.loaded(mRecordInfos));
        }
    }
}
