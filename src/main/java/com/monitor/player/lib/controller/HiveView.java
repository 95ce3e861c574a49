/*
 * Lays out four CellView children in a ConstraintLayout whose split is set by two guidelines. It
 * switches between a grid, with both guidelines at the middle, and a single-cell state, with both
 * guidelines pushed to an edge. moveGuideLine animates both guideline percentages together and
 * clears mAnimating when done; switchToCell and showCellSwitch use it to leave or enter the grid,
 * flipping mSwitchingCell only when the animation ends. Cell taps arrive through the TapListener
 * methods, are mapped to indices by identity and forwarded to a Listener. A separate pair of
 * guidelines drives a capture overlay through getCaptureAnimator.
 */
package com.monitor.player.lib.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uni.dcloud.io.uniplugin_lecheng.R;

/**
 * 4分屏播放视图
 */

public class HiveView extends ConstraintLayout implements CellView.TapListener {

    public static final int CELL_COUNT = 4;

    /**
     * Filled in child order by initCellsView; slot i holds the cell whose tag is i.
     */
    private CellView[] mCellViews;

    /**
     * Index of the cell shown alone, or of the cell to show when the grid is left.
     */
    private int mCurCellIndex;
    /**
     * True while the grid is shown; switchToCell acts only then, and showCellSwitch acts only when
     * it is false.
     */
    private boolean mSwitchingCell;
    private static final int ANIMATION_DURATION = 300;

    /**
     * Set by moveGuideLine for the life of each guideline animation; the public switch calls
     * return without effect while it is true.
     */
    private boolean mAnimating;

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to 3, and returns null for a
     * slot the layout left unfilled.
     */
    public CellView getCellView(int index) {
        return mCellViews[index];
    }

    public interface Listener {
        void onCellClick(int index);

        void onCellDoubleClick(int index);

        void onCellAdd(int index);
    }

    private interface OnAnimatorEnd {
        void onAnimationEnd(Animator animation);
    }

    private Listener mListener = new DefaultListener();

    public HiveView(Context context) {
        super(context);
    }

    public HiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static HiveView create(LayoutInflater inflater, ViewGroup parent) {
        return (HiveView) inflater.inflate(R.layout.layout_player_screen_view, parent, false);
    }


    private void initCellsView() {
        mCellViews = new CellView[CELL_COUNT];
        int index = 0;
        // Children that are not CellView are skipped. A fifth CellView would overflow the
        // four-slot array, and fewer than four leave null slots that getCellCount still counts.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof CellView) {
                mCellViews[index] = (CellView) view;
                mCellViews[index].setTag(index);
                mCellViews[index].setTapListener(this);
                index++;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initCellsView();

        // Forcing grid state first lets switchToCell run; with animated false the animation ends
        // at once, so after inflation the view is already in single-cell state on cell 0 and not
        // animating.
        mSwitchingCell = true;
        switchToCell(0, false);
    }

    public int getCellCount() {
        return mCellViews.length;
    }

    public void showCellSwitch() {
        if (isAnimation()) return;
        showCellSwitch(true);
    }

    public void hideCellSwitch() {
        switchToCell(mCurCellIndex);
    }

    public void selectCell(int index) {
        // In grid mode only the index is stored, for the next switch; in single mode the
        // guidelines move straight away without animation and the index follows them.
        if (mSwitchingCell) {
            mCurCellIndex = index;
        } else {
            PointF curPos = getGuideLinePosBySelectCell(mCurCellIndex);
            PointF newPos = getGuideLinePosBySelectCell(index);
            moveGuideLine(curPos, newPos, false, null);
            mCurCellIndex = index;
        }
    }

    public void switchToCell(final int index) {
        switchToCell(index, true);
    }

    public void switchToCell(final int index, boolean animated) {
        if (isAnimation()) return;

        if (mSwitchingCell) {
            // Always starts from the grid position (0.5, 0.5), whatever the guidelines currently
            // show.
            PointF fromPos = new PointF(0.5f, 0.5f);
            PointF newPos = getGuideLinePosBySelectCell(index);
            moveGuideLine(fromPos, newPos, animated, new OnAnimatorEnd() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // State changes only at the end, so during an animated switch the view still
                    // reports grid mode.
                    mSwitchingCell = false;
                    mCurCellIndex = index;
                }
            });
        }
    }

    public boolean isSwitchingCell() {
        return mSwitchingCell;
    }

    public int getCurCellIndex() {
        return mCurCellIndex;
    }


    private PointF getGuideLinePosBySelectCell(int index) {
        // Guideline percentages as (vertical, horizontal) per cell: for example index 2 puts the
        // vertical guideline at 1 and the horizontal at 0. Indices outside 0 to 3 throw.
        PointF[] localPos = new PointF[]{
                new PointF(1f, 1f),
                new PointF(0f, 1f),
                new PointF(1f, 0f),
                new PointF(0f, 0f)
        };

        return localPos[index];
    }

    private void showCellSwitch(boolean animated) {
        // A no-op when already in grid mode; only the public overload also rejects calls during an
        // animation.
        if (!mSwitchingCell) {
            PointF fromPos = getGuideLinePosBySelectCell(mCurCellIndex);
            PointF newPos = new PointF(0.5f, 0.5f);
            moveGuideLine(fromPos, newPos, animated, new OnAnimatorEnd() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSwitchingCell = true;
                }
            });
        }
    }

    private boolean isAnimation() {
        return mAnimating;
    }

    private void moveGuideLine(PointF from, PointF to, boolean animated, final OnAnimatorEnd listener) {
        // 锚点1动画
        final Guideline vGuideLine = findViewById(R.id.guideline_v);
        ValueAnimator vAnimator = ValueAnimator.ofFloat(from.x, to.x);
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                vGuideLine.setGuidelinePercent((Float) animation.getAnimatedValue());
            }
        });

        // 锚点2动画
        final Guideline hGuideLine = findViewById(R.id.guideline_h);
        ValueAnimator hAnimator = ValueAnimator.ofFloat(from.y, to.y);
        hAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                hGuideLine.setGuidelinePercent((Float) animation.getAnimatedValue());
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(vAnimator, hAnimator);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.addListener(new DefaultAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        // mAnimating is set after start and before end: for a non-animated move, end() runs the
        // end listener at once and clears the flag, so setting it after end() would leave it true
        // and block every later switch.
        animatorSet.start();
        mAnimating = true;
        if (!animated) {
            animatorSet.end();
        }
    }

    public void setListener(Listener l) {
        this.mListener = l == null ? new DefaultListener() : l;
    }

    public Animator getCaptureAnimator(Bitmap bitmap) {
        // Returns null when the view has no size yet; otherwise the caller must start the returned
        // animator.
        final int width = getWidth();
        final int height = getHeight();
        if (height > 0 && width > 0) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            draw(c);

            final View captureView = findViewById(R.id.capture_animation_view);
            if (bitmap != null) {
                captureView.setBackground(new BitmapDrawable(getResources(), bitmap));
            } else {
                captureView.setBackgroundResource(R.color.player_cell_bg_color);
            }
            final Guideline guidelineCaptureV = findViewById(R.id.capture_v);
            final Guideline guidelineCaptureH = findViewById(R.id.capture_h);
            // Over the animation the vertical capture guideline moves from 1 to 0.3 and the
            // horizontal from 0 to 0.7; at value 0.35, for example, they stand at 0.65 and 0.35.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 0.7f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    guidelineCaptureV.setGuidelinePercent(1 - ((Float) animation.getAnimatedValue()));
                    guidelineCaptureH.setGuidelinePercent((Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new DefaultAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The overlay becomes visible only when the animator starts, and stays visible
                    // until hideCaptureView hides it.
                    captureView.setVisibility(VISIBLE);
                }
            });
            return animator;
        }
        return null;
    }

    public void hideCaptureView() {
        View captureView = findViewById(R.id.capture_animation_view);
        captureView.setVisibility(GONE);
        // Also drops any listener set through setCaptureClickListener.
        captureView.setOnClickListener(null);
    }

    public void setCaptureClickListener(OnClickListener l) {
        findViewById(R.id.capture_animation_view).setOnClickListener(l);
    }

    @Override
    public void onClick(CellView cellView) {
        // Compares by identity against each slot, so a cell not in the array produces no call.
        for (int i = 0; i < CELL_COUNT; ++i) {
            if (cellView == mCellViews[i]) {
                mListener.onCellClick(i);
            }
        }
    }

    @Override
    public void onDoubleClick(CellView cellView) {
        for (int i = 0; i < CELL_COUNT; ++i) {
            if (cellView == mCellViews[i]) {
                mListener.onCellDoubleClick(i);
            }
        }
    }

    @Override
    public void onAdd(CellView cellView) {
        for (int i = 0; i < CELL_COUNT; ++i) {
            if (cellView == mCellViews[i]) {
                mListener.onCellAdd(i);
            }
        }
    }

    private static class DefaultListener implements Listener {

        @Override
        public void onCellClick(int index) {

        }

        @Override
        public void onCellDoubleClick(int index) {

        }

        @Override
        public void onCellAdd(int index) {

        }
    }

    private static class DefaultAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }


}
