/*
 * Builds the player's control overlay: a top bar with back, settings and title text, and a bottom
 * bar of toggle buttons chosen by ControlMode. setMode picks the Element list, setElements stores
 * it and buildElements fills the bottom bar, reusing one cached view per Element across rebuilds.
 * A button tap flips its selected state and reports the new state through
 * Listener.onButtonStateChange. setElementState and setFunctionElementViewEnable change buttons
 * from outside without notifying. Back and settings are wired in onFinishInflate, so they work
 * only for an instance inflated from a layout.
 */
package com.monitor.player.lib.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import uni.dcloud.io.uniplugin_lecheng.R;

/**
 * 播放控制面板
 */

public class PlayControlPanel extends FrameLayout implements View.OnClickListener {

    public enum ControlMode {
        Online,
        Record
    }

    /**
     * Each constant carries a drawable and a type; every constant uses StateButton, the only
     * ElementType.
     */
    public enum Element {
        Play(R.drawable.selector_play_drawable),
        Split(R.drawable.selector_multiscreen_drawable),
        Definition(R.drawable.selector_definition_drawable),
        Mute(R.drawable.selector_mute_drawable),
        Fullscreen(R.drawable.selector_fullscreen_drawable);

        ElementType type = ElementType.StateButton;
        int imageID;

        Element(int imageID) {
            this.imageID = imageID;
        }
    }

    private enum ElementType {
        StateButton,
    }

    /**
     * Null until the first setMode, so the first call builds the bar for either mode.
     */
    private ControlMode mControlMode;

    interface Listener {
        void onButtonStateChange(Element element, boolean active);

        void onBack();

        void onSettings();
    }

    private Listener mListener = new DefaultListener();
    private ArrayList<Element> mElements = new ArrayList<>();
    /**
     * Views are created once per Element and kept across mode changes, including ones not in the
     * current mode, so their selected and enabled state survives a rebuild.
     */
    private Map<Element, View> mElementViews = new HashMap<>();

    public static PlayControlPanel create(LayoutInflater inflater, ViewGroup parent) {
        return (PlayControlPanel) inflater.inflate(R.layout.layout_control_panel, parent, false);
    }

    public PlayControlPanel(Context context) {
        super(context);
    }

    public PlayControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.top_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBack();
            }
        });

        findViewById(R.id.top_bar_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSettings();
            }
        });
    }

    public void setListener(Listener l) {
        this.mListener = l == null ? new DefaultListener() : l;
    }

    public void setFunctionElementViewEnable(boolean b) {
        for (Map.Entry<Element, View> entry : mElementViews.entrySet()) {
            if (entry.getKey() == Element.Fullscreen || entry.getKey() == Element.Split) {
                // Fullscreen and Split stay enabled whatever b is; the loop covers every cached
                // view, shown or not.
                entry.getValue().setEnabled(true);
            } else {
                entry.getValue().setEnabled(b);
            }
        }
    }


    public void setMode(ControlMode mode) {
        if (mControlMode != mode) {
            mControlMode = mode;
            if (mode == ControlMode.Online) {
                // Online shows five buttons; Record shows only Play, Mute and Fullscreen.
                setElements(Element.Play, Element.Split, Element.Definition, Element.Mute, Element.Fullscreen);
            } else {
                setElements(Element.Play, Element.Mute, Element.Fullscreen);
            }
        }
    }

    /**
     * Only updates the view's selected state and does not tell the listener; elements never built
     * are ignored.
     */
    public void setElementState(Element element, boolean active) {
        if (mElementViews.containsKey(element)) {
            View view = mElementViews.get(element);
            if (view == null) return;

            if (element.type == ElementType.StateButton) {
                view.setSelected(active);
            }
        }
    }

    private View createViewByElement(LayoutInflater inflater, Element element, ViewGroup parent) {
        View result = null;
        switch (element.type) {
            case StateButton: {
                ImageView btn = (ImageView) inflater.inflate(R.layout.layout_operationbar_btn, parent, false);
                // An image id of 0 or less leaves whatever image the inflated layout gives.
                if (element.imageID > 0) {
                    btn.setImageResource(element.imageID);
                }
                btn.setOnClickListener(this);
                btn.setTag(element);
                result = btn;
            }
            break;
        }
        if (result != null) {
            return result;
        }
        // Reached only for a type without a case, which every current Element avoids.
        throw new RuntimeException();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no click listener on the panel, touches are not consumed, so they can reach the
        // parent or views behind it.
        if (hasOnClickListeners()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    private void buildElements() {
        LinearLayout bottomBar = findViewById(R.id.bottom_bar);
        // Detaching all buttons first lets cached views be added again without already having a
        // parent.
        bottomBar.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Element element : mElements) {
            View view;
            if (mElementViews.containsKey(element)) {
                view = mElementViews.get(element);
            } else {
                view = createViewByElement(inflater, element, bottomBar);
                mElementViews.put(element, view);
            }
            if (view != null) {
                // The cast holds because each view was inflated against bottomBar, a LinearLayout,
                // and keeps those params.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.gravity = Gravity.CENTER;
                lp.weight = 1;
                bottomBar.addView(view, lp);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Element) {

            // Disabled buttons are ignored even if a click reaches here.
            if (!v.isEnabled()) {
                return;
            }

            Element element = (Element) v.getTag();
            // Toggles first and then reports the new value; tapping an unselected Mute, for
            // example, sends active true.
            v.setSelected(!v.isSelected());
            mListener.onButtonStateChange(element, v.isSelected());
        }
    }

    private void setElements(Element... list) {
        mElements.clear();
        Collections.addAll(mElements, list);
        buildElements();
    }

    public int getBottomBarHeight() {
        return getContext().getResources().getDimensionPixelOffset(R.dimen.control_bottom_bar_height);
    }

    public void setTitle(String title) {
        TextView tv = findViewById(R.id.top_bar_title);
        tv.setText(title);
    }

    public void setMidText(String text) {
        TextView tv = findViewById(R.id.top_bar_mid_text);
        tv.setText(text);
    }

    private static class DefaultListener implements Listener {

        @Override
        public void onButtonStateChange(Element element, boolean active) {

        }

        @Override
        public void onBack() {

        }

        @Override
        public void onSettings() {

        }
    }
}
