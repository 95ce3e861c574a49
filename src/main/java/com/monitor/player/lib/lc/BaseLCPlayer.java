/*
 * Wraps one SDK play window in a small state machine that subclasses share. Subclasses supply the
 * actual stream start and stop, the talk hooks and the image name. Public calls such as play, stop
 * and setDefinition check and update mPlayState, then delegate to the protected hooks. SDK
 * callbacks arriving on mLCSDKListener update the same state later, and every change is reported
 * to mListener. Call create with a container before playing and destroy when done. The mute,
 * record and play-start paths only change their flags when the SDK or hook returns 0.
 */
package com.monitor.player.lib.lc;

import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;

import java.util.Locale;

public abstract class BaseLCPlayer implements LCPlayer {

    protected static final String TAG = "PlayController";

    /**
     * Created by the instance initializer below, so it exists before create is called; subclasses
     * start and stop streams on it directly.
     */
    protected LCOpenSDK_PlayWindow mPlayWin;
    private String mRecordingPath;

    { mPlayWin = new LCOpenSDK_PlayWindow(); }
    /**
     * Maps SDK results onto states. Code 99 always gives Error. Code 5 gives Error unless strCode
     * is one of the three listed values. Code 0 gives Error for strCode "0", "3" or "7" and
     * Stopped for "1". Any other combination is only logged: (5, "2000") reports Error, while (0,
     * "2") changes nothing.
     */
    private LCOpenSDK_EventListener mLCSDKListener = new LCOpenSDK_EventListener() {
        @Override
        public void onPlayerResult(int windowId, String strCode, int code) {
            Log.d(TAG, String.format(Locale.getDefault(), "onPlayerResult index:%d, code:%s, type:%d", windowId, strCode, code));
            if (code == 99) {
                mPlayState = PlayState.Error;
                mListener.onPlayStateChanged(mPlayState);
            } else if (code == 5) {
                // codes 1000, 0 and 4000 are not treated as errors
                if (strCode.equals("1000")) {
                } else if (strCode.equals("0")) {
                } else if (strCode.equals("4000")) {
                } else {
                    mPlayState = PlayState.Error;
                    mListener.onPlayStateChanged(mPlayState);
                }
            } else if (code == 0) {
                if (strCode.equals("0")) {
                    mPlayState = PlayState.Error;
                    mListener.onPlayStateChanged(mPlayState);
                } else if (strCode.equals("3")) {
                    mPlayState = PlayState.Error;
                    mListener.onPlayStateChanged(mPlayState);
                } else if (strCode.equals("7")) {
                    mPlayState = PlayState.Error;
                    mListener.onPlayStateChanged(mPlayState);
                } else if (strCode.equals("1")) {
                    mPlayState = PlayState.Stopped;
                    mListener.onPlayStateChanged(mPlayState);
                }
            }
        }

        @Override
        public void onPlayBegan(int windowId) {
            Log.d(TAG, "onPlayBegan index:" + windowId);
            // Only this callback sets Resumed, which startTalk and startRecord both require.
            mPlayState = PlayState.Resumed;
            mListener.onPlayStateChanged(mPlayState);
        }

        @Override
        public void onPlayFinished(int windowId) {
            mPlayState = PlayState.Stopped;
            mListener.onPlayStateChanged(mPlayState);
        }

        @Override
        public void onPlayerTime(int windowId, long time) {
            mListener.onPlayTime(time);
        }

        @Override
        public void onNetworkDisconnected(int winID) {
            super.onNetworkDisconnected(winID);
        }
    };

    private boolean mIsMute = true;     // muted by default
    /**
     * Never null, because setListener swaps null for a no-op listener, so callbacks can report
     * without checks.
     */
    private Listener mListener = new DefaultListener();
    private PlayState mPlayState = PlayState.Stopped;
    private AudioTalkState mTalkState = AudioTalkState.TalkClose;
    /**
     * Null until the first successful startRecord or stopRecord.
     */
    private RecordState mRecordState;
    private String mPlayingUUID;
    /**
     * Read by the next play; setDefinition changes it and restarts the stream.
     */
    private Definition mDefinition = Definition.Assist;

    @Override
    public void create(ViewGroup container) {
        // The container supplies both the context and the parent view; the listener is attached
        // here, so no state callbacks arrive before create.
        mPlayWin.initPlayWindow(container.getContext(), container, 0);
        mPlayWin.setWindowListener(mLCSDKListener);
        mPlayWin.openTouchListener();
    }

    @Override
    public void destroy() {
        mPlayWin.uninitPlayWindow();
    }

    @Override
    public final int play(String uuid) {
        // Only Stopped allows play, so after an Error the caller must call stop first, which
        // resets to Stopped.
        if (mPlayState != PlayState.Stopped) {
            Log.d(TAG, "can not play in state: " + mPlayState);
            return -1;
        }
        // Kept even if playInternal fails; setDefinition reads it to replay the same stream.
        mPlayingUUID = uuid;
        // If playInternal fails, the state stays Stopped, no event fires and its code is returned.
        int ret = playInternal(uuid, mDefinition);
        if (ret == 0) {
            // Starting, not Resumed: Resumed waits for onPlayBegan.
            mPlayState = PlayState.Starting;
            mListener.onPlayStateChanged(mPlayState);
        }
        return ret;
    }

    @Override
    public final void pause() {
        // No state check, so Paused is reported whatever the current state is.
        mPlayWin.pause();
        mPlayState = PlayState.Paused;
        mListener.onPlayStateChanged(mPlayState);
    }

    @Override
    public void resume() {
        mPlayWin.resume();
        // Reports Starting; only onPlayBegan moves the state back to Resumed.
        mPlayState = PlayState.Starting;
        mListener.onPlayStateChanged(mPlayState);
    }

    @Override
    public int seek() {
        return -1;
    }

    @Override
    public final int stop() {
        // Any other state, including Error and Paused, can be stopped.
        if (mPlayState == PlayState.Stopped) {
            Log.d(TAG, "can not stop in state: " + mPlayState);
            return -1;
        }
        // The hook runs before the state changes, so subclass code still sees the old play state.
        stopInternal();
        mPlayState = PlayState.Stopped;
        mListener.onPlayStateChanged(mPlayState);
        mPlayingUUID = null;
        return 0;
    }

    @Override
    public PlayState getPlayState() {
        return mPlayState;
    }

    @Override
    public int setDefinition(Definition definition) {
        // Talk is closed first because the restart tears down the stream, and the definition is
        // stored before stop so that play picks it up. Switching from Assist (code 1) to Main
        // (code 0) while Resumed stops the stream and replays the same uuid at code 0. If the
        // player is Stopped, stop returns -1 and nothing replays, but the new definition is still
        // kept for the next play.
        if (mDefinition != definition) {
            if (getTalkState() != AudioTalkState.TalkClose) {
                stopTalk();
            }
            mDefinition = definition;
            String uuid = mPlayingUUID;
            int retval = stop();
            if (retval == 0) {
                retval = play(uuid);
            }
            return retval;
        }
        return 0;
    }

    @Override
    public Definition getDefinition() {
        return mDefinition;
    }

    @Override
    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Overridable hooks; mute and unmute update mIsMute only when these return 0.
     */
    protected int muteInternal() {
        return mPlayWin.stopAudio();
    }

    protected int unmuteInternal() {
        return mPlayWin.playAudio();
    }

    @Override
    public int mute() {
        int ret = muteInternal();
        if (ret == 0) {
            mIsMute = true;
        }
        return ret;
    }

    @Override
    public int unmute() {
        int ret = unmuteInternal();
        if (ret == 0) {
            mIsMute = false;
        }
        return ret;
    }

    @Override
    public int capture(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        // An empty path returns -1, otherwise the snapshot's own result.
        return mPlayWin.snapShot(filePath);
    }

    @Override
    public boolean isLightOn() {
        return false;
    }

    @Override
    public int setLightOn() {
        return -1;
    }

    @Override
    public int setLightOff() {
        return -1;
    }

    @Override
    public boolean isAlarmOn() {
        return false;
    }

    @Override
    public int setAlarmOn() {
        return -1;
    }

    @Override
    public int setAlarmOff() {
        return -1;
    }

    /**
     * Lets subclasses advance the talk state, for example to TalkOpened once the SDK confirms.
     */
    protected final void setTalkState(AudioTalkState state) {
        mTalkState = state;
    }

    @Override
    public int startTalk() {
        if (getTalkState() != AudioTalkState.TalkClose) {
            Log.e(TAG, "talk already open");
            return -1;
        }
        if (getPlayState() != PlayState.Resumed) {
            Log.e(TAG, "must talk when playing");
            return -1;
        }
        // Set before the hook so that a confirmation delivered through setTalkState during the
        // call is not overwritten. The method returns 0 once the hook is called; reaching
        // TalkOpened is left to the subclass.
        mTalkState = AudioTalkState.TalkOpening;
        startTalkInternal();
        return 0;
    }

    @Override
    public int stopTalk() {
        if (getTalkState() == AudioTalkState.TalkClose) {
            Log.e(TAG, "talk already closed");
            return -1;
        }
        // The hook runs while the state is still open; TalkClose is set only afterwards.
        stopTalkInternal();
        mTalkState = AudioTalkState.TalkClose;
        return 0;
    }

    @Override
    public AudioTalkState getTalkState() {
        return mTalkState;
    }

    @Override
    public RecordState getRecordState() {
        return mRecordState;
    }

    @Override
    public String getRecordingPath() {
        return mRecordingPath;
    }

    @Override
    public int startRecord(String filePath) {
        if (getPlayState() != PlayState.Resumed) {
            Log.e(TAG, "must start play before recording");
            return -1;
        }
        // Path and state change only on success; a failed start leaves the previous record state.
        int ret = mPlayWin.startRecord(filePath, 1, Integer.MAX_VALUE);
        if (ret == 0) {
            mRecordingPath = filePath;
            mRecordState = RecordState.Started;
        }
        return ret;
    }

    @Override
    public int stopRecord() {
        // No state check here; the SDK result decides, and on failure the path and state remain.
        int ret = mPlayWin.stopRecord();
        if (ret == 0) {
            mRecordState = RecordState.Stopped;
            mRecordingPath = null;
        }
        return ret;
    }

    @Override
    public void setListener(Listener l) {
        if (l == null) {
            l = new DefaultListener();
        }
        mListener = l;
    }

    /**
     * Return 0 once the stream start is requested; any other value is passed back from play, and
     * the state stays Stopped.
     */
    protected abstract int playInternal(String uuid, Definition definition);
    /**
     * Called by stop before the state turns Stopped.
     */
    protected abstract void stopInternal();
    protected abstract String getImageName();
    protected abstract void startTalkInternal();
    protected abstract void stopTalkInternal();

    private static class DefaultListener implements Listener {
        @Override
        public void onPlayStateChanged(PlayState state) {}
        @Override
        public void onPlayTime(long time) {}
    }
}
