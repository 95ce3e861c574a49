/*
 * Checks player rules under Robolectric: how SDK play results map to player states, how
 * PlayControllerView compares sources and swaps players, how record times are formatted, and how
 * HiveView switches cells. Each test gets a fresh activity whose content is a bare FrameLayout
 * root, and players and views are attached to it. Where there is no getter, private state is read
 * by reflection. The main looper is driven by hand, so posted work runs only when a test idles it.
 * Tests that need a real channel load one through Business.
 */
package com.monitor.player.lib.controller;

import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.monitor.player.lib.controller.PlayControllerView.Source;
import com.monitor.player.lib.lc.BaseLCPlayer;
import com.monitor.player.lib.lc.LCPlayer.PlayState;
import com.monitor.player.lib.lc.OnlineLCPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import uni.dcloud.io.uniplugin_lecheng.R;
import uni.dcloud.io.uniplugin_lecheng.ServerTestBase;
import uni.dcloud.io.uniplugin_lecheng.business.Business;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends ServerTestBase {
    /**
     * Rebuilt before every test, so no view or player state carries over from one test to the
     * next.
     */
    private AppCompatActivity activity;
    private FrameLayout root;

    @Before
    public void setUpActivity() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is applied to the not-yet-created activity so that it is in force when setup()
        // creates it.
        c.get().setTheme(R.style.AppTheme);
        activity = c.setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Reads a private field declared on the given type itself; getDeclaredField does not search
     * superclasses, so callers pass the declaring class (BaseLCPlayer for mPlayWin) rather than
     * the owner's runtime class.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Runs main-looper tasks that fall due within one simulated second; tasks posted further ahead
     * stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playerResultCodesDecideTheState() throws Exception {
        OnlineLCPlayer player = new OnlineLCPlayer();
        List<PlayState> events = new ArrayList<>();
        player.setListener(new com.monitor.player.lib.lc.LCPlayer.Listener() {
            @Override public void onPlayStateChanged(PlayState state) { events.add(state); }
            @Override public void onPlayTime(long time) { }
        });
        player.create(root);
        // The stand-in play window has no getter for its listener, so the one create() installed
        // is read from its private field.
        Object window = field(BaseLCPlayer.class, player, "mPlayWin");
        LCOpenSDK_EventListener sdk = (LCOpenSDK_EventListener) field(window.getClass(), window, "mListener");
        // {code, strCode, resulting state or null for unchanged}
        Object[][] rows = {
                {99, "-1", PlayState.Error},
                {5, "1000", null}, {5, "0", null}, {5, "4000", null}, {5, "1", PlayState.Error},
                {0, "0", PlayState.Error}, {0, "3", PlayState.Error}, {0, "7", PlayState.Error},
                {0, "1", PlayState.Stopped}, {0, "2", null},
                {1, "0", null},
        };
        // Each row starts from a fresh onPlayBegan, which leaves the player Resumed (the null rows
        // check this), and events are cleared after it so only the result's own event is compared.
        // For example, {0, "1", Stopped} must give state Stopped and exactly one Stopped event,
        // while {5, "1000", null} must stay Resumed and record nothing.
        for (Object[] row : rows) {
            sdk.onPlayBegan(0);
            events.clear();
            // The row stores code first, but the listener takes strCode before code.
            sdk.onPlayerResult(0, (String) row[1], (Integer) row[0]);
            String what = "code " + row[0] + " strCode " + row[1];
            PlayState expected = (PlayState) row[2];
            assertEquals(what, expected != null ? expected : PlayState.Resumed, player.getPlayState());
            assertEquals(what, expected != null ? Collections.singletonList(expected) : Collections.emptyList(), events);
        }

        // The loop leaves the player in the last row's state; stopping it first means the checks
        // below see only what a play() that cannot start leaves behind.
        player.stop();
        assertEquals("a start that fails must be reported", -1, player.play("no-such-channel"));
        assertEquals(PlayState.Stopped, player.getPlayState());
    }

    @SuppressWarnings("unchecked")
    private static String loadFirstChannel() throws Exception {
        // One slot serves both requests: the Handler stores each message's obj, and
        // getAndSet(null) empties it after the login so the second wait cannot pass on the stale
        // token.
        AtomicReference<Object> got = new AtomicReference<>();
        Handler h = new Handler(Looper.getMainLooper(), m -> { got.set(m.obj); return true; });
        Business.getInstance().adminlogin(h);
        idleUntil(() -> got.get() != null);
        Business.getInstance().setToken((String) got.getAndSet(null));
        Business.getInstance().getChannelList("1-1", h);
        idleUntil(() -> got.get() != null);
        // The channel reply is a Business.RetObject whose resp holds the ChannelInfo list; the
        // first channel's uuid is used, so an empty list throws IndexOutOfBoundsException.
        return ((List<ChannelInfo>) ((Business.RetObject) got.get()).resp).get(0).getUuid();
    }

    /**
     * Returns the cell's first SurfaceView child, or null; tests compare the result by identity to
     * tell whether a cell kept its player's surface or got a new one.
     */
    private static SurfaceView surfaceOf(CellView cell) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i) instanceof SurfaceView) return (SurfaceView) cell.getChildAt(i);
        }
        return null;
    }

    @Test
    public void sourcesEqualByIdsAndEqualSourceKeepsRunningPlayer() throws Exception {
        // Equality and hash code go by both ids, nulls included, and a missing second id is not
        // equal to a set one.
        assertEquals(new Source("c", "r"), new Source("c", "r"));
        assertEquals(new Source("c", "r").hashCode(), new Source("c", "r").hashCode());
        assertEquals(new Source(null, null), new Source(null, null));
        assertNotEquals(new Source("c", null), new Source("c", "r"));

        String uuid = loadFirstChannel();
        PlayControllerView view = new PlayControllerView(activity);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        view.init();
        // After init() the first child is cast to HiveView, and its cell 0 receives the only
        // source.
        CellView cell = ((HiveView) view.getChildAt(0)).getCellView(0);
        view.setSources(new Source(uuid, null));
        // The player is expected to be playing only after the looper has been idled.
        idle();
        assertTrue(view.isPlaying());
        SurfaceView surface = surfaceOf(cell);

        // An equal Source passed again without idling must not restart anything; the identical
        // SurfaceView shows the player was not rebuilt.
        view.setSources(new Source(uuid, null));
        assertTrue("equal source must keep the running player", view.isPlaying());
        assertSame(surface, surfaceOf(cell));

        // mPlayCells is private; cell 0's player is captured now so its state can still be checked
        // after it is replaced.
        Object[] cells = (Object[]) field(PlayControllerView.class, view, "mPlayCells");
        BaseLCPlayer live = (BaseLCPlayer) field(cells[0].getClass(), cells[0], "player");
        // The same channel with a record id is an unequal source, so the cell gets a new player
        // and a new SurfaceView, and is not playing because the looper has not run.
        view.setSources(new Source(uuid, "1"));
        assertFalse("a record source replaces the live player", view.isPlaying());
        assertNotSame(surface, surfaceOf(cell));
        assertEquals("the replaced player must be stopped", PlayState.Stopped, live.getPlayState());

        // Emptying the selected cell while its new player starts: the stopped player's last
        // state change reaches a cell with no player.
        view.setSources(new Source(uuid, null));
        // An array holding null empties cell 0 before the player just started has run; idling
        // afterwards delivers that player's last state change, which must not leave the view
        // playing.
        view.setSources(new Source[]{null});
        idle();
        assertFalse(view.isPlaying());
    }

    @Test
    public void recordTimeIsTwoDigitsPerField() throws Exception {
        // formatTime and formatRecordTime are private and the mid-text path needs loaded records.
        Method m = PlayControllerView.class.getDeclaredMethod("formatRecordTime", long.class, long.class);
        m.setAccessible(true);
        PlayControllerView view = new PlayControllerView(activity);
        // 5 * 3600 seconds is 5 hours, giving 05:00:00, and 30 and 60 seconds give 00:00:30 and
        // 00:01:00; each field is padded to two digits and the two times are joined by a slash.
        assertEquals("05:00:00/12:00:00", m.invoke(view, 5 * 3600L, 12 * 3600L));
        assertEquals("00:00:30/00:01:00", m.invoke(view, 30L, 60L));
    }

    /**
     * Compares the guidePercent of the vertical and horizontal guidelines, with a 0.001 tolerance
     * for float rounding.
     */
    private static void assertGuides(HiveView hive, float v, float h) {
        assertEquals(v, percent(hive.findViewById(R.id.guideline_v)), 0.001f);
        assertEquals(h, percent(hive.findViewById(R.id.guideline_h)), 0.001f);
    }

    private static float percent(View guideline) {
        return ((ConstraintLayout.LayoutParams) guideline.getLayoutParams()).guidePercent;
    }

    @Test
    public void singleCellSelectMovesIndexWithGuidelines() {
        HiveView hive = HiveView.create(LayoutInflater.from(activity), root);
        root.addView(hive);
        // Switch mode is reported only after the looper has been idled.
        hive.showCellSwitch();
        idle();
        assertTrue(hive.isSwitchingCell());
        // Cell 2 is picked while switching; once the switch is hidden the index stays 2 and the
        // guidelines sit at 1 and 0.
        hive.selectCell(2);
        hive.hideCellSwitch();
        idle();
        assertFalse(hive.isSwitchingCell());
        assertEquals(2, hive.getCurCellIndex());
        assertGuides(hive, 1f, 0f);

        // Selecting outside switch mode must also move the index and the guidelines, here to 1 and
        // 1 for cell 0.
        hive.selectCell(0);
        assertEquals("index must follow the cell on screen", 0, hive.getCurCellIndex());
        assertGuides(hive, 1f, 1f);
    }
}
