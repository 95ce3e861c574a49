// Stand-in for SuperToasts 2.0's SuperToast (an outside library): a bar with the text over the
// bottom of the activity's content that dismisses itself after its duration.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperToast {

    public interface OnDismissListener {
        void onDismiss(View view, Parcelable token);
    }

    protected final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CharSequence mText;
    private int mDuration = 2000;
    private int mColor = Color.DKGRAY;
    private OnDismissListener mDismissListener;
    private LinearLayout mBar;

    protected SuperToast(Activity activity) {
        mActivity = activity;
    }

    public SuperToast setText(CharSequence text) {
        mText = text;
        return this;
    }

    public SuperToast setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public SuperToast setColor(int color) {
        mColor = color;
        return this;
    }

    public SuperToast setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
        return this;
    }

    /** Animations are not played. */
    public SuperToast setAnimations(int animations) {
        return this;
    }

    /** Subclasses add their own views after the text. */
    protected void addContent(LinearLayout bar) {
    }

    public void show() {
        if (mBar != null) {
            return;
        }
        mBar = new LinearLayout(mActivity);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setBackgroundColor(mColor);
        TextView text = new TextView(mActivity);
        text.setText(mText);
        text.setTextColor(Color.WHITE);
        mBar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addContent(mBar);
        // The bar goes straight into the activity's content view at once, whereas the SuperToasts
        // library queues its toasts and shows a plain SuperToast through the window manager.
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        content.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, mDuration);
    }

    /** Removes the bar and calls the dismiss listener, once per show. */
    public void dismiss() {
        mHandler.removeCallbacksAndMessages(null);
        if (mBar == null) {
            return;
        }
        View bar = mBar;
        mBar = null;
        if (bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        if (mDismissListener != null) {
            mDismissListener.onDismiss(bar, null);
        }
    }
}
