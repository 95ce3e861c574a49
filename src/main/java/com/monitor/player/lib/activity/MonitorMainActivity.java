/*
 * Plays one camera channel, live or as a stored recording, through a PlayControllerView and lets
 * the user capture a still, talk, record video and browse that channel's recordings by day.
 * onCreate reads the channel ID from the intent, wires the controller with this activity as its
 * listener and starts the live source. When the controller reports a new source through
 * onCurrentSourceChanged, the action bar, the record list and the exit button are rebuilt around
 * the shared mCurrentSource. The record list comes from a RecordViewModel held in
 * MonitorViewModelStore, and the LiveData it returns drives the loading, empty and list views. A
 * Timer restarted on every user interaction pauses playback after ten idle minutes, and a sensor
 * listener turns the screen as the device rotates.
 */
package com.monitor.player.lib.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.monitor.player.lib.controller.PlayControllerView;
import com.monitor.player.lib.utils.PlayUtils;
import com.monitor.player.lib.viewmodel.MonitorViewModelStore;
import com.monitor.player.lib.viewmodel.RecordViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import uni.dcloud.io.uniplugin_lecheng.R;
import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;
import uni.dcloud.io.uniplugin_lecheng.business.entity.RecordInfo;
import uni.dcloud.io.uniplugin_lecheng.business.util.ImageHelper;
import uni.dcloud.io.uniplugin_lecheng.business.util.TimeHelper;

/**
 * Serves as both the controller's listener and the click handler for the action bar buttons that
 * initActionBar inflates, which onClick tells apart by view ID.
 */
public class MonitorMainActivity extends AppCompatActivity implements PlayControllerView.Listener, View.OnClickListener {
    private static final String TAG = "MonitorMainActivity";
    /**
     * Extra key written by play and read back in onCreate, which finishes the activity when the
     * value is null or empty.
     */
    private static final String ARGUMENT_CHANNEL_UUID = "channel_uuid";

    /**
     * Table order is the left-to-right button order; a true onlineOnly flag, set only for talk,
     * makes initActionBar skip that button while a recording plays.
     */
    private static final ActionButton[] actionBar = new ActionButton[]{
            new ActionButton(R.id.actionbar_capture, R.drawable.selector_capture_drawable, R.string.actionbar_capture, false),
            new ActionButton(R.id.actionbar_talk, R.drawable.selector_talk_drawable, R.string.actionbar_talk, true),
            new ActionButton(R.id.actionbar_record, R.drawable.selector_record_drawable, R.string.actionbar_record, false),
    };

    /**
     * While false, the light and sound alarm branches of onClick only show a not-implemented toast
     * and never reach the controller.
     */
    private static final Boolean SUPPORT_LIGHT_AND_SOUND_ALARM = false;
    /**
     * 10 * 60 * 1000 = 600,000 ms, the ten minutes without interaction after which the timer
     * pauses playback.
     */
    private static final int PLAY_IDLE_TIMEOUT = 10 * 60 * 1000;

    private OrientationEventListener mOrientationEventListener;
    private PlayControllerView mPlayerController;
    /**
     * Day whose recordings are listed; null until initRecords defaults it to the current time or
     * the date picker sets it.
     */
    private Date mRecordListDate;
    /**
     * Assigned only in onCurrentSourceChanged; its isRecord() decides which buttons show, whether
     * the exit button shows and how capture files are named.
     */
    private PlayControllerView.Source mCurrentSource;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Live channel the activity was started for, used by the exit button to leave a recording and
     * return to live view.
     */
    private String mChannelID;
    /**
     * Replaced on every restart of the idle countdown and set to null once cancelled.
     */
    private Timer mPlayTimeoutTimer;
    /**
     * LiveData currently bound to the list, kept so its observers can be removed before another
     * one is bound.
     */
    private MutableLiveData<RecordViewModel.LoadInfo> mRecordResult;

    /**
     * Entry point for callers; passes the channel ID as an extra because onCreate will not open a
     * player without one.
     */
    public static void play(Context context, String channelID) {
        Intent intent = new Intent(context, MonitorMainActivity.class);
        intent.putExtra(ARGUMENT_CHANNEL_UUID, channelID);
        context.startActivity(intent);
    }

    /**
     * The orientation listener is enabled only between onStart and onStop, so the sensor is not
     * read while the activity is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mOrientationEventListener.enable();
    }

    @Override
    protected void onStop() {
        mOrientationEventListener.disable();
        super.onStop();
    }

    /**
     * Capture, talk and record all need an active play and toast otherwise; talk and the alarms
     * use the view's selected state as their on/off flag.
     */
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (viewID == R.id.actionbar_capture) {
            if (!mPlayerController.isPlaying()) {
                Toast.makeText(this, R.string.toast_no_in_play_status, Toast.LENGTH_SHORT).show();
                return;
            }
            capture();
        } else if (viewID == R.id.actionbar_talk) {
            if (!mPlayerController.isPlaying()) {
                Toast.makeText(this, R.string.toast_no_in_play_status, Toast.LENGTH_SHORT).show();
                return;
            }
            // The selected state is flipped only after the call, so the first tap starts talk and
            // the next stops it.
            if (!v.isSelected()) {
                mPlayerController.startTalk();
                Toast.makeText(this, R.string.talk_started, Toast.LENGTH_SHORT).show();
            } else {
                mPlayerController.stopTalk();
                Toast.makeText(this, R.string.talk_stopped, Toast.LENGTH_SHORT).show();
            }
            v.setSelected(!v.isSelected());
        } else if (viewID == R.id.actionbar_record) {
            if (!mPlayerController.isPlaying()) {
                Toast.makeText(this, R.string.toast_no_in_play_status, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!v.isSelected()) {
                startRecord();
            } else {
                stopRecord();
            }
            // startRecord can return early, so the button follows the controller's state.
            v.setSelected(mPlayerController.isRecording());
        } else if (viewID == R.id.actionbar_lightalarm) {
            if (!SUPPORT_LIGHT_AND_SOUND_ALARM) {
                Toast.makeText(this, R.string.toast_no_implement, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!v.isSelected()) {
                mPlayerController.lightOn();
            } else {
                mPlayerController.lightOff();
            }
            v.setSelected(!v.isSelected());
        } else if (viewID == R.id.actionbar_soundalarm) {
            if (!SUPPORT_LIGHT_AND_SOUND_ALARM) {
                Toast.makeText(this, R.string.toast_no_implement, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!v.isSelected()) {
                mPlayerController.alarmOn();
            } else {
                mPlayerController.alarmOff();
            }
            v.setSelected(!v.isSelected());
        }
    }

    /**
     * Must run after setContentView because every view lookup needs the inflated layout; it
     * creates the orientation listener that onStart enables and sets up the portrait layout.
     */
    private void init() {
        mPlayerController = findViewById(R.id.lcplayer_controller);
        mPlayerController.init();
        mPlayerController.setListener(this);
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private int curOrientation;

            @Override
            public void onOrientationChanged(int orientation) {
                // Starting from the current value means a reading outside every band leaves the
                // screen as it is; an unknown reading of -1 is below 10 and so counts as upright.
                int newConfig = curOrientation;
                // Only readings within 10 degrees of a cardinal direction switch the screen;
                // values in between keep curOrientation, so the screen does not flicker near a
                // boundary. For example, 95 gives reverse landscape and 130 keeps the last value.
                if (orientation >= 10 && orientation <= 350) {
                    if (orientation < 100 && orientation > 80) {
                        // The device is turned about 90 degrees clockwise.
                        newConfig = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else if (orientation < 190 && orientation > 170) {
                        // Upside down.
                        newConfig = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else if (orientation < 280 && orientation > 260) {
                        // Turned about 270 degrees.
                        newConfig = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                } else {
                    // Readings from 0 to 9 and from 351 to 359 count as upright.
                    newConfig = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                // setRequestedOrientation is called only on an actual change, not on every sensor
                // event.
                if (curOrientation != newConfig) {
                    setRequestedOrientation(newConfig);
                    curOrientation = newConfig;
                }
            }
        };
        // Returns to live view by giving the controller a source with the launched channel and a
        // null record ID; the button is only visible while a recording plays.
        findViewById(R.id.record_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mPlayerController.setSources(new PlayControllerView.Source(mChannelID, null));
	            mPlayerController.setCurrentSource(0);
            }
        });
        // The layout starts in portrait whatever the device's real position, so the window flags
        // and the controller both begin in the portrait state.
        updateScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The order matters: the layout must exist before init, and the controller must have its
     * listener before the first source is set so the resulting callbacks reach this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        Bundle bundle = getIntent().getExtras();
        String channelID = bundle.getString(ARGUMENT_CHANNEL_UUID);

        if (TextUtils.isEmpty(channelID)) {
            Toast.makeText(this, R.string.error_no_channel, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_monitor_main);
        init();

        // Stored for the exit button, which rebuilds the live source from it.
        mChannelID = channelID;
        mPlayerController.setSources(new PlayControllerView.Source(channelID, null));
        mPlayerController.setCurrentSource(0);

        mSwipeRefreshLayout = findViewById(R.id.demo_swiperefreshlayout);
        // The pull spinner is stopped at once because the record_loading view shows progress; the
        // same day reloads without autoplay.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);
                updateRecordDate(mRecordListDate, false);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer here stops its background task from pausing a controller that is
        // being destroyed.
        cancelPlayIdleTimeoutTimer();
        // The controller is null when onCreate finished early for a missing channel ID, since init
        // never ran.
        if (mPlayerController != null) {
            mPlayerController.destroy();
        }
    }

    /**
     * Shows the formatted day in the title, asks the view model for that day's records for the
     * current channel and binds a new adapter and observer to the result. The observer shows only
     * the loading view while loading, a message on error or empty result, and otherwise the list,
     * starting the first record once when autoPlayRecord is true.
     */
    private void updateRecordDate(final Date time, final boolean autoPlayRecord) {
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        final String date = dateFormat.format(time);
        ((TextView) findViewById(R.id.recordlist_title_date)).setText(date);

        // Built over MonitorViewModelStore's instance instead of the activity, so this method,
        // playLastRecordInDay and getCaptureAndRecordFilePrefixName all get the same
        // RecordViewModel.
        RecordViewModel viewModel = new ViewModelProvider(MonitorViewModelStore.getInstance(), new ViewModelProvider.NewInstanceFactory()).get(RecordViewModel.class);
        // Reads mCurrentSource, so it must be non-null; initRecords returns early when it is not
        // set.
        final MutableLiveData<RecordViewModel.LoadInfo> result = viewModel.getLoadResult(RecordViewModel.Type.REMOTE_LOCAL, mCurrentSource.getChannelID(), time);
        final RecyclerView recordsView = findViewById(R.id.recordlist);
        final TextView emptyView = findViewById(R.id.recordlist_empty);
        // The observers of the previous binding go, so only the list on screen updates the views.
        if (mRecordResult != null) {
            mRecordResult.removeObservers(this);
        }
        mRecordResult = result;

        // The adapter registers its own observer on result in its constructor, so removeObservers
        // on the next call drops that one as well.
        final RecordAdapter adapter = new RecordAdapter(result);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recordsView.setLayoutManager(layoutManager);
        recordsView.setAdapter(adapter);
        recordsView.setItemViewCacheSize(10);

        result.observe(this, new Observer<RecordViewModel.LoadInfo>() {
            // Copied into the observer and cleared after use, so picking a date starts playback on
            // the first non-empty loaded result only and later updates of the same result do not
            // restart it.
            private boolean mAutoPlayRecord = autoPlayRecord;

            @Override
            public void onChanged(@Nullable RecordViewModel.LoadInfo info) {
                if (null == info) {
                    return;
                }
                if (info.state == RecordViewModel.LoadState.Loading) {
                    showRecordLoadingView();
                    recordsView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    hideRecordLoadingView();
                    // errCode is checked first, so records is only read when the load succeeded;
                    // the error text falls back to the stock string when errMsg is empty.
                    if (0 != info.errCode || info.records.isEmpty()) {
                        recordsView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        if (0 == info.errCode) {
                            emptyView.setText(R.string.record_list_load_empty);
                        } else {
                            emptyView.setText(TextUtils.isEmpty(info.errMsg) ? getText(R.string.record_list_load_failed) : info.errMsg);
                        }
                    } else {
                        recordsView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        if (mAutoPlayRecord) {
                            playLastRecordInDay();
                            mAutoPlayRecord = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the current value of the result for mRecordListDate and plays the entry at index 0 of
     * that list. When the controller then reports the source change, onCurrentSourceChanged
     * rebuilds the list with autoplay off.
     */
    private void playLastRecordInDay() {
        RecordViewModel viewModel = new ViewModelProvider(MonitorViewModelStore.getInstance(), new ViewModelProvider.NewInstanceFactory()).get(RecordViewModel.class);
        RecordViewModel.LoadInfo info = viewModel.getLoadResult(RecordViewModel.Type.REMOTE_LOCAL, mCurrentSource.getChannelID(), mRecordListDate).getValue();
        if (info != null && info.records != null && !info.records.isEmpty()) {
            mPlayerController.setSources(new PlayControllerView.Source(info.records.get(0).getChnlUuid(), info.records.get(0).getId()));
            mPlayerController.setCurrentSource(0);
        }
    }

    /**
     * Does nothing without a source; otherwise loads the chosen day, or today on first use, and
     * binds the date icon to a picker.
     */
    private void initRecords() {
        if (mCurrentSource == null) {
            return;
        }
        if (mRecordListDate == null) {
            mRecordListDate = Calendar.getInstance().getTime();
        }
        updateRecordDate(mRecordListDate, false);
        findViewById(R.id.recordlist_date_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the day currently listed, or today when none is set.
                Calendar c = Calendar.getInstance();
                if (mRecordListDate != null) {
                    c.setTime(mRecordListDate);
                }
                DatePickerDialog dialog = new DatePickerDialog(MonitorMainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The new Calendar keeps the current time of day, so picking the listed
                        // day again usually differs from mRecordListDate; for example a date
                        // stored at 10:00:00.000 and picked again at 10:05 compares unequal and
                        // reloads with autoplay.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        // DatePicker months are zero-based like Calendar.MONTH, so the value is
                        // passed on unchanged.
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        if (null == mRecordListDate || !mRecordListDate.equals(c.getTime())) {
                            mRecordListDate = c.getTime();
                            updateRecordDate(mRecordListDate, true);
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // Today is the latest day that can be picked.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
                // The window exists only after show, so the bottom gravity and the cleared dim
                // flag are applied afterwards to keep the player undimmed.
                Window window = dialog.getWindow();
                if (null != window) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    lp.flags = lp.flags & (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setAttributes(lp);
                }
            }
        });
    }

    /**
     * Timer.cancel discards the scheduled task and ends the timer's thread; nulling the field lets
     * the next restart create a fresh Timer.
     */
    private void cancelPlayIdleTimeoutTimer() {
        if (mPlayTimeoutTimer != null) {
            mPlayTimeoutTimer.cancel();
            mPlayTimeoutTimer = null;
        }
    }

    /**
     * Restarts the ten-minute countdown from zero; it is called on each user interaction and
     * whenever the play state changes to playing or recording.
     */
    private void updatePlayIdleTimeoutTimer() {
        cancelPlayIdleTimeoutTimer();
        mPlayTimeoutTimer = new Timer();
        mPlayTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so the pause is posted to
                // run on the controller view's UI thread.
                mPlayerController.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerController.pause();
                    }
                });
            }
        }, PLAY_IDLE_TIMEOUT);
    }

    private void showRecordLoadingView() {
        findViewById(R.id.record_loading).setVisibility(View.VISIBLE);
    }

    private void hideRecordLoadingView() {
        findViewById(R.id.record_loading).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the buttons for each new source by removing the old ones, so a recording loses the
     * talk button and live view gets it back.
     */
    private void initActionBar() {
        LinearLayout llContainer = findViewById(R.id.actionbar);
        llContainer.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        for (ActionButton button : actionBar) {
            // Needs a non-null mCurrentSource, which onCurrentSourceChanged guarantees before
            // calling.
            if (button.onlineOnly && mCurrentSource.isRecord()) {
                continue;
            }
            // Inflating with the parent but without attaching gives LinearLayout.LayoutParams,
            // which the cast below relies on.
            View view = layoutInflater.inflate(R.layout.layout_actionbar_btn, llContainer, false);
            ImageView icon = view.findViewById(R.id.icon);
            TextView text = view.findViewById(R.id.text);
            // A zero image or text ID leaves the layout's default in place.
            if (button.imgID > 0) {
                icon.setImageResource(button.imgID);
            }
            if (button.textID > 0) {
                text.setText(button.textID);
            }
            view.setOnClickListener(this);
            // The table ID replaces the inflated view's ID so onClick can tell the buttons apart.
            view.setId(button.id);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Equal weights split the bar evenly between the buttons shown, three for live view
            // and two for a recording.
            lp.weight = 1;
            llContainer.addView(view, lp);
        }
    }

    /**
     * Takes a Configuration orientation value and keeps the window flags and the controller's
     * layout in step.
     */
    private void updateScreenOrientation(int orientation) {
        updateFullScreen(orientation);
        mPlayerController.onOrientationChanged(orientation);
    }

    /**
     * Landscape hides the status and navigation bars in immersive mode; portrait removes those
     * flags; any other value changes nothing.
     */
    private void updateFullScreen(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Masking out the bits clears only the fullscreen and translucent navigation flags and
            // keeps the rest of the window flags.
            attrs.flags &= (~(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            View decorView = getWindow().getDecorView();
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23; either value replaces the
            // immersive flags set for landscape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

    }

    /**
     * Each touch or key event restarts the idle countdown, so playback pauses only after ten
     * minutes with no interaction at all.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        updatePlayIdleTimeoutTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new orientation to the same path init uses, so window flags and controller
        // layout follow the rotation.
        updateScreenOrientation(newConfig.orientation);
    }

    @Override
    public void onBackPressed() {
        // The controller gets the back press first; the activity handles it only when onBackPress
        // returns false.
        if (!mPlayerController.onBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Opens the gallery Uri from addImageToGallery in whatever app handles JPEG images.
     */
    private void showImage(Uri fileUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "image/jpeg");
        startActivity(intent);
    }

    private void showVideo(Uri fileUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "video/mp4");
        startActivity(intent);
    }

    /**
     * Inserts a MediaStore row whose DATA column points at the file and returns the new content
     * Uri, or null if the insert fails.
     */
    public static Uri addImageToGallery(String filePath, Context context) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Same as addImageToGallery, but as an MP4 video row in the video collection.
     */
    public static Uri addVideoToGallery(String filePath, Context context) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds the file name prefix from the channel name, adding a dash and the record ID while a
     * recording plays; for example channel Door and record 42 give Door-42. Returns null when the
     * channel or record cannot be found, and capture and startRecord then do nothing.
     */
    private String getCaptureAndRecordFilePrefixName() {
        ChannelInfo channelInfo = Business.getInstance().getChannel(mCurrentSource.getChannelID());
        if (null == channelInfo) {
            Log.e(TAG, "find channel by id" + mCurrentSource.getChannelID() + " failed");
            return null;
        }
        if (mCurrentSource.isRecord()) {
            RecordViewModel viewModel = new ViewModelProvider(MonitorViewModelStore.getInstance(), new ViewModelProvider.NewInstanceFactory()).get(RecordViewModel.class);
            RecordInfo recordInfo = viewModel.findRecordInfoByID(mCurrentSource.getRecordID());
            if (null == recordInfo) {
                Log.e(TAG, "find record by id" + mCurrentSource.getRecordID() + " failed");
                return null;
            }
            return channelInfo.getName() + '-' + recordInfo.getId();
        } else {
            return channelInfo.getName();
        }
    }

    /**
     * Saves a frame to a path built from the prefix, registers it in the gallery and plays the
     * thumbnail and flash animations together, then shows a toast with a button that opens the
     * image. Tapping the capture view also opens it and dismisses the toast, and dismissal hides
     * the capture view.
     */
    private void capture() {
        String fileNamePrefix = getCaptureAndRecordFilePrefixName();
        if (null == fileNamePrefix) {
            return;
        }
        final String imageFile = PlayUtils.buildCaptureImagePath(fileNamePrefix);
        mPlayerController.capture(imageFile);
        final Uri uri = addImageToGallery(imageFile, this);

        Animator captureAnimator = mPlayerController.getCaptureAnimator(imageFile);
        Animator twinkleAnimator = getScreenTwinkleAnimator();

        AnimatorSet animatorSet = new AnimatorSet();
        // The set's 600 ms is given to both child animators, replacing any duration they had.
        animatorSet.setDuration(600);
        animatorSet.playTogether(captureAnimator, twinkleAnimator);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The toast is built only when the animations end, so it appears after the flash.
                final SuperActivityToast superActivityToast = SuperActivityToast.create(MonitorMainActivity.this, new Style(), Style.TYPE_BUTTON);
                final SuperToast t = superActivityToast
                        .setButtonText(getString(R.string.snack_view))
                        .setOnButtonClickListener("capture_openb", null,
                                new SuperActivityToast.OnButtonClickListener() {
                                    @Override
                                    public void onClick(View view, Parcelable token) {
                                        showImage(uri);
                                    }
                                })
                        .setProgressBarColor(Color.WHITE)
                        .setText(getString(R.string.snack_capture_show))
                        .setDuration(2000)
                        .setColor(PaletteUtils.getTransparentColor("000000"))
                        .setOnDismissListener(new SuperToast.OnDismissListener() {
                            @Override
                            public void onDismiss(View view, Parcelable token) {
                                mPlayerController.hideCaptureView();
                            }
                        })
                        .setAnimations(1);
                t.show();
                mPlayerController.setCaptureClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImage(uri);
                        t.dismiss();
                    }
                });

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Ignores a second start; the path built here is later read back from the controller by
     * stopRecord.
     */
    private void startRecord() {
        if (mPlayerController.isRecording()) {
            return;
        }
        String fileNamePrefix = getCaptureAndRecordFilePrefixName();
        if (null == fileNamePrefix) {
            return;
        }
        String videoFile = PlayUtils.buildRecordVideoPath(fileNamePrefix);
        mPlayerController.startRecord(videoFile);
        Toast.makeText(MonitorMainActivity.this, R.string.toast_video_recording, Toast.LENGTH_LONG).show();
    }

    /**
     * Ignores a stop without a recording; the path is read while recording is still on, then the
     * file is registered in the gallery and shown as a thumbnail with the same animation and toast
     * as capture.
     */
    private void stopRecord() {
        if (!mPlayerController.isRecording()) {
            return;
        }
        final String videoFile = mPlayerController.getRecordingPath();
        mPlayerController.stopRecord();
        final Uri uri = addVideoToGallery(videoFile, this);

        // createVideoThumbnail returns null when it cannot read a frame from the file.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile, MediaStore.Images.Thumbnails.MINI_KIND);
        Animator captureAnimator = mPlayerController.getCaptureAnimator(bitmap);
        Animator twinkleAnimator = getScreenTwinkleAnimator();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600);
        animatorSet.playTogether(captureAnimator, twinkleAnimator);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                final SuperActivityToast superActivityToast = SuperActivityToast.create(MonitorMainActivity.this, new Style(), Style.TYPE_BUTTON);
                final SuperToast t = superActivityToast
                        .setButtonText(getString(R.string.snack_view))
                        .setOnButtonClickListener("capture_openb", null,
                                new SuperActivityToast.OnButtonClickListener() {
                                    @Override
                                    public void onClick(View view, Parcelable token) {
                                        showVideo(uri);
                                    }
                                })
                        .setProgressBarColor(Color.WHITE)
                        .setText(getString(R.string.snack_video_show))
                        .setDuration(2000)
                        .setColor(PaletteUtils.getTransparentColor("000000"))
                        .setOnDismissListener(new SuperToast.OnDismissListener() {
                            @Override
                            public void onDismiss(View view, Parcelable token) {
                                mPlayerController.hideCaptureView();
                            }
                        })
                        .setAnimations(1);
                t.show();
                mPlayerController.setCaptureClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVideo(uri);
                        t.dismiss();
                    }
                });

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();

    }

    /**
     * Animates the alpha of a white overlay from 0 up to 0xBB and back down, since REVERSE with
     * one repeat runs the range twice. Under the 600 ms set by capture and stopRecord it rises for
     * 600 ms and falls for 600 ms.
     */
    private Animator getScreenTwinkleAnimator() {
        final View twinkleView = findViewById(R.id.twinkleView);
        final ValueAnimator animator = ValueAnimator.ofInt(0xBB);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // The value goes into the top byte as alpha over white; at the peak 0xBB << 24 |
                // 0x00FFFFFF gives 0xBBFFFFFF, about 73 percent opaque.
                int color = 0x00FFFFFF | (value << 24);
                twinkleView.setBackgroundColor(color);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The overlay is shown only while the flash runs so it does not cover the player
                // the rest of the time.
                twinkleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                twinkleView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animator;
    }

    /**
     * Requests fixed landscape or portrait; a later rotation into another band can still be
     * changed by the orientation listener.
     */
    @Override
    public void onRequestFullScreen(boolean fullScreen) {
        setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCurrentPlayStateChanged() {
        // Only playing or recording restarts the countdown; other states leave any running timer
        // as it is.
        if (mPlayerController.isRecording() || mPlayerController.isPlaying()) {
            updatePlayIdleTimeoutTimer();
        }
    }

    /**
     * mCurrentSource is set first because the action bar, record and exit button methods all read
     * it; a null source hides the whole bottom area instead.
     */
    @Override
    public void onCurrentSourceChanged(PlayControllerView.Source source, int pos) {
        mCurrentSource = source;
        if (null == mCurrentSource) {
            findViewById(R.id.lcplayer_bottom_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lcplayer_bottom_container).setVisibility(View.VISIBLE);
            initActionBar();
            initRecords();
            updateRecordExitButton();
        }
    }

    /**
     * The exit button shows only while a recording plays and is hidden for live view or no source.
     */
    private void updateRecordExitButton() {
        TextView exitView = findViewById(R.id.record_exit);
        if (mCurrentSource != null && mCurrentSource.isRecord()) {
            exitView.setVisibility(View.VISIBLE);
        } else {
            exitView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds no copy of the records and reads the LiveData value on each bind and count; its
     * observer triggers a full refresh on each change.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecordHolder> {
        private MutableLiveData<RecordViewModel.LoadInfo> mLoadResult;

        RecordAdapter(MutableLiveData<RecordViewModel.LoadInfo> result) {
            mLoadResult = result;
            mLoadResult.observe(MonitorMainActivity.this, new Observer<RecordViewModel.LoadInfo>() {
                @Override
                public void onChanged(@Nullable RecordViewModel.LoadInfo info) {
                    RecordAdapter.this.notifyDataSetChanged();
                }
            });
        }


        @Override
        public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.record_list_item, parent, false);
            return new RecordHolder(view);
        }

        @Override
        public void onBindViewHolder(RecordHolder holder, int position) {
            RecordViewModel.LoadInfo info = mLoadResult.getValue();
            // Binds nothing while there is no value or an error, which getItemCount already turns
            // into an empty list.
            if (info == null || info.errCode != 0) {
                return;
            }
            holder.onBindRecord(info.records.get(position));
        }

        @Override
        public int getItemCount() {
            RecordViewModel.LoadInfo info = mLoadResult.getValue();
            // Counts zero unless the load finished without error, so records stay hidden while a
            // reload is in progress.
            if (info == null || info.errCode != 0 || info.state != RecordViewModel.LoadState.Loaded) {
                return 0;
            }
            return info.records.size();
        }
    }

    /**
     * One main-looper Handler per holder receives its thumbnail, so an image is only ever set on
     * the UI thread.
     */
    class RecordHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView timeView;
        ImageView imageView;
        RecordInfo recordInfo;


        //背景图片加载及刷新处理
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                //背景图片
                if (msg.obj != null) {
                    // A non-null message object is used as the Drawable to show; messages without
                    // one are ignored.
                    imageView.setImageDrawable((Drawable) msg.obj);
                }

                super.handleMessage(msg);
            }
        };

        RecordHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.time);
            imageView = view.findViewById(R.id.image);
            view.setOnClickListener(this);
        }

        void onBindRecord(RecordInfo info) {
            recordInfo = info;
            // A recycled holder drops the earlier record's image and its queued delivery; a load
            // still running when the holder is rebound can yet arrive late.
            imageView.setImageDrawable(null);
            mHandler.removeCallbacksAndMessages(null);

            //设置背景图片
            if (info.getBackgroudImgUrl() != null) {
                // Only records with an image URL start a load, and its result comes back through
                // this holder's mHandler.
                ImageHelper.loadCacheImage(info.getBackgroudImgUrl(), info.getDeviceId(), info.getDeviceKey(), mHandler);
            }

            timeView.setText(TimeHelper.getTimeHMS(info.getStartTime()));
        }

        @Override
        public void onClick(View v) {
            // Plays the record last bound to this holder as the new single source.
            mPlayerController.setSources(new PlayControllerView.Source(recordInfo.getChnlUuid(), recordInfo.getId()));
            mPlayerController.setCurrentSource(0);
        }
    }

    /**
     * Describes one action bar button; initActionBar treats a zero image or text ID as none.
     */
    private static class ActionButton {
        final int id;
        final int imgID;
        final int textID;
        final boolean onlineOnly;

        ActionButton(int id, int imgID, int textID, boolean onlineOnly) {
            this.id = id;
            this.imgID = imgID;
            this.textID = textID;
            this.onlineOnly = onlineOnly;
        }
    }

}
