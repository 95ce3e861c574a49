/*
 * Hosts a grid of video cells with a control panel laid over it, binding each cell slot to a
 * source (a live channel or a recorded clip) and to a player created for that source. setSources
 * and updateSources assign sources by cell index, create an online or record player and attach it
 * to the matching cell view. setCurrentSource and cell taps choose the selected index that panel
 * buttons and the capture, talk, record, light and alarm calls act on. Player callbacks are posted
 * to the UI thread, where they update loading indicators and, for the selected cell, the panel
 * state and time text. init must run before any other call, because it creates the cells, panel
 * and grid.
 */
package com.monitor.player.lib.controller;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.monitor.player.lib.lc.LCPlayer;
import com.monitor.player.lib.lc.OnlineLCPlayer;
import com.monitor.player.lib.lc.RecordLCPlayer;
import com.monitor.player.lib.viewmodel.ChannelListViewModel;
import com.monitor.player.lib.viewmodel.MonitorViewModelStore;
import com.monitor.player.lib.viewmodel.RecordViewModel;
import com.monitor.player.lib.viewmodel.ViewModelOwner;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import uni.dcloud.io.uniplugin_lecheng.R;
import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;
import uni.dcloud.io.uniplugin_lecheng.business.entity.RecordInfo;

/**
 * Implements the panel listener so that button presses come back here and are applied to the
 * selected cell's player.
 */
public class PlayControllerView extends FrameLayout implements PlayControlPanel.Listener {
    private static final String TAG = "PlayController";

    private static final int SECOND_IN_MIN = 60;
    private static final int SECOND_IN_HOUR = 3600;

    /**
     * Created in setup; updateSelf reads its bottom bar height, so it has to exist before
     * updateSelf runs.
     */
    private PlayControlPanel mControlPanel;
    private HiveView mHiveView;
    /**
     * One slot per grid cell, sized HiveView.CELL_COUNT, so an index from the grid addresses the
     * same slot here.
     */
    private PlayerCell[] mPlayCells;

    /**
     * Changed only by onOrientationChanged; true means landscape.
     */
    private boolean mFullscreen;

    /**
     * Never null: setListener falls back to a no-op listener.
     */
    private Listener mListener = new DefaultListener();

    public PlayControllerView(Context context) {
        super(context);
    }

    public PlayControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String formatTime(long seconds) {
        int hour = (int) (seconds / SECOND_IN_HOUR);
        int min = (int) ((seconds - hour * SECOND_IN_HOUR) / SECOND_IN_MIN);
        int sec = (int) (seconds % SECOND_IN_MIN);
        // Hours, minutes and seconds are always two digits, e.g. 3725 s gives "01:02:05" and
        // 12 h gives "12:00:00".
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * A negative position or duration gives null, which updateRecordTime turns into empty text;
     * e.g. current 30 and duration 60 give "00:00:30/00:01:00".
     */
    private String formatRecordTime(long current, long duration) {
        if (current< 0 || duration< 0 ) return null;
        return String.format(Locale.getDefault(), "%s/%s", formatTime(current), formatTime(duration));
    }

    /**
     * Requires the context to be an AppCompatActivity and the view to already have layout params,
     * because updateSelf casts the context and edits the existing params.
     */
    private void setup() {
        mPlayCells = new PlayerCell[HiveView.CELL_COUNT];
        for (int i = 0; i < mPlayCells.length; i++) {
            mPlayCells[i] = new PlayerCell();
        }

        // The panel is inflated against this view but added after the grid below, so FrameLayout
        // draws it on top of the cells.
        mControlPanel = PlayControlPanel.create(LayoutInflater.from(getContext()), this);
        mControlPanel.setListener(this);

        mHiveView = HiveView.create(LayoutInflater.from(getContext()), this);
        addView(mHiveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP));
        addView(mControlPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        updateSelf();
    }

    /**
     * Must be called once before play, setSources or any method that reads mHiveView or
     * mPlayCells, since those fields are still null until then.
     */
    public void init() {
        setup();
    }

    public void play() {
        updatePlayState();
    }

    /**
     * In split mode every cell is visible, so all of them pause; in single mode only the selected
     * cell does, and the hidden ones keep their state.
     */
    public void pause() {
        if (mHiveView.isSwitchingCell()) {
            for (int i = 0; i < mPlayCells.length; i++) {
                mPlayCells[i].pause();
            }
        } else {
            int index = mHiveView.getCurCellIndex();
            mPlayCells[index].pause();
        }
    }

    /**
     * The grid is selected first so that the panel mode, the title and the play state are read
     * from the new index; the listener hears of the change last.
     */
    public void setCurrentSource(int index) {
        mHiveView.selectCell(index);
        updatePanelControlMode();
        updateTitle();
        updatePlayState();
        mListener.onCurrentSourceChanged(mPlayCells[index].source, index);
    }

    /**
     * Same split-mode rule as pause. PlayerCell.play ignores cells already starting or resumed, so
     * repeated calls do not restart streams.
     */
    private void updatePlayState() {
        if (mHiveView.isSwitchingCell()) {
            for (int i = 0; i < mPlayCells.length; i++) {
                mPlayCells[i].play();
            }
        } else {
            int index = mHiveView.getCurCellIndex();
            mPlayCells[index].play();
        }
    }

    /**
     * Only the first min(CELL_COUNT, sources.length) slots are touched, and any later slots keep
     * what they hold. A null entry empties its slot, and an equal source is skipped so its player
     * keeps running. Any other source replaces the slot's player and view binding.
     */
    public void setSources(Source... sources) {
        for (int i = 0; i < Math.min(mPlayCells.length, sources.length); i++) {
            if (sources[i] == null) {
                mPlayCells[i].clear();
                continue;
            }

            if (Objects.equals(mPlayCells[i].source, sources[i])) {
                continue;
            }

            mPlayCells[i].clear();
            mPlayCells[i].source = sources[i];
            // A non-empty record ID makes a record player; otherwise an online player is created.
            mPlayCells[i].player = sources[i].isRecord() ? new RecordLCPlayer() : new OnlineLCPlayer();
            // The listener captures this index and source, so its callbacks stay tied to this
            // slot.
            mPlayCells[i].player.setListener(new CellPlayerListener(i, mPlayCells[i].source));
            mPlayCells[i].cellView = mHiveView.getCellView(i);
            mPlayCells[i].cellView.attachPlayer(mPlayCells[i].player);
        }

        updatePlayState();
    }

    /**
     * An empty cell turns the function buttons off and is shown in Online mode, like a live cell.
     */
    private void updatePanelControlMode() {
        int index = mHiveView.getCurCellIndex();
        mControlPanel.setFunctionElementViewEnable(!mPlayCells[index].isEmpty());
        mControlPanel.setMode(mPlayCells[index].isEmpty() || !mPlayCells[index].isRecord() ? PlayControlPanel.ControlMode.Online : PlayControlPanel.ControlMode.Record);

        mControlPanel.setElementState(PlayControlPanel.Element.Fullscreen, mFullscreen);
        updateTitle();
    }

    public void onOrientationChanged(int orientation) {
        mFullscreen = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        updateSelf();
    }

    /**
     * Recomputes the height, the panel visibility and the grid listener; it runs from setup and
     * again on each orientation change.
     */
    private void updateSelf() {
        DisplayMetrics metrics = new DisplayMetrics();
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Outside fullscreen the height is a 16:9 video area for the screen width plus the panel's
        // bottom bar; e.g. a width of 1080 gives 1080*9/16 = 607 (integer division) plus the bar
        // height.
        params.height = (mFullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : metrics.widthPixels * 9 / 16 + mControlPanel.getBottomBarHeight());
        setLayoutParams(params);

        mControlPanel.setVisibility(mFullscreen ? View.VISIBLE : View.GONE);

        mHiveView.setListener(new HiveView.Listener() {
            @Override
            public void onCellClick(int index) {
                // Worked out before selectCell, which would otherwise make index the current cell
                // and hide the change.
                boolean changed = (mHiveView.getCurCellIndex() != index);

                // In split mode a tap selects the cell and hides the panel; in single mode a tap
                // shows or hides the panel.
                if (mHiveView.isSwitchingCell()) {
                    mHiveView.selectCell(index);
                    mControlPanel.setVisibility(View.GONE);
                } else {
                    mControlPanel.setVisibility(mControlPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }

                if (changed) {
                    setCurrentSource(index);
                }
            }

            @Override
            public void onCellDoubleClick(int index) {
                // A double tap toggles between split and single view, but a record cell never
                // enters split view.
                if (mHiveView.isSwitchingCell()) {
                    mHiveView.hideCellSwitch();
                } else {
                    if (mPlayCells[index].isRecord()) return;
                    mHiveView.showCellSwitch();
                }
                mControlPanel.setVisibility(View.GONE);
            }

            @Override
            public void onCellAdd(int index) {
                // Reads the channel list from a shared ViewModel; with a null or empty list no
                // dialog is shown.
                ChannelListViewModel viewModel = new ViewModelProvider(ViewModelOwner.getInstance(), new ViewModelProvider.NewInstanceFactory()).get(ChannelListViewModel.class);
                List<ChannelInfo> channelInfos = viewModel.getChannelList().getValue();
                if (channelInfos == null || channelInfos.isEmpty()) return;

                int count = channelInfos.size();
                // Dialog items follow the list order, so the tapped position maps straight to
                // channelInfos.
                String[] items = new String[count];
                for (int i = 0; i < count; i++) {
                    ChannelInfo channelInfo = channelInfos.get(i);
                    items[i] = channelInfo.getName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.select_channel)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Guards against positions outside the list.
                                if (which < 0 || which >= channelInfos.size()) {
                                    return;
                                }

                                updateSources(index, channelInfos.get(which));
                            }
                        }).show();
            }
        });
    }

    /**
     * Builds a full source array in which the chosen channel plays live in cellIndex. Any other
     * cell already showing that channel is emptied, so the channel fills one cell only. The rest
     * are passed through unchanged and skipped by setSources as equal.
     */
    private void updateSources(int cellIndex, ChannelInfo channelInfo) {
        Source[] sources = new Source[HiveView.CELL_COUNT];
        for (int i = 0; i < HiveView.CELL_COUNT; i++) {
            if (i == cellIndex) {
                // A null record ID makes this a live source.
                sources[i] = new Source(channelInfo.getUuid(), null);
            } else {
                sources[i] = mPlayCells[i].source;
                if (sources[i] != null && channelInfo.getUuid().equals(sources[i].channelID)) {
                    sources[i] = null;
                }
            }
        }
        setSources(sources);
    }

    /**
     * Returns true only when the press was used to ask the listener to leave fullscreen; otherwise
     * the caller handles back itself.
     */
    public boolean onBackPress() {
        if (mFullscreen) {
            mListener.onRequestFullScreen(false);
            return true;
        }

        return false;
    }

    /**
     * Only the Resumed state counts, so a cell that is still Starting reports false.
     */
    public boolean isPlaying() {
        int index = mHiveView.getCurCellIndex();
        return mPlayCells[index].isPlaying();
    }

    /**
     * The grid may return null for an index, so the loading indicator is skipped in that case.
     */
    private void showLoading(int index) {
        CellView cellView = mHiveView.getCellView(index);
        if (cellView != null) {
            cellView.showLoading();
        }
    }

    private void hideLoading(int index) {
        CellView cellView = mHiveView.getCellView(index);
        if (cellView != null) {
            cellView.hideLoading();
        }
    }

    public String getTitle() {
        int curIndex = mHiveView.getCurCellIndex();
        return mPlayCells[curIndex].getTitle();
    }

    /**
     * In split mode several cells are visible at once, so no single title is shown.
     */
    private void updateTitle() {
        if (mHiveView.isSwitchingCell()) {
            mControlPanel.setTitle("");
        } else {
            int curIndex = mHiveView.getCurCellIndex();
            mControlPanel.setTitle(mPlayCells[curIndex].getTitle());
        }
    }

    @Override
    public void onButtonStateChange(PlayControlPanel.Element type, boolean newState) {
        int index = mHiveView.getCurCellIndex();
        LCPlayer player = mPlayCells[index].player;

        switch (type) {
            case Play:
                LCPlayer.PlayState playState = player.getPlayState();
                if (newState) {
                    // Paused resumes in place. Stopped goes through PlayerCell.play, which
                    // rebuilds the record or channel key.
                    if (playState == LCPlayer.PlayState.Paused) {
                        player.resume();
                    } else if (playState == LCPlayer.PlayState.Stopped) {
                        mPlayCells[index].play();
                    }
                } else {
                    if (playState == LCPlayer.PlayState.Starting || playState == LCPlayer.PlayState.Resumed) {
                        player.pause();
                    }
                }

                break;
            case Mute:
                boolean playMute = player.isMute();
                // Toggles only when newState equals the current mute flag; e.g. a muted player
                // with newState true is unmuted, while newState false leaves it muted.
                if (newState != playMute) {
                    return;
                }
                if (playMute) {
                    player.unmute();
                } else {
                    player.mute();
                }
                break;
            case Definition:
                LCPlayer.Definition curDefinition = player.getDefinition();
                // true selects the Main definition and false selects Assist; the state callback
                // sets this element to true for any definition other than Assist.
                if (newState) {
                    if (curDefinition != LCPlayer.Definition.Main) {
                        player.setDefinition(LCPlayer.Definition.Main);
                    }
                } else {
                    if (curDefinition != LCPlayer.Definition.Assist) {
                        player.setDefinition(LCPlayer.Definition.Assist);
                    }
                }

                break;
            case Split:
                if (newState) {
                    mHiveView.showCellSwitch();
                    mControlPanel.setVisibility(GONE);
                } else {
                    mHiveView.hideCellSwitch();
                }
                break;
            case Fullscreen:
                // Does not change mFullscreen; that follows only when onOrientationChanged is
                // called.
                mListener.onRequestFullScreen(newState);
                break;
        }
    }

    @Override
    public void onBack() {
        // Leaves fullscreen first, and finishes the hosting activity only from the normal layout.
        if (mFullscreen) {
            mListener.onRequestFullScreen(false);
        } else {
            Activity activity = (Activity) getContext();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onSettings() {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            // Window animations are set to none before finishing, so the activity closes without a
            // transition.
            activity.getWindow().setWindowAnimations(0);
            activity.finish();
        }
    }

    public void setListener(Listener listener) {
        // A null listener is replaced by a no-op one, so callers never need null checks.
        mListener = listener != null ? listener : new DefaultListener();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 截图区域 - 开始
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void capture(String savePath) {
        // Captures from the selected cell only; that cell must have a player.
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.capture(savePath);
    }
    public void hideCaptureView() {
        mHiveView.hideCaptureView();
    }

    public Animator getCaptureAnimator(Bitmap bitmap) {
        return mHiveView.getCaptureAnimator(bitmap);
    }

    /**
     * If decoding throws, bitmap stays null and null is passed on to the grid.
     */
    public Animator getCaptureAnimator(String imagePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(imagePath);
        } catch (Throwable throwable) {
        }
        return getCaptureAnimator(bitmap);
    }

    public void setCaptureClickListener(OnClickListener listener) {
        mHiveView.setCaptureClickListener(listener);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 截图区域 - 结束
    ///////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 对讲区域 - 开始
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void startTalk() {
        // Talk starts and stops on the selected cell's player, which must not be empty.
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.startTalk();
    }

    public void stopTalk() {
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.stopTalk();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 对讲区域 - 结束
    ///////////////////////////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 录像区域 - 开始
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isRecording() {
        // True only when the selected cell's player reports RecordState.Started.
        int index = mHiveView.getCurCellIndex();
        return mPlayCells[index].player.getRecordState() == LCPlayer.RecordState.Started;
    }

    /**
     * Records the selected cell; switching cells afterwards makes stopRecord and getRecordingPath
     * act on the new cell.
     */
    public void startRecord(String savePath) {
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.startRecord(savePath);
    }

    public void stopRecord() {
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.stopRecord();
    }

    public String getRecordingPath() {
        int index = mHiveView.getCurCellIndex();
        return mPlayCells[index].player.getRecordingPath();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 录像区域 - 结束
    ///////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 射灯区域 - 开始
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void lightOn() {
        // Light and alarm commands go to the selected cell's player, which must exist.
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.setLightOn();
    }

    public void lightOff() {
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.setLightOff();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 射灯区域 - 结束
    ///////////////////////////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 告警区域 - 开始
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void alarmOn() {
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.setAlarmOn();
    }

    public void alarmOff() {
        int index = mHiveView.getCurCellIndex();
        mPlayCells[index].player.setAlarmOff();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 告警区域 - 结束
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void destroy() {
        // Clears every slot, stopping and detaching its player; setSources can refill the slots
        // afterwards.
        for (PlayerCell cell : mPlayCells) {
            if (cell != null) {
                cell.clear();
            }
        }
    }

    /**
     * Holds one grid slot's source, player and attached view. A slot is usable only when all three
     * are set, and clear resets them together.
     */
    private static class PlayerCell {
        Source source;
        LCPlayer player;
        CellView cellView;

        public void play() {
            if (player == null || source == null || cellView == null) {
                return;
            }

            // Records are played by record ID, live streams by channel ID
            String key = source.getRecordID();
            if (TextUtils.isEmpty(key)) {
                key = source.getChannelID();
            }

            // Skipped while starting or resumed, so repeated play requests do not restart the
            // stream.
            if (player.getPlayState() == LCPlayer.PlayState.Resumed
                    || player.getPlayState() == LCPlayer.PlayState.Starting) {
                return;
            }

            player.play(key);
        }

        public void pause() {
            if (player == null || source == null || cellView == null) {
                return;
            }

            // Only a resumed player is paused; a player that is still starting is left alone.
            if (player.getPlayState() == LCPlayer.PlayState.Resumed) {
                player.pause();
            }
        }

        public void stop() {
            if (player == null || source == null || cellView == null) {
                return;
            }

            // Stops both starting and resumed players, so clear also ends streams that have not
            // begun yet.
            if (player.getPlayState() == LCPlayer.PlayState.Resumed
                    || player.getPlayState() == LCPlayer.PlayState.Starting) {
                player.stop();
            }
        }

        /**
         * Stops the player, then detaches the view before dropping references.
         */
        public void clear() {
            stop();
            // The view is detached while the player reference still exists, and only then are the
            // references dropped.
            if (cellView != null) {
                cellView.detachPlayer();
                cellView = null;
            }

            player = null;
            source = null;
        }

        boolean isRecord() {
            return source != null && source.isRecord();
        }

        String getTitle() {
            if (source == null) {
                return "";
            }
            // Looks the channel up in the Business singleton by channel ID; a missing source or
            // channel gives an empty title.
            ChannelInfo channel = Business.getInstance().getChannel(source.getChannelID());
            return channel != null ? channel.getName() : "";
        }

        public boolean isEmpty()
        {
            return source == null || player == null;
        }

        public boolean isPlaying()
        {
            return player != null && player.getPlayState() == LCPlayer.PlayState.Resumed;
        }
    }

    /**
     * Receives callbacks for one slot, keeping the index and source given at creation plus a
     * lazily found record entry.
     */
    private class CellPlayerListener implements LCPlayer.Listener {
        private int index;
        private PlayControllerView.Source source;
        private RecordInfo recordInfo;

        CellPlayerListener(int index, Source source) {
            this.index = index;
            this.source = source;
        }

        @Override
        public void onPlayStateChanged(final LCPlayer.PlayState state) {
            // Callbacks are posted with View.post, so they run on the UI thread before touching
            // views.
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onPlayStateChanged state:" + state);

                    if (state == LCPlayer.PlayState.Starting) {
                        showLoading(index);
                    } else if (state == LCPlayer.PlayState.Error) {
                        hideLoading(index);
                    } else {
                        hideLoading(index);
                    }

                    // Only the selected cell drives the panel; other cells only toggle their own
                    // loading indicator.
                    // A cell emptied since the change has no player to read.
                    if (index == mHiveView.getCurCellIndex() && mPlayCells[index].player != null) {
                        mControlPanel.setFunctionElementViewEnable(state != LCPlayer.PlayState.Error);
                        mControlPanel.setElementState(PlayControlPanel.Element.Play, state == LCPlayer.PlayState.Resumed);

                        LCPlayer.Definition definition = mPlayCells[index].player.getDefinition();
                        mControlPanel.setElementState(PlayControlPanel.Element.Definition, definition != LCPlayer.Definition.Assist);

                        mListener.onCurrentPlayStateChanged();

                        // Passing 0 resets the text: a live source gives empty text, and a record
                        // with a start time of at least 1000 ms gives a negative position and so
                        // also empty text.
                        updateRecordTime(0);
                    }
                }
            });
        }

        @Override
        public void onPlayTime(long time) {
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onPlayTime time:" + time);

                    // A listener built with a null source never updates the time text.
                    if (source == null) return;
                    updateRecordTime(time);
                }
            });
        }

        private void updateRecordTime(long time) {
            if (source == null) return;

            String timeStr = null;
            if (source.isRecord()) {
                // The record entry is looked up once and cached; a failed lookup stays null and is
                // tried again on the next update.
                if (recordInfo == null) {
                    MonitorViewModelStore viewModelStore = MonitorViewModelStore.getInstance();
                    RecordViewModel viewModel = new ViewModelProvider(viewModelStore, new ViewModelProvider.NewInstanceFactory()).get(RecordViewModel.class);
                    recordInfo = viewModel.findRecordInfoByID(source.getRecordID());
                }
                if (recordInfo != null) {
                    long duration = (recordInfo.getEndTime() - recordInfo.getStartTime()) / 1000;
                    // Record start and end times are in milliseconds while the reported play time
                    // is compared against startTime / 1000, so time is taken as seconds on the
                    // same clock; e.g. start 1000000 ms, end 1060000 ms, time 1030 gives
                    // "00:00:30/00:01:00".
                    timeStr = formatRecordTime(time - recordInfo.getStartTime() / 1000, duration);
                }
            }

            if (timeStr == null) {
                timeStr = "";
            }
            mControlPanel.setMidText(timeStr);
        }
    }

    /**
     * Identifies what a cell plays: a channel, plus a record ID for a recorded clip.
     */
    public static class Source {
        String channelID;
        String recordID;

        public Source(String channelID, String recordID) {
            this.channelID = channelID;
            this.recordID = recordID;
        }

        public String getChannelID() {
            return channelID;
        }

        public String getRecordID() {
            return recordID;
        }

        public boolean isRecord() {
            return !TextUtils.isEmpty(recordID);
        }

        @Override
        public int hashCode() {
            // Built from both fields, so sources that are equal by equals always hash alike.
            return (channelID + (recordID != null ? recordID : "")).hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Source) {
                Source s = (Source) other;
                // TextUtils.equals treats two nulls as equal, so two live sources on the same
                // channel match.
                return TextUtils.equals(channelID, s.channelID) && TextUtils.equals(recordID, s.recordID);
            }
            return false;
        }
    }

    /**
     * A no-op listener used whenever no listener has been set.
     */
    private static class DefaultListener implements Listener {
        @Override
        public void onRequestFullScreen(boolean fullScreen) {
        }

        @Override
        public void onCurrentPlayStateChanged() {
        }

        @Override
        public void onCurrentSourceChanged(Source source, int queueIndex) {
        }
    }

    /**
     * Receives fullscreen requests, play-state changes of the selected cell, and changes of the
     * selected cell together with its source and index.
     */
    public interface Listener {
        void onRequestFullScreen(boolean fullScreen);

        void onCurrentPlayStateChanged();

        void onCurrentSourceChanged(Source source, int queueIndex);
    }
}
