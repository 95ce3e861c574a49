/*
 * Declares the player contract covering lifecycle, playback, definition, audio, light, alarm,
 * snapshot, talk and recording. It also declares the state enums and a Listener for play state and
 * play time. In BaseLCPlayer, 0 means success and -1 a refused call.
 */
package com.monitor.player.lib.lc;

import android.view.ViewGroup;

public interface LCPlayer {

    enum PlayState {
        Starting,
        Resumed,
        Paused,
        Stopped,
        Error,
    }

    enum AudioTalkState {
        TalkClose,
        TalkOpening,
        TalkOpened,
    }

    enum RecordState {
        Started,
        Stopped,
    }

    /**
     * Subclasses pass this code to the SDK stream calls: Main is 0 and Assist is 1.
     */
    enum Definition {
        Main(0),
        Assist(1);

        Definition(int code) { this.code = code; }
        int code;
        public int getCode() { return code; }
    }

    /**
     * onPlayTime receives the time value from the SDK time callback unchanged.
     */
    interface Listener {
        void onPlayStateChanged(PlayState state);

        void onPlayTime(long time);
    }

    void create(ViewGroup container);
    void destroy();
    int play(String uuid);
    void pause();
    void resume();
    int seek();
    int stop();
    PlayState getPlayState();

    int setDefinition(Definition definition);
    Definition getDefinition();

    boolean isMute();
    int mute();
    int unmute();

    boolean isLightOn();
    int setLightOn();
    int setLightOff();

    boolean isAlarmOn();
    int setAlarmOn();
    int setAlarmOff();

    int capture(String filePath);

    int startTalk();
    int stopTalk();
    AudioTalkState getTalkState();

    int startRecord(String filePath);
    int stopRecord();
    RecordState getRecordState();
    String getRecordingPath();

    void setListener(Listener l);
}
