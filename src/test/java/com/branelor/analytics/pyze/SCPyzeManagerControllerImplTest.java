/*
 * Tests the controller end to end against the local server that SdkTestSupport starts. Each test
 * sets the controller up with the test Application and acts through it. It then checks the JSON
 * bodies the server received per path, or the notifications and dialogs Robolectric records. Posts
 * run on background threads, so checks wait through lastRecord, waitFor or settle instead of
 * reading at once.
 */
package com.branelor.analytics.pyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.widget.LinearLayout;

import com.branelor.fcm.FCMMessagingService;
import com.valravik.android.SdkTestSupport;
import com.valravik.android.service.client.PyzePost;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SCPyzeManagerControllerImplTest extends SdkTestSupport {
    private final SCPyzeManagerController controller = SCPyzeManagerControllerImpl.getInstance();
    private final HashMap<String, Object> attributes = new HashMap<>();

    @Before
    public void initPyze() {
        controller.initPyzeIfNeeded(app);
        attributes.put("item", "shoes");
    }

    @Test
    public void setPushTokenPostsTheToken() throws Exception {
        controller.setPushToken("token-2");

        // The token reaches /t as a token record, since the controller was set up in initPyze.
        assertEquals("token-2", lastRecord("/t").getString("token"));
    }

    @Test
    public void trackCustomEventPostsTitleAndAttributesButNothingWithoutTitle() throws Exception {
        // A null title must post nothing; the count of one on /e below proves it.
        controller.trackCustomEvent(null, attributes);
        controller.trackCustomEvent("Purchase", attributes);

        JSONObject record = lastRecord("/e");
        assertEquals("Purchase", record.getString("event"));
        assertEquals("shoes", record.getJSONObject("attributes").getString("item"));
        // lastRecord has already seen the Purchase record; settle gives a late null-title post
        // time to arrive before the count.
        settle();
        assertEquals(1, server.received("/e").size());
    }

    @Test
    public void trackScenePostsSceneAndSeconds() throws Exception {
        controller.trackScene("Checkout", 12.5);

        JSONObject record = lastRecord("/s");
        assertEquals("Checkout", record.getString("scene"));
        // A delta of 0 works because 12.5 passes through JSON exactly.
        assertEquals(12.5, record.getDouble("seconds"), 0);
    }

    @Test
    public void nothingIsPostedAfterStopPyze() throws Exception {
        // Every post after stopPyze must be skipped. settle gives any stray background post 300 ms
        // to arrive before the empty checks.
        controller.stopPyze();
        controller.setPushToken("token-3");
        controller.trackCustomEvent("Purchase", attributes);
        controller.trackScene("Checkout", 1);

        settle();
        assertTrue(server.received("/t").isEmpty());
        assertTrue(server.received("/e").isEmpty());
        assertTrue(server.received("/s").isEmpty());
    }

    @Test
    public void messagingServiceShowsThePushNotification() {
        // No wait comes before the asserts, so the notification must be shown during
        // onMessageReceived itself.
        Robolectric.buildService(FCMMessagingService.class).create().get()
                .onMessageReceived(message("mid", "m1", "title", "Hello", "body", "World"));

        assertEquals(1, notifications().size());
        assertEquals("Hello", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void queuedInAppMessageIsShownAndAButtonClosesIt() throws Exception {
        // The operator queues the message on the stand-in's own path.
        PyzePost.post(app, "inapp", new JSONObject("{\"title\":\"Welcome\",\"body\":\"Take a tour\",\"buttons\":" + BUTTONS + "}"), null, true);
        // setup() takes the activity to resumed, and the /i answer then arrives on a background
        // thread.
        controller.initPyzeInAppNotificationIfNeeded(Robolectric.buildActivity(Activity.class).setup().get());

        // waitFor idles the main looper, which runs the runOnUiThread block that builds and shows
        // the dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
        assertEquals("Take a tour", shadowOf(dialog).getMessage().toString());
        // The custom view is InAppMessageUi's LinearLayout, with one child per entry in BUTTONS.
        LinearLayout buttons = (LinearLayout) shadowOf(dialog).getView();
        assertEquals(2, buttons.getChildCount());
        // The dialog closes only if the controller's listener passes the click on to
        // PyzeSdk.onInAppButtonClicked, since InAppMessageUi does not dismiss itself.
        buttons.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noDialogWithoutQueuedInAppMessage() throws Exception {
        controller.initPyzeInAppNotificationIfNeeded(Robolectric.buildActivity(Activity.class).setup().get());

        // Waits for the /i request itself, so settle starts after the round trip; an empty
        // messages array must show nothing.
        lastRecord("/i");
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
