/*
 * Runs in three stages: it invokes the chosen LeChengModule method, follows the activity launches
 * the app makes while pumping the main looper, then reports on the last activity and renders it.
 * Graphics run in Robolectric's native mode, so drawing the decor view puts real pixels into the
 * bitmap. Console output is the only result; no assertion is made.
 */
package uni.dcloud.io.uniplugin_lecheng;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.monitor.player.lib.activity.MonitorMainActivity;
import com.monitor.player.lib.controller.PlayControllerView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for run.sh: makes a Weex instance, hands it to LeChengModule and calls the JS
 * method named by -Dhost.method with the JSON of -Dhost.options. For show() it launches each
 * activity that the app starts, lets the app settle, prints the screen and writes its PNG into
 * target/. Not a test: a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        // External storage is reported as mounted and emulated before the module runs, so code
        // that checks it finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        Application app = RuntimeEnvironment.getApplication();
        LeChengModule module = new LeChengModule();
        // The Weex instance is assigned straight to the module's field, with the Robolectric
        // application as context.
        module.mWXSDKInstance = new WXSDKInstance(app);
        String name = System.getProperty("host.method", "show");
        // Without the properties the method is show and the options are an empty JSONObject.
        JSONObject options = JSONObject.parseObject(System.getProperty("host.options", "{}"));
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " callback: " + data);
            }
        };
        // getMethods also lists inherited public methods, and every one with the name is invoked.
        // Arguments go by parameter count: two get options and the callback, one gets options, any
        // other count gets none. If no method matches, nothing is invoked.
        for (Method method : LeChengModule.class.getMethods()) {
            if (method.getName().equals(name)) {
                if (method.getParameterTypes().length == 2) {
                    method.invoke(module, options, callback);
                } else if (method.getParameterTypes().length == 1) {
                    method.invoke(module, options);
                } else {
                    method.invoke(module);
                }
            }
        }

        Activity onScreen = null;
        // Polls for up to 20 seconds for a first launch; each launch builds that activity and
        // moves the deadline to 5 seconds later, so chained launches are followed and the loop
        // ends 5 seconds after the last one.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                onScreen = Robolectric.buildActivity(type, next).setup().get();
                deadline = System.currentTimeMillis() + 5000;
            }
            // Each pass runs 100 ms of main-looper time, and the real sleep gives work on other
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // If nothing was launched, there is no report and no PNG.
        if (onScreen == null) {
            return;
        }
        System.out.println("on screen: " + onScreen.getClass().getSimpleName() + (onScreen.isFinishing() ? " (finished)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Only a MonitorMainActivity that has not finished is searched for these views.
        if (onScreen instanceof MonitorMainActivity && !onScreen.isFinishing()) {
            PlayControllerView player = onScreen.findViewById(R.id.lcplayer_controller);
            TextView empty = onScreen.findViewById(R.id.recordlist_empty);
            System.out.println("channel: " + player.getTitle() + ", playing: " + player.isPlaying());
            // Reports the empty text when it is visible, otherwise "loading" while the loading
            // view shows, otherwise "list shown".
            System.out.println("records: " + (empty.getVisibility() == View.VISIBLE ? empty.getText()
                    : onScreen.findViewById(R.id.record_loading).getVisibility() == View.VISIBLE ? "loading"
                    : "list shown"));
        }
        View screen = onScreen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // With the default method this is target/host-show.png, and FileOutputStream needs target/
        // to exist already.
        String png = "target/host-" + name + ".png";
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
