/*
 * Static SDK state outlives a test in the same JVM, hence the reset before each one and the server
 * stop after it. Helpers build FCM messages from key-value pairs, list posted notifications and
 * poll for results that background posts produce.
 */
package com.valravik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.push.PushNotifier;
import com.valravik.android.service.client.PyzePost;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

// Each test runs against the stand-in server of stubs/ on a free port, with the SDK's state reset.
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    // Two buttons, as push actions and in-app messages carry them.
    protected static final String BUTTONS = "[{\"btnName\":\"Open\",\"btnId\":\"1\",\"a_type\":\"deeplink\",\"a_info\":\"https://example.com/\"},"
            + "{\"btnName\":\"Later\",\"btnId\":\"2\",\"a_type\":\"dismiss\",\"a_info\":\"\"}]";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Subclass @Before methods run after this one, so a test's own setup sees a cleared
        // registry and no push listener.
        PyzeRegistry.context = null;
        PyzeRegistry.pendingToken = null;
        PyzeRegistry.stopped = false;
        PushNotifier.setPushMessageListener(null);
        // Port 0 asks the system for a free port; port() reads the real one back.
        server = new StubServer(0);
        // Written into the package info Robolectric serves, which PyzePost.send reads on every
        // post; the trailing slash lets endpoints be appended directly.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(PyzePost.SERVER_URL, "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static RemoteMessage message(String... keysAndValues) {
        // The Builder requires an address; only the data pairs matter to the code under test.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com");
        // Arguments alternate key and value: message("mid", "m1") adds mid=m1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return message.build();
    }

    protected List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    // Waits up to five seconds, running the main looper meanwhile.
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 tries of 20 ms make the five seconds. On timeout it returns quietly and leaves the
        // caller's assertion to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling runs main-thread work posted meanwhile, such as runOnUiThread blocks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void settle() throws InterruptedException {
        // A fixed pause for checks that something did not happen, where there is no event to wait
        // for.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected JSONObject lastRecord(String path) throws Exception {
        waitFor(() -> !server.received(path).isEmpty());
        List<String> bodies = server.received(path);
        // When nothing arrived in time, size() - 1 is -1 and get throws, which fails the test.
        return new JSONObject(bodies.get(bodies.size() - 1));
    }
}
