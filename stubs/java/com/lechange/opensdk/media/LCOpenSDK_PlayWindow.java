// Stand-in for the LeChange open SDK's play window (a vendor jar with native libraries): a plain
// blue SurfaceView in the container; play calls answer on the main thread with the listener callbacks
// (playback also ticks the time once a second from the record's begin to its end); snapshots are
// black JPEGs and recordings empty files.
package com.lechange.opensdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LCOpenSDK_PlayWindow {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ViewGroup mContainer;
    private SurfaceView mSurface;
    private LCOpenSDK_EventListener mListener;
    private boolean mPlaying;
    /** Playback only: next second to report and the last one; -1 when not in playback. */
    private long mTime = -1;
    private long mEndTime = -1;
    private boolean mRecording;

    private final Runnable mBegan = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onPlayBegan(0);
            }
            if (mTime >= 0) {
                mTick.run();
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onPlayerTime(0, mTime);
            }
            if (mTime >= mEndTime) {
                mPlaying = false;
                mTime = -1;
                if (mListener != null) {
                    mListener.onPlayFinished(0);
                }
            } else {
                mTime++;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public void initPlayWindow(Context context, ViewGroup container, int flag) {
        mContainer = container;
        mSurface = new SurfaceView(context);
        mSurface.setBackgroundColor(0xFF2B4C6F);
        container.addView(mSurface, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void uninitPlayWindow() {
        stop();
        if (mContainer != null && mSurface != null) {
            mContainer.removeView(mSurface);
        }
        mSurface = null;
        mContainer = null;
        mListener = null;
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        mListener = listener;
    }

    public void openTouchListener() {
    }

    public void setStreamCallback(int flag) {
    }

    private int start(String token, String deviceId, long beginSec, long endSec) {
        stop();
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPlayerResult(0, "-1", 99);
                    }
                }
            });
            return -1;
        }
        mPlaying = true;
        mTime = beginSec;
        mEndTime = endSec;
        mHandler.post(mBegan);
        return 0;
    }

    private int stop() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mTime = -1;
        return 0;
    }

    /**
     * Only the token and device ID are checked; key, channel, stream type and isOpt are ignored,
     * whereas the SDK uses them to open and show the device's stream.
     */
    public int playRtspReal(String token, String deviceId, String key, int channel, int streamType,
                            boolean isOpt) {
        return start(token, deviceId, -1, -1);
    }

    public int playRtspPlayback(String token, String deviceId, int channel, String key, String recordId,
                                long beginTime, long endTime, int offsetTime, int recordType, boolean isOpt) {
        return start(token, deviceId, beginTime / 1000, endTime / 1000);
    }

    public int playCloud(String token, String deviceId, String channelId, String key, String recordRegionId,
                         int recordType, int offsetTime, int timeout) {
        return start(token, deviceId, -1, -1);
    }

    public int stopRtspReal() {
        return stop();
    }

    public int stopRtspPlayback() {
        return stop();
    }

    public int stopCloud() {
        return stop();
    }

    public void pause() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        if (mPlaying) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.post(mBegan);
        }
    }

    /**
     * Both calls only return 0 and no sound is switched, unlike the SDK, which turns the stream's
     * audio on and off.
     */
    public int playAudio() {
        return 0;
    }

    public int stopAudio() {
        return 0;
    }

    public int snapShot(String path) {
        int w = mContainer != null && mContainer.getWidth() > 0 ? mContainer.getWidth() : 320;
        int h = mContainer != null && mContainer.getHeight() > 0 ? mContainer.getHeight() : 180;
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(parentMade(path))) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            frame.recycle();
        }
    }

    /**
     * recordType and maxSize are ignored and nothing is written to the file, unlike the SDK, which
     * records the stream into it.
     */
    public int startRecord(String path, int recordType, long maxSize) {
        try {
            File file = parentMade(path);
            if (!file.exists() && !file.createNewFile()) {
                return -1;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        mRecording = true;
        return 0;
    }

    public int stopRecord() {
        if (!mRecording) {
            return -1;
        }
        mRecording = false;
        return 0;
    }

    private static File parentMade(String path) {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file;
    }
}
