/*
 * Robolectric tests that open MonitorMainActivity on a phone-sized screen and drive its player
 * view through clicks, touches, dialogs and sensor events. They then check the player, the views,
 * the toasts, the saved files and the content resolver. Each test first loads the channel list
 * into the same ChannelListViewModel store that LoadingActivity uses, so the activity can resolve
 * its channel_uuid extra. Private fields of PlayControllerView are read by reflection to reach the
 * current cell's player and source. The main looper is pumped by hand: idle and advance run it,
 * and sawWhile steps it task by task to catch short-lived states.
 */
package com.monitor.player.lib.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProvider;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.monitor.player.lib.controller.CellView;
import com.monitor.player.lib.controller.HiveView;
import com.monitor.player.lib.controller.PlayControlPanel;
import com.monitor.player.lib.controller.PlayControlPanel.Element;
import com.monitor.player.lib.controller.PlayControllerView;
import com.monitor.player.lib.lc.LCPlayer;
import com.monitor.player.lib.lc.OnlineLCPlayer;
import com.monitor.player.lib.lc.RecordLCPlayer;
import com.monitor.player.lib.view.CircleProgressBar;
import com.monitor.player.lib.viewmodel.ChannelListViewModel;
import com.monitor.player.lib.viewmodel.ViewModelOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import uni.dcloud.io.uniplugin_lecheng.R;
import uni.dcloud.io.uniplugin_lecheng.ServerTestBase;
import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player screen's jobs (PROJECT.md 1-11), driven through its views against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class MonitorMainActivityTest extends ServerTestBase {
    private static final String FRONT = "5L0AF11PAZ00001-0";         // "Front-Door Cam", 35 records on 2026-11-20
    private static final String GARAGE_RIGHT = "5L0AF11PAZ00002-1";  // "Garage Right", no records

    /**
     * Set by build and open and used by rotate and the idle-timer test to drive the lifecycle.
     * open overwrites it, so in a test that opens two activities only the last one is driven.
     */
    private ActivityController<MonitorMainActivity> controller;

    /**
     * A media store that takes the file path in _data, as the phone's does for the app's target
     * (28, legacy storage). Robolectric's FakeMediaProvider models only scoped storage and refuses
     * that column whatever the target.
     */
    public static class PathMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert answers row 1 under the given uri; the capture test expects that uri with
         * id 1 in its view intent.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // 1. Live view with the loading ring until play begins.
    @Test
    public void liveViewShowsTheRingUntilPlayBegins() throws Exception {
        // Only create runs here, so the hierarchy listener is on cell 0 before start and resume
        // begin playback and add the ring.
        controller = build(FRONT).create();
        MonitorMainActivity a = controller.get();
        List<String> ring = new ArrayList<>();
        hive(a).getCellView(0).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof CircleProgressBar) ring.add("shown");
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (child instanceof CircleProgressBar) ring.add("hidden");
            }
        });
        // Together with create this is the sequence setup would run; idle then lets playback
        // begin.
        controller.start().postCreate(null).resume().visible();
        idle();

        // Exactly one add and one removal of the ring, in that order.
        assertEquals(Arrays.asList("shown", "hidden"), ring);
        assertTrue(view(a).isPlaying());
        assertTrue(player(a) instanceof OnlineLCPlayer);
        // The title bar shows the channel name from the loaded list.
        assertEquals("Front-Door Cam", ((TextView) a.findViewById(R.id.top_bar_title)).getText().toString());
    }

    // 2. Control panel: play/pause, mute/unmute, definition.
    @Test
    public void controlPanelPausesMutesAndRestartsAtTheOtherDefinition() throws Exception {
        MonitorMainActivity a = open(FRONT);
        // Selected means playing, and the button starts selected because playback has already
        // begun.
        View play = button(a, Element.Play);
        assertTrue(play.isSelected());
        // Pausing takes effect at once, but resuming needs the looper to run before the state
        // reads Resumed.
        play.performClick();
        assertEquals(LCPlayer.PlayState.Paused, player(a).getPlayState());
        play.performClick();
        idle();
        assertEquals(LCPlayer.PlayState.Resumed, player(a).getPlayState());
        assertTrue(play.isSelected());

        // The Mute button reads "Unmute" while not selected (the player starts muted) and
        // "Mute" while selected, i.e. selected means the sound is on.
        View mute = button(a, Element.Mute);
        assertTrue(player(a).isMute());
        mute.performClick();
        assertTrue(mute.isSelected());
        assertFalse(player(a).isMute());
        mute.performClick();
        assertTrue(player(a).isMute());

        // One click switches the definition to Main and restarts playback, so the state reads
        // Starting until the looper runs.
        button(a, Element.Definition).performClick();
        assertEquals(LCPlayer.Definition.Main, player(a).getDefinition());
        assertEquals(LCPlayer.PlayState.Starting, player(a).getPlayState());
        idle();
        assertTrue(view(a).isPlaying());
    }

    // 2. Control panel: fullscreen, back (leaves fullscreen, else closes), settings (closes without animation).
    @Test
    public void controlPanelFullscreenBackAndSettings() throws Exception {
        MonitorMainActivity a = open(FRONT);
        // Fullscreen only requests landscape; rotate then applies the matching configuration, so
        // the back button sees a landscape screen.
        button(a, Element.Fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        rotate("+land");
        // In landscape, back returns to portrait and keeps the activity; in portrait it finishes
        // it.
        a.findViewById(R.id.top_bar_back).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
        rotate("+port");
        a.findViewById(R.id.top_bar_back).performClick();
        assertTrue(a.isFinishing());

        // A second activity; open replaces controller, so b is the one driven from here.
        MonitorMainActivity b = open(FRONT);
        b.findViewById(R.id.top_bar_settings).performClick();
        assertTrue(b.isFinishing());
        assertEquals(0, b.getWindow().getAttributes().windowAnimations);
    }

    // 3. Capture: file, MediaStore row, animation then a toast bar whose button views the picture; refused when not playing.
    @Test
    public void captureSavesTheSnapshotAndIsRefusedWhenNotPlaying() throws Exception {
        // Registered before the activity opens, so the capture's insert carrying a _data path
        // reaches PathMediaStore.
        Robolectric.setupContentProvider(PathMediaStore.class, MediaStore.AUTHORITY);
        MonitorMainActivity a = open(FRONT);
        a.findViewById(R.id.actionbar_capture).performClick();
        // Files are matched by a name suffix holding the channel title; one capture must give
        // exactly one non-empty file.
        File[] shots = savedFiles("_image_Front-Door Cam.jpg");
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        ShadowContentResolver.InsertStatement row = lastInsert(a);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(shots[0].getPath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));

        // 1300 ms of looper time lets the capture animation end and the toast bar appear.
        advance(1300);
        toastButton(a, R.string.snack_capture_show).performClick();
        Intent viewIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("image/jpeg", viewIntent.getType());
        // Id 1 comes from PathMediaStore.insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), viewIntent.getData());

        // Clicking Play while playing pauses, so the next capture is refused with a toast and
        // writes no second file.
        button(a, Element.Play).performClick();
        a.findViewById(R.id.actionbar_capture).performClick();
        assertEquals(a.getString(R.string.toast_no_in_play_status), ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedFiles("_image_Front-Door Cam.jpg").length);
    }

    // 4. Talk toggle: starts and stops device talk with toasts, live audio muted meanwhile.
    @Test
    public void talkToggleMutesLiveAudioWhileTalking() throws Exception {
        MonitorMainActivity a = open(FRONT);
        // Sound is turned on first, so both the mute during talk and the restore afterwards show.
        button(a, Element.Mute).performClick();
        assertFalse(player(a).isMute());

        View talk = a.findViewById(R.id.actionbar_talk);
        talk.performClick();
        idle();
        // The start toast needs the looper to run; the stop toast below appears without idle.
        assertEquals(a.getString(R.string.talk_started), ShadowToast.getTextOfLatestToast());
        assertEquals(LCPlayer.AudioTalkState.TalkOpened, player(a).getTalkState());
        assertTrue(player(a).isMute());

        talk.performClick();
        assertEquals(a.getString(R.string.talk_stopped), ShadowToast.getTextOfLatestToast());
        assertEquals(LCPlayer.AudioTalkState.TalkClose, player(a).getTalkState());
        // Stopping talk puts back the sound state from before talk, which is unmuted here.
        assertFalse(player(a).isMute());
    }

    // 5. Local recording toggle: file, toast, then MediaStore row and the saved bar.
    @Test
    public void recordToggleSavesTheVideo() throws Exception {
        Robolectric.setupContentProvider(PathMediaStore.class, MediaStore.AUTHORITY);
        MonitorMainActivity a = open(FRONT);
        View record = a.findViewById(R.id.actionbar_record);
        // The file exists as soon as recording starts; the MediaStore row is added only on stop.
        record.performClick();
        File[] videos = savedFiles("_video_Front-Door Cam.mp4");
        assertEquals(1, videos.length);
        assertEquals(a.getString(R.string.toast_video_recording), ShadowToast.getTextOfLatestToast());
        assertEquals(LCPlayer.RecordState.Started, player(a).getRecordState());

        record.performClick();
        assertEquals(LCPlayer.RecordState.Stopped, player(a).getRecordState());
        ShadowContentResolver.InsertStatement row = lastInsert(a);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(videos[0].getPath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The same 1300 ms as for capture brings up the saved bar.
        advance(1300);
        assertNotNull(toastButton(a, R.string.snack_video_show));
    }

    // 6 + 7. The date picker loads that day newest first and auto-plays its newest record.
    @Test
    public void pickedDayListsRecordsNewestFirstAndPlaysTheNewest() throws Exception {
        MonitorMainActivity a = open(FRONT);
        // Returns only once all 35 rows exist, row 1 is laid out and the auto-played record is
        // playing.
        RecyclerView list = pickNov20(a);
        // Rows are in descending start time, each shown as HH:mm:ss.
        assertEquals("17:10:00", timeText(list, 0));
        assertEquals("16:40:00", timeText(list, 1));

        assertTrue(player(a) instanceof RecordLCPlayer);
        // The auto-played record is the newest, whose id ends with _35.
        assertTrue(source(a).getRecordID().endsWith("_35"));
        assertTrue(view(a).isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.record_exit).getVisibility());
        // During record playback the talk button is gone from the hierarchy, not merely hidden.
        assertNull(a.findViewById(R.id.actionbar_talk));
    }

    // 6. Empty, loading and failed states, pull to refresh.
    @Test
    public void recordListEmptyLoadingFailedAndRefresh() throws Exception {
        // For a channel without records the empty label shows once the load ends.
        MonitorMainActivity a = open(GARAGE_RIGHT);
        TextView empty = a.findViewById(R.id.recordlist_empty);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.record_list_load_empty), empty.getText().toString());

        // Business is a process-wide singleton, so the real token is saved and put back in
        // finally, whatever the assertions do.
        String token = Business.getInstance().getToken();
        Business.getInstance().setToken("ut_unknown");
        try {
            pickDate(a, 2026, Calendar.NOVEMBER, 20);
            View loading = a.findViewById(R.id.record_loading);
            // Steps the looper until the server's error text fills the label, and tells whether
            // the loading view was visible at any point on the way.
            assertTrue(sawWhile(() -> loading.getVisibility() == View.VISIBLE,
                    () -> empty.getText().toString().equals("invalid token")));
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(View.GONE, loading.getVisibility());
        } finally {
            Business.getInstance().setToken(token);
        }

        SwipeRefreshLayout swipe = a.findViewById(R.id.demo_swiperefreshlayout);
        RecyclerView.Adapter before = ((RecyclerView) a.findViewById(R.id.recordlist)).getAdapter();
        // Drags far enough to start a refresh; the new adapter compared below shows that the list
        // was reloaded.
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // The refresh is checked in two steps: started by the drag, then finished once the
        // animation is ended and the reload has run.
        endSpinnerAnimation(swipe);
        idle();
        assertFalse(swipe.isRefreshing());
        assertTrue(before != ((RecyclerView) a.findViewById(R.id.recordlist)).getAdapter());
    }

    // 8. Tapping a record plays it with its position/length; exit goes back to live.
    @Test
    public void tappedRecordPlaysWithItsPositionAndExitReturnsToLive() throws Exception {
        MonitorMainActivity a = open(FRONT);
        RecyclerView list = pickNov20(a);
        // Row 1 is the second newest, whose id ends with _34.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(source(a).getRecordID().endsWith("_34"));
        assertTrue(player(a) instanceof RecordLCPlayer);
        // After 3 s of looper time the middle text shows position and length, here 3 s into a
        // 10-minute record.
        advance(3000);
        assertEquals("00:00:03/00:10:00", ((TextView) a.findViewById(R.id.top_bar_mid_text)).getText().toString());

        View exit = a.findViewById(R.id.record_exit);
        exit.performClick();
        idle();
        assertFalse(source(a).isRecord());
        assertTrue(player(a) instanceof OnlineLCPlayer);
        assertTrue(view(a).isPlaying());
        assertEquals(View.GONE, exit.getVisibility());
    }

    // 9. Thumbnails reach their list items.
    @Test
    public void thumbnailsReachTheirListItems() throws Exception {
        MonitorMainActivity a = open(FRONT);
        RecyclerView list = pickNov20(a);
        ImageView image = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image);
        // Passes once the thumbnail download has set a drawable on row 0's image.
        idleUntil(() -> image.getDrawable() != null);
    }

    // 10. Split: four cells, add a channel to an empty cell, it plays; double tap goes back to one cell.
    @Test
    public void splitViewAddsAChannelToAnEmptyCell() throws Exception {
        MonitorMainActivity a = open(FRONT);
        // Split switches to four cells, and 400 ms of looper time lets the switch complete.
        button(a, Element.Split).performClick();
        advance(400);
        HiveView hive = hive(a);
        assertTrue(hive.isSwitchingCell());

        CellView cell = hive.getCellView(1);
        // Child 0 of an empty cell opens the add-channel dialog, which lists every loaded channel
        // by name.
        cell.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Front-Door Cam", "Garage Left", "Garage Right"},
                shadowOf(dialog).getItems());
        // Item 1 is "Garage Left"; its cell must show the ring and then drop it, ending with the
        // looper idle.
        shadowOf(dialog).clickOnItem(1);
        assertTrue(sawWhile(() -> ring(cell) != null, () -> ring(cell) == null && shadowOf(Looper.getMainLooper()).isIdle()));

        // Two taps 100 ms apart: the first selects the cell, so the title becomes its channel; the
        // second makes a double tap that goes back to one cell, the added one at index 1.
        long t = SystemClock.uptimeMillis();
        tap(cell, t, t + 50);
        assertEquals("Garage Left", view(a).getTitle());
        assertTrue(view(a).isPlaying());
        tap(cell, t + 100, t + 150);
        advance(400);
        assertFalse(hive.isSwitchingCell());
        assertEquals(1, hive.getCurCellIndex());
    }

    // 11. Sensor readings request orientations; landscape is fullscreen.
    @Test
    public void orientationFollowsTheSensorAndLandscapeIsFullscreen() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MonitorMainActivity a = open(FRONT);
        // Each pair is a tilt in degrees and the orientation expected to be requested: 8 reverse
        // landscape, 9 reverse portrait, 0 landscape, 1 portrait; 130 expects 8, the same as 90.
        int[][] readings = {{90, 8}, {130, 8}, {180, 9}, {270, 0}, {0, 1}};
        for (int[] r : readings) {
            // Gravity of 9.8 is split over x and y: 0 degrees gives x 0 and y 9.8 (upright), 90
            // gives x -9.8 and y 0, 180 gives y -9.8, 270 gives x 9.8.
            double angle = Math.toRadians(90 - r[0]);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0f})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // The request follows each reading at once, without running the looper.
            assertEquals("reading " + r[0], r[1], a.getRequestedOrientation());
        }

        // In landscape the player fills the content area, the panel shows and the window is
        // fullscreen; back in portrait the height is a fixed size and the panel is gone.
        rotate("+land");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view(a).getLayoutParams().height);
        assertEquals(a.findViewById(android.R.id.content).getHeight(), view(a).getMeasuredHeight());
        assertEquals(View.VISIBLE, panel(a).getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        rotate("+port");
        assertTrue(view(a).getLayoutParams().height > 0);
        assertEquals(View.GONE, panel(a).getVisibility());
    }

    // 12. Idle pause: the countdown that a touch restarts ends with the screen.
    @Test
    public void idleCountdownEndsWithTheScreen() throws Exception {
        // Timer threads alive before opening are left out, so only the ones the screen starts are
        // checked.
        List<Thread> before = timerThreads();
        MonitorMainActivity a = open(FRONT);
        // A user interaction starts or restarts the idle countdown.
        a.onUserInteraction();
        List<Thread> timers = timerThreads();
        timers.removeAll(before);
        assertFalse(timers.isEmpty());
        controller.pause().stop().destroy();
        for (Thread t : timers) {
            // Waits up to 2 s per thread for it to end after destroy.
            t.join(2000);
            assertFalse("the idle timer must not outlive the screen", t.isAlive());
        }
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, which is how the countdown threads
     * are found.
     */
    private static List<Thread> timerThreads() {
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        }
        return timers;
    }

    /** Loads the channels as LoadingActivity does, then makes the activity for the channel. */
    private ActivityController<MonitorMainActivity> build(String uuid) throws Exception {
        // Uses the same ViewModelOwner store as LoadingActivity, so MonitorMainActivity finds the
        // loaded channels there.
        ChannelListViewModel model = new ViewModelProvider(ViewModelOwner.getInstance(),
                new ViewModelProvider.NewInstanceFactory()).get(ChannelListViewModel.class);
        model.setPhoneNumber("13800000001");
        model.setDeviceIdList(Arrays.asList("5L0AF11PAZ00001", "5L0AF11PAZ00002"));
        // Clearing forces a fresh load with these settings even when an earlier test has already
        // filled the store.
        model.clearChannelsLiveData();
        LiveData<List<ChannelInfo>> channels = model.getChannelList();
        // The activity is built only after the list has been posted.
        idleUntil(() -> channels.getValue() != null);
        Application app = RuntimeEnvironment.getApplication();
        // The channel to play goes in the channel_uuid extra, for example FRONT.
        return Robolectric.buildActivity(MonitorMainActivity.class,
                new Intent(app, MonitorMainActivity.class).putExtra("channel_uuid", uuid));
    }

    private MonitorMainActivity open(String uuid) throws Exception {
        // setup runs create, start, postCreate, resume and visible; idle then runs what they
        // posted.
        controller = build(uuid).setup();
        idle();
        return controller.get();
    }

    private void rotate(String qualifiers) {
        // A leading + adds to the current qualifiers, so only the orientation changes;
        // configurationChange passes the new configuration to the activity.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        idle();
    }

    private static RecyclerView pickNov20(MonitorMainActivity a) throws Exception {
        pickDate(a, 2026, Calendar.NOVEMBER, 20);
        idleUntil(() -> {
            RecyclerView list = a.findViewById(R.id.recordlist);
            // All three must hold: 35 rows, row 1 laid out so tests can click it, and the
            // auto-played record started.
            return list.getAdapter().getItemCount() == 35 && list.findViewHolderForAdapterPosition(1) != null
                    && view(a).isPlaying();
        });
        return a.findViewById(R.id.recordlist);
    }

    private static void pickDate(MonitorMainActivity a, int year, int month, int day) {
        a.findViewById(R.id.recordlist_date_icon).performClick();
        // The date icon's dialog is the latest one; the month is Calendar's 0-based value.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String timeText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.time)).getText().toString();
    }

    /** Drags the list area down far enough for SwipeRefreshLayout to refresh. */
    private static void pullDown(View swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Starts 5 px from the top and moves down 20 px per event to 600 px, which is 30 moves,
        // then lifts there.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 620, MotionEvent.ACTION_UP, x, 600, 0));
    }

    /** Robolectric does not draw, so the spinner's move animation is ended by hand. */
    private static void endSpinnerAnimation(ViewGroup swipe) throws Exception {
        // View.onAnimationEnd is protected, hence the reflection; only children with an animation
        // get the call.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    private static void tap(View v, long down, long up) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static File[] savedFiles(String suffix) {
        // listFiles returns null when the directory is missing or unreadable, and that case
        // becomes an empty array.
        File[] files = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.endsWith(suffix));
        return files != null ? files : new File[0];
    }

    private static ShadowContentResolver.InsertStatement lastInsert(MonitorMainActivity a) {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(a.getContentResolver()).getInsertStatements();
        // The latest insert; throws when no insert was made.
        return rows.get(rows.size() - 1);
    }

    /** The "view" button of the SuperToast bar showing the text. */
    private static View toastButton(MonitorMainActivity a, int textId) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // A toast bar is recognised as a ViewGroup with exactly two children: the message
            // TextView first and the button second.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() == 2
                    && ((ViewGroup) child).getChildAt(0) instanceof TextView
                    && ((TextView) ((ViewGroup) child).getChildAt(0)).getText().toString().equals(a.getString(textId))) {
                Button button = (Button) ((ViewGroup) child).getChildAt(1);
                assertEquals(a.getString(R.string.snack_view), button.getText().toString());
                return button;
            }
        }
        // No match fails the test, naming the text that was sought.
        throw new AssertionError("no toast bar " + a.getString(textId));
    }

    private static PlayControllerView view(MonitorMainActivity a) {
        return a.findViewById(R.id.lcplayer_controller);
    }

    private static HiveView hive(MonitorMainActivity a) {
        return (HiveView) child(view(a), HiveView.class);
    }

    private static PlayControlPanel panel(MonitorMainActivity a) {
        return (PlayControlPanel) child(view(a), PlayControlPanel.class);
    }

    private static View child(ViewGroup parent, Class<?> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return parent.getChildAt(i);
        }
        return null;
    }

    private static View ring(CellView cell) {
        return child(cell, CircleProgressBar.class);
    }

    private static View button(MonitorMainActivity a, Element element) {
        // The panel's buttons carry their Element as tag.
        return panel(a).findViewById(R.id.bottom_bar).findViewWithTag(element);
    }

    /** The player and source of the selected cell: PlayControllerView keeps them private. */
    private static Object cellField(MonitorMainActivity a, String name) throws Exception {
        // mPlayCells is indexed like the hive's cells, so the current cell index picks the
        // selected one.
        Field cells = PlayControllerView.class.getDeclaredField("mPlayCells");
        cells.setAccessible(true);
        Object cell = ((Object[]) cells.get(view(a)))[hive(a).getCurCellIndex()];
        Field f = cell.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(cell);
    }

    private static LCPlayer player(MonitorMainActivity a) throws Exception {
        return (LCPlayer) cellField(a, "player");
    }

    private static PlayControllerView.Source source(MonitorMainActivity a) throws Exception {
        return (PlayControllerView.Source) cellField(a, "source");
    }

    /** Runs main-looper tasks one by one until done holds; tells whether seen held after any of them. */
    private static boolean sawWhile(Callable<Boolean> seen, Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 15 s wall-clock limit, and done must become true before it.
        long deadline = System.currentTimeMillis() + 15000;
        boolean saw = seen.call();
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // When the looper has nothing queued, the short sleep gives worker threads time to
            // post their replies.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // Checked after every task, so a state that lasts for just one task is still caught.
            saw |= seen.call();
        }
        return saw;
    }

    private static void idle() {
        // Runs every task due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        // Moves the looper clock forward and runs the tasks that fall due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
