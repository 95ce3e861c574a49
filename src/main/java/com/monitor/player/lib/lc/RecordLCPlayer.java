/*
 * Plays a stored recording chosen by uuid. The record comes from a RecordViewModel in the shared
 * MonitorViewModelStore, and its channel comes from Business. Public cloud records play through
 * the cloud call and all others through RTSP playback; stopInternal picks the matching stop call
 * by the same record type. The talk hooks do nothing, so startTalk and stopTalk only change the
 * talk state kept in the base class.
 */
package com.monitor.player.lib.lc;

import android.arch.lifecycle.ViewModelProvider;
import android.util.Log;

import com.monitor.player.lib.viewmodel.MonitorViewModelStore;
import com.monitor.player.lib.viewmodel.RecordViewModel;

import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;
import uni.dcloud.io.uniplugin_lecheng.business.entity.RecordInfo;

public class RecordLCPlayer extends BaseLCPlayer {
    private RecordInfo mPlayingRecordInfo;
    private ChannelInfo mChannelInfo;

    @Override
    protected int playInternal(String uuid, Definition definition) {
        // Going through the shared store returns the view model instance already held there
        // instead of a fresh, empty one on each call.
        ViewModelProvider provider = new ViewModelProvider(MonitorViewModelStore.getInstance(), new ViewModelProvider.NewInstanceFactory());
        RecordViewModel model = provider.get(RecordViewModel.class);
        mPlayingRecordInfo = model.findRecordInfoByID(uuid);
        if (mPlayingRecordInfo == null) {
            Log.e(TAG, "can not found record with id:" + uuid);
            return -1;
        }
        // The record's channel id, not the passed uuid, selects the channel; if either lookup
        // fails, -1 is returned and play stays Stopped.
        mChannelInfo = Business.getInstance().getChannel(mPlayingRecordInfo.getChnlUuid());
        if (mChannelInfo == null) {
            Log.e(TAG, "can not found channel with id:" + mPlayingRecordInfo.getChnlUuid());
            return -1;
        }
        mPlayWin.setStreamCallback(1);
        // Cloud playback gets the channel index as a string and the record's region id; RTSP
        // playback gets the record id with its start and end times.
        if (mPlayingRecordInfo.getType() == RecordInfo.RecordType.PublicCloud) {
            Log.d(TAG, "recordInfo.getRecordRegionId():" + mPlayingRecordInfo.getRecordRegionId());
            mPlayWin.playCloud(Business.getInstance().getToken(),
                    mChannelInfo.getDeviceCode(),
                    String.valueOf(mChannelInfo.getIndex()),
                    mChannelInfo.getEncryptKey() != null ? mChannelInfo.getEncryptKey() : mChannelInfo.getDeviceCode(),
                    mPlayingRecordInfo.getRecordRegionId(),
                    1000,
                    0,
                    60*60*24);
        } else {
            mPlayWin.playRtspPlayback(
                    Business.getInstance().getToken(),
                    mChannelInfo.getDeviceCode(),
                    mChannelInfo.getIndex(),
                    mChannelInfo.getEncryptKey() != null ? mChannelInfo.getEncryptKey() : mChannelInfo.getDeviceCode(),
                    mPlayingRecordInfo.getRecordID(),
                    mPlayingRecordInfo.getStartTime(),
                    mPlayingRecordInfo.getEndTime(),
                    0,
                    0,
                    false);
        }
        // Returns 0 whatever the SDK calls return; their results arrive through the window
        // callbacks.
        return 0;
    }

    @Override
    protected void stopInternal() {
        // Audio is turned off before either stream stops; mPlayingRecordInfo is never cleared, so
        // here it holds the last record played.
        mute();
        if (mPlayingRecordInfo.getType() == RecordInfo.RecordType.PublicCloud) {
            mPlayWin.stopCloud();
        } else {
            mPlayWin.stopRtspPlayback();
        }
    }

    @Override
    protected String getImageName() {
        // Uses the record id with hyphens removed; the result is empty when nothing has been
        // played.
        String name = mPlayingRecordInfo != null ?  mPlayingRecordInfo.getRecordID() : "";
        return name.replace("-", "");
    }

    @Override
    protected void startTalkInternal() {

    }

    @Override
    protected void stopTalkInternal() {

    }
}
