// Stand-in for SuperToasts 2.0's SuperActivityToast (an outside library): the SuperToast bar with
// a button that calls its listener with the token.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SuperActivityToast extends SuperToast {

    public interface OnButtonClickListener {
        void onClick(View view, Parcelable token);
    }

    private final int mType;
    private CharSequence mButtonText;
    private Parcelable mButtonToken;
    private OnButtonClickListener mButtonListener;

    protected SuperActivityToast(Activity activity, int type) {
        super(activity);
        mType = type;
    }

    /**
     * The style is ignored here, while the real library applies it to the toast.
     */
    public static SuperActivityToast create(Activity activity, Style style, int type) {
        return new SuperActivityToast(activity, type);
    }

    public SuperActivityToast setButtonText(CharSequence text) {
        mButtonText = text;
        return this;
    }

    /** The tag only names the listener in the real library; it is not used here. */
    public SuperActivityToast setOnButtonClickListener(String tag, Parcelable token, OnButtonClickListener listener) {
        mButtonToken = token;
        mButtonListener = listener;
        return this;
    }

    /** There is no progress bar; the colour is ignored. */
    public SuperActivityToast setProgressBarColor(int color) {
        return this;
    }

    @Override
    protected void addContent(LinearLayout bar) {
        if (mType != Style.TYPE_BUTTON) {
            return;
        }
        Button button = new Button(mActivity);
        button.setText(mButtonText);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonListener != null) {
                    mButtonListener.onClick(v, mButtonToken);
                }
            }
        });
        bar.addView(button);
    }
}
