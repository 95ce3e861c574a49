package uni.dcloud.io.uniplugin_lecheng;

import android.os.Environment;
import android.os.Looper;

import com.monitor.player.lib.viewmodel.MonitorViewModelStore;
import com.monitor.player.lib.viewmodel.ViewModelOwner;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.openapi.OpenApiServer;
import uni.dcloud.io.uniplugin_lecheng.business.Business;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the open-API stand-in once on a free port, points Business at it, gives the phone's
 * external storage and empties the shared view-model stores before each test.
 */
public abstract class ServerTestBase {
    /**
     * Static, so one server serves every test in the JVM. Port 0 lets the system pick a free port.
     */
    private static OpenApiServer sServer;

    /**
     * Synchronized so that two first calls cannot start two servers.
     */
    protected static synchronized String serverUrl() throws IOException {
        if (sServer == null) {
            sServer = OpenApiServer.start(0, new File("stubs/openapi-data.json"));
        }
        return "http://127.0.0.1:" + sServer.getPort();
    }

    @Before
    public void setUpServer() throws IOException {
        System.setProperty("lechange.openapi", serverUrl());
        Business.getInstance().init("YOUR_APP_ID", "YOUR_APP_SECRET", "unused");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // Clearing runs onCleared on each model, so no view-model state carries over from the
        // previous test.
        MonitorViewModelStore.getInstance().getViewModelStore().clear();
        ViewModelOwner.getInstance().getViewModelStore().clear();
    }

    /** Runs the main looper (and lets background loads go on) until the condition holds, 15 s at most. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // Each round moves the looper clock 50 ms while about 10 ms pass in real time, so a
            // post delayed 1000 ms runs after about 20 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
