/*
 * Plays the live stream of a channel looked up by uuid in Business, and opens two-way talk on the
 * same device. Each SDK call passes the Business token, the device code and the channel's encrypt
 * key, using the device code when the key is null. The channel found in playInternal is kept until
 * stopInternal and is what talk and getImageName read.
 */
package com.monitor.player.lib.lc;

import android.util.Log;

import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lechange.opensdk.media.LCOpenSDK_Talk;

import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;

public class OnlineLCPlayer extends BaseLCPlayer {
    private ChannelInfo mPlayingChannelInfo;

    @Override
    protected int playInternal(String uuid, Definition definition) {
        // A missing channel returns -1 so play stays Stopped; once the channel is found, 0 is
        // returned whatever the SDK call does, and the outcome arrives later through the window
        // callbacks.
        mPlayingChannelInfo = Business.getInstance().getChannel(uuid);
        if (mPlayingChannelInfo == null) {
            Log.e(TAG, "can not found channel with id:" + uuid);
            return -1;
        }
        mPlayWin.playRtspReal(Business.getInstance().getToken(),
                mPlayingChannelInfo.getDeviceCode(),
                mPlayingChannelInfo.getEncryptKey() != null ? mPlayingChannelInfo.getEncryptKey() : mPlayingChannelInfo.getDeviceCode(),
                mPlayingChannelInfo.getIndex(),
                definition.getCode(),
                false);
        return 0;
    }

    @Override
    protected void stopInternal() {
        // Recording and audio are stopped while the stream is still up, then the stream itself,
        // and only then is the channel reference cleared.
        if (getRecordState() != RecordState.Stopped) {
            stopRecord();
        }
        if (!isMute()) {
            mute();
        }
        mPlayWin.stopRtspReal();
        mPlayingChannelInfo = null;
    }

    @Override
    protected String getImageName() {
        // Hyphens are removed, so "Cam-01" gives "Cam01"; without a channel the result is empty.
        String name = mPlayingChannelInfo != null ? mPlayingChannelInfo.getName() : "";
        return name.replace("-", "");

    }

    /**
     * Mute state from before talk, restored by stopTalkInternal.
     */
    private boolean muteStateBeforeTalk;
    @Override
    protected void startTalkInternal() {
        muteStateBeforeTalk = isMute();
        // Live audio stays muted while talk is open.
        if (!isMute()) {
            mute();
        }
        LCOpenSDK_Talk.setListener(new LCOpenSDK_TalkerListener() {
            @Override
            public void onTalkResult(String events, int callState) {
                // Only this event string moves the state to TalkOpened; other results leave it at
                // TalkOpening.
                if (events.equals("4")) {
                    setTalkState(AudioTalkState.TalkOpened);
                }
            }
        });
        // Relies on the channel set by playInternal; startTalk reaches here only while the state
        // is Resumed.
        LCOpenSDK_Talk.playTalk(Business.getInstance().getToken(),
                mPlayingChannelInfo.getDeviceCode(),
                mPlayingChannelInfo.getEncryptKey() != null ? mPlayingChannelInfo.getEncryptKey() : mPlayingChannelInfo.getDeviceCode(),
                true);
    }

    @Override
    protected void stopTalkInternal() {
        LCOpenSDK_Talk.stopTalk();
        LCOpenSDK_Talk.setListener(null);
        // Audio comes back only if it was on before talk and the stream is still Resumed.
        if (!muteStateBeforeTalk) {
            if (getPlayState() == PlayState.Resumed) {
                unmute();
            }
        }
    }

    @Override
    public int setLightOn() {
        return super.setLightOn();
    }

    @Override
    public int setLightOff() {
        return super.setLightOff();
    }

    @Override
    public boolean isLightOn() {
        return super.isLightOn();
    }

    @Override
    public int setAlarmOn() {
        return super.setAlarmOn();
    }

    @Override
    public int setAlarmOff() {
        return super.setAlarmOff();
    }

    @Override
    public boolean isAlarmOn() {
        return super.isAlarmOn();
    }
}
