package com.monitor.player.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100, light enough to
 * show on the dark player cell.
 */
public class CircleProgressBar extends View {
    private static final int DEFAULT_SIZE_DP = 48;
    private static final int STROKE_WIDTH_DP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Volatile because setProgress writes it on CellView's loader thread while onDraw reads it on
     * the UI thread.
     */
    private volatile int mProgress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * May be called from any thread: CellView's loader thread drives it.
     */
    public void setProgress(int progress) {
        // Clamped to 0..100 so the arc never sweeps past a full circle. For example, 150 draws as
        // 100 and -5 as 0.
        mProgress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // CellView adds this view with wrap_content params, so it picks its own size instead of
        // taking the whole cell.
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside the path, so the stroke width is subtracted to keep the
        // ring inside the view. At density 2 that is 96 px, an 8 px stroke and radius 44.
        float radius = (Math.min(getWidth(), getHeight()) - mPaint.getStrokeWidth()) / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        mPaint.setColor(0x40FFFFFF);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        // -90 degrees is twelve o'clock, and each percent is 3.6 degrees, so 25 sweeps 90 degrees
        // to three o'clock.
        canvas.drawArc(mOval, -90, mProgress * 3.6f, false, mPaint);
    }
}
