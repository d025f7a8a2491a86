/*
 * Tests the push path through FcmPushListenerService. They cover the notification with its channel
 * and buttons, the acknowledgement on n, a registered listener, a failed picture, an early token
 * and a button tap. Whether and when a test calls PyzeSdk.initialize decides what can reach the
 * server, since nothing is posted without a context.
 */
package com.valravik.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.valravik.android.PyzeRegistry;
import com.valravik.android.PyzeSdk;
import com.valravik.android.SdkTestSupport;
import com.valravik.android.push.fcm.FcmPushListenerService;
import com.valravik.android.push.model.PushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTestSupport {
    /**
     * Built again for each test, as JUnit creates a new object per test method.
     */
    private final FcmPushListenerService service = Robolectric.buildService(FcmPushListenerService.class).create().get();

    @Test
    public void messageIsAcknowledgedAndShownWithItsActions() throws Exception {
        // Initialized first, so the acknowledgement can be posted.
        PyzeSdk.initialize(app);
        // The spaced mid checks that the acknowledged messageId is trimmed to "m1"; cid is what
        // makes the message acknowledged.
        service.onMessageReceived(message("mid", " m1 ", "cid", "c1", "title", "Sale", "body", "Half price", "actions", BUTTONS));

        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        // The expected channel id is the package name plus ".pyze".
        assertEquals(app.getPackageName() + ".pyze", shown.getChannelId());
        assertEquals("Sale", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // One action per BUTTONS entry.
        assertEquals(2, shown.actions.length);
        JSONObject record = lastRecord("/n");
        assertEquals("Push notification opened", record.getString("event"));
        assertEquals("m1", record.getJSONObject("attributes").getJSONObject("campaign").getString("messageId"));
        // Exactly one /n record: showing the message must acknowledge it only once.
        assertEquals(1, server.received("/n").size());
        // The send time is kept once the server has answered.
        waitFor(() -> app.getSharedPreferences("com.valravik.android", 0).contains("n-msSince1970"));
        assertTrue(app.getSharedPreferences("com.valravik.android", 0).contains("n-msSince1970"));
    }

    @Test
    public void messageWithoutCampaignIsShownButNotAcknowledged() throws Exception {
        PyzeSdk.initialize(app);
        // Without cid nothing goes to /n, even though the SDK is set up.
        service.onMessageReceived(message("mid", "m1", "title", "Sale", "body", "Half price"));

        assertEquals(1, notifications().size());
        // Nothing to wait for in a negative check, so a fixed pause gives a stray post time to
        // arrive.
        settle();
        assertTrue(server.received("/n").isEmpty());
    }

    @Test
    public void registeredListenerTakesTheMessageInsteadOfANotification() {
        final PushMessage[] handed = new PushMessage[1];
        // SdkTestSupport clears the listener before each test, so this one does not leak into
        // other tests.
        PushNotifier.setPushMessageListener(pushMessage -> handed[0] = pushMessage);
        service.onMessageReceived(message("mid", "m1", "title", "Sale", "actions", BUTTONS));

        // No wait comes first, so the listener must be called during onMessageReceived.
        assertEquals("Sale", handed[0].title);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void failedPictureStillGivesTheNotification() throws Exception {
        // No initialize, so nothing is posted. The only check is that the text notification still
        // appears after the schemeless picture URL fails.
        service.onMessageReceived(message("mid", "m1", "title", "Sale", "body", "Half price", "imageUrl", "no-such-picture.png"));

        // Polls because the notification may come from the download's own thread.
        waitFor(() -> !notifications().isEmpty());
        assertEquals("Half price", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void tokenBeforeInitializationStaysPendingUntilInitialize() throws Exception {
        // Before initialize the token must stay in pendingToken and nothing may reach /t.
        service.onNewToken("token-1");
        assertEquals("token-1", PyzeRegistry.pendingToken);
        settle();
        assertTrue(server.received("/t").isEmpty());

        // initialize sends the pending token and clears it.
        PyzeSdk.initialize(app);
        assertEquals("token-1", lastRecord("/t").getString("token"));
        assertNull(PyzeRegistry.pendingToken);
    }

    @Test
    public void buttonTapIsReportedCancelsTheNotificationAndOpensItsLink() throws Exception {
        // Without cid, the tap gives the only record.
        service.onMessageReceived(message("mid", "m1", "title", "Sale", "body", "Half price", "actions", BUTTONS));
        // initialize comes after the message is shown, so the tap posts and the showing does not.
        PyzeSdk.initialize(app);
        notifications().get(0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The tap must cancel the notification; a button tap does not auto-cancel it.
        assertTrue(notifications().isEmpty());
        Intent opened = shadowOf(app).getNextStartedActivity();
        // a_info is present, so a VIEW intent with that link opens, not the launch intent.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/", opened.getDataString());
        JSONObject record = lastRecord("/n");
        assertEquals("Reach out action taken", record.getString("event"));
        // The record carries the button's a_type under action.
        assertEquals("deeplink", record.getJSONObject("attributes").getString("action"));
    }
}
