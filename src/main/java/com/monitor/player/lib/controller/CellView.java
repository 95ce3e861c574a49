/*
 * Shows one video cell: a centred add button, an optional circular loading indicator and, once a
 * player is attached, whatever that player adds to it. A GestureDetector turns single and double
 * taps into TapListener calls, and the add button reports onAdd. attachPlayer hands this view to
 * the player's create method. detachPlayer destroys the player, hides loading and removes the
 * first SurfaceView child. showLoading starts a background thread that advances the indicator
 * while the indicator field is non-null, so hideLoading ends that loop by clearing the field.
 */
package com.monitor.player.lib.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.monitor.player.lib.lc.LCPlayer;
import com.monitor.player.lib.view.CircleProgressBar;

import java.util.Random;

import uni.dcloud.io.uniplugin_lecheng.R;

/**
 * 播放单元格
 */

public class CellView extends FrameLayout {

    private static final String TAG = "PlayerCellView";

    private LCPlayer mPlayer;

    private CircleProgressBar mLoadingView;


    public interface TapListener {
        void onClick(CellView cellView);

        void onDoubleClick(CellView cellView);

        void onAdd(CellView cellView);
    }

    /**
     * Starts as a listener whose methods do nothing, so callbacks need no null checks;
     * setTapListener keeps it that way when passed null.
     */
    private TapListener mListener = new DefaultTapListener();

    private GestureDetector mGestureDetector;

    public CellView(Context context) {
        super(context);
        init();
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Added first, so any view added later, such as the loading indicator, is drawn above it.
        ImageView ivAdd = new ImageView(getContext());
        ivAdd.setImageResource(R.drawable.ic_add);
        ivAdd.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        ivAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAdd(CellView.this);
            }
        });
        addView(ivAdd, lp);

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event lets the detector see the rest of the gesture;
                // without it the single and double tap callbacks would not be reached.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The first tap of a double tap also ends here, so a double tap yields one onClick
                // before onDoubleClick.
                mListener.onClick(CellView.this);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mListener.onDoubleClick(CellView.this);
                return true;
            }
        });
    }

    public void setTapListener(TapListener l) {
        this.mListener = l == null ? new DefaultTapListener() : l;
    }

    public void showLoading() {
        // Guarded so repeated calls add only one indicator and start only one progress thread.
        if (mLoadingView == null) {
            mLoadingView = (CircleProgressBar) LayoutInflater.from(getContext())
                    .inflate(R.layout.live_loading_progressbar, this, false);
            new Thread(new ProgressRunable()).start();

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(mLoadingView, lp);
        }
    }

    public void hideLoading() {
        if (mLoadingView != null) {
            // Clearing the field after removal is what ends the progress thread's loop, which
            // rereads it on every step.
            mLoadingView.setProgress(100);
            removeView(mLoadingView);
            mLoadingView = null;
        }
    }

    public void attachPlayer(LCPlayer player) {
        // Replacing a different player destroys the old one first; attaching the same player again
        // skips destroy but still calls create on it.
        if (mPlayer != null && mPlayer != player) {
            mPlayer.destroy();
        }

        player.create(this);
        mPlayer = player;
    }

    public void detachPlayer() {
        if (mPlayer != null) {
            mPlayer.destroy();
            hideLoading();
            mPlayer = null;

            // Only the first SurfaceView child is removed, and the loop stops as soon as it finds
            // one.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof SurfaceView) {
                    removeView(child);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a player is attached, this cell intercepts every touch, so the add button no longer
        // gets clicks and taps go to the gesture detector.
        return mPlayer != null;
    }

    class ProgressRunable implements Runnable {

        private int currentProgress;
        private int totalProgress = 100;

        @Override
        public void run() {
            // Holds the CellView monitor for the whole loop, so a second runner started by hiding
            // and showing again waits until this one finishes.
            synchronized (CellView.this) {
                Random random = new Random(System.currentTimeMillis());
                // Each step adds 0 to 14, so reaching 100 takes at least 8 steps of 100 ms; a zero
                // step leaves progress unchanged. The field is read once per step, because
                // hideLoading may clear it on the UI thread at any time.
                CircleProgressBar loadingView;
                while ((loadingView = mLoadingView) != null && currentProgress < totalProgress) {
                    currentProgress += random.nextInt(15);
                    if (currentProgress > totalProgress) {
                        currentProgress = totalProgress;
                    }
                    loadingView.setProgress(currentProgress);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static class DefaultTapListener implements TapListener {

        @Override
        public void onClick(CellView cellView) {

        }

        @Override
        public void onDoubleClick(CellView cellView) {

        }

        @Override
        public void onAdd(CellView cellView) {

        }
    }
}
