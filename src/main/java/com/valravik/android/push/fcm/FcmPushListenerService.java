/*
 * Receives FCM messages and tokens for the SDK. A data message with both "mid" and "cid" is
 * acknowledged as delivered and then passed to PushNotifier.show. A message missing either id is
 * still shown but not acknowledged, and an empty payload is only logged. A new token goes to the
 * registry at once, or is held in pendingToken until a context is registered.
 */
package com.valravik.android.push.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.PyzeRegistry;
import com.valravik.android.log.PyzeLogger;
import com.valravik.android.push.PushNotifier;
import com.valravik.android.push.model.PushMessage;

import java.util.Map;

public class FcmPushListenerService extends FirebaseMessagingService {

    private static int notificationCount = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        if (data !=null && !data.isEmpty()) {
            String messageId = data.get("mid");
            String campaignId = data.get("cid");
            // The acknowledgement needs both ids, but the display below does not depend on them.
            if(TextUtils.isEmpty(messageId) || TextUtils.isEmpty(campaignId)) {
                PyzeLogger.info("FCM message Id or campaignId is null or empty.");
            } else {
                PyzeLogger.info("FCM message Id: " + messageId + " campaignID: " + campaignId);
                PushNotifier.sendAcknowledgement(messageId, campaignId, "delivered");
            }

            PushMessage pushMessage = new PushMessage(data);
            PushNotifier.show(this, pushMessage);
        } else {
            PyzeLogger.info("FCM data is empty.");
        }
    }

    // Receives a new FCM token; keeps it until the SDK has been initialized.
    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);
        // A non-null registry context is taken as the sign that the SDK has been initialized.
        if(PyzeRegistry.getContext() != null) {
            PyzeRegistry.updatePushToken(registrationId);
        }
        else {
            PyzeLogger.info("Stored the FCM token to use after initialization!");
            PyzeRegistry.pendingToken = registrationId;
        }
    }
}
