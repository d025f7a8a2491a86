/*
 * Turns incoming push payloads into system notifications and reports push actions back to the
 * service. show either forwards the message to a registered listener or calls showNotification.
 * showNotification downloads an optional image and then builds the notification, using the channel
 * variant on API 26 and above instead of the compat builder. Every tap target, the body and each
 * action button, is a one-shot broadcast to PyzePushTrackingReceiver carrying the message id,
 * campaign id, notification id, action type and action info. sendAcknowledgement posts an event
 * describing a delivery or an action and stores the time of the last successful post.
 */
package com.valravik.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valravik.android.PyzeRegistry;
import com.valravik.android.PyzeUtils;
import com.valravik.android.events.builder.PyzeEventBuilder;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.log.PyzeLogger;
import com.valravik.android.push.model.PushAction;
import com.valravik.android.push.model.PushMessage;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.storage.PyzeStorage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifier {
    // When set, incoming push messages are handed to it instead of being shown here.
    private static PushMessageListener sdkListener;

    /**
     * Passing null restores the default of showing the notification here.
     */
    public static void setPushMessageListener(PushMessageListener listener) {
        sdkListener = listener;
    }

    /**
     * The extras use the keys messageId, campaignId, pnid, a_type and a_info; action buttons build
     * the same intent with their own type and info.
     */
    private static PendingIntent createPendingIntent(Context context, String messageId, String campaignId, int pnId, String actionType, String actionInfo) {

        Intent trackingIntent = new Intent(context, PyzePushTrackingReceiver.class);
        trackingIntent.putExtra("messageId", messageId);
        trackingIntent.putExtra("campaignId", campaignId);
        trackingIntent.putExtra("pnid", pnId);
        trackingIntent.putExtra("a_type", actionType);
        trackingIntent.putExtra("a_info", actionInfo);

        trackingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the notification id, so intents for different notifications stay
        // distinct rather than being merged, because Android matches PendingIntents by request
        // code and intent but not by extras. FLAG_ONE_SHOT lets the intent be sent only once.
        return PendingIntent.getBroadcast(context, pnId, trackingIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    public static void show(Context context, PushMessage pushMessage) {
        if(sdkListener != null) {
            sdkListener.onPushMessage(pushMessage);
        }
        else {
            showNotification(context, pushMessage);
        }
    }

    /**
     * Sends one "n" post per call. action must not be null, because it is compared with
     * "delivered" while the event is built.
     */
    public static void sendAcknowledgement(final String messageId, final String campaignId, final String action) {
        try {
            final Context context = PyzeRegistry.getContext();
            // Without a message id or a registry context, nothing is sent.
            if(TextUtils.isEmpty(messageId) || context == null) {
                return;
            }
            JSONObject pushNotificationProperties = new JSONObject();
            JSONObject campaign = new JSONObject();
            campaign.put("messageId", PyzeUtils.normalizeMessageId(messageId));
            campaign.put("campaignId", campaignId);
            pushNotificationProperties.put("campaign", campaign);
            pushNotificationProperties.put("action", action);

            JSONObject jsonObject = PyzeEventBuilder.create(context, "event").build(context);
            // "delivered" maps to the opened event name; any other action maps to the action-taken
            // name.
            jsonObject.put("event", action.equals("delivered") ? "Push notification opened" : "Reach out action taken");
            jsonObject.put("attributes", pushNotificationProperties);
            PyzePost.post(context, "n", jsonObject, new PyzePost.Callback() {
                @Override
                public void onResponse(PyzeResponse response) {
                    // A missing or failed response leaves the stored time unchanged.
                    if (response == null || response.hasError()) {
                        PyzeLogger.warn("Some problem occured. Please follow the setup instructions.");
                        return;
                    }
                    // Records, under n-msSince1970, the time of the last successful post.
                    PyzeStorage.getInstance().put("n-msSince1970", System.currentTimeMillis());
                    if (response.getStatusCode() > 0) PyzeLogger.info("Push acknowledge success for action: " + action + " status code:" + response.getStatusCode());
                }
            }, false);
        } catch(JSONException e) {
            PyzeLogger.error("Error while saving device traits", e);
        }
    }

    public static void showNotification(final Context context, final PushMessage message) {
        // With an image, the notification is built from the download callbacks, so it appears only
        // once the download ends. A failed download still shows it, without the picture.
        if(message.imageUrl != null && !TextUtils.isEmpty(message.imageUrl)) {
            PyzeImageDownloader.Listener listener = new PyzeImageDownloader.Listener() {
                @Override
                public void onDownloadFailed(PyzeImageDownloader.ImageError error) {
                    buildLegacyNotification(context, message.messageId, message.campaignId, message.title, message.body, null, message.actionType, message.actionInfo, message.actions);
                }
                @Override
                public void onImageDownloaded(Bitmap bitmap, int layout) {
                    buildLegacyNotification(context, message.messageId, message.campaignId, message.title, message.body, bitmap, message.actionType, message.actionInfo, message.actions);
                }
                @Override
                public void onDownloadStarted(int layout) {}
            };
            new PyzeImageDownloader(listener).download(message.imageUrl, false, 1111);
        } else {
            buildLegacyNotification(context, message.messageId, message.campaignId, message.title, message.body, null, message.actionType, message.actionInfo, message.actions);
        }
    }

    private static void buildLegacyNotification(Context context, String messageId, String campaignId, String title, String message, Bitmap imageBitmap, String actionType, String actionInfo, List<PushAction> actions) {
        // Notification channels exist from API 26 on, so those devices take the channel path and
        // never reach the compat code below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            buildChannelNotification(context, messageId, campaignId, title, message, imageBitmap, actionType, actionInfo, actions);
            return;
        }
        int icon = PyzeUtils.getNotificationIcon(context);

        long dateTime = System.currentTimeMillis();
        // The cast keeps the low 32 bits of the current millisecond time, so the value can be
        // negative. It serves both as the notify id and as the base request code.
        int pushNotificationId = (int) dateTime;
        PendingIntent intent = createPendingIntent(context, messageId, campaignId, pushNotificationId, actionType, actionInfo);
        NotificationCompat.Style style;
        // Without a picture, the full body is shown as expandable text; with one, the body becomes
        // the picture's summary line.
        if(imageBitmap == null) {
            style = new NotificationCompat.BigTextStyle().bigText(message);
        } else {
            style = new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap).setSummaryText(message);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(icon)
                .setWhen(dateTime)
                .setContentIntent(intent)
                .setStyle(style);
        if(actions != null) {
            // Buttons get request codes id+1, id+2 and so on, distinct from the body's code id, so
            // each button keeps its own extras.
            int i = 1;
            for (PushAction action : actions) {
                Intent trackingIntent = new Intent(context, PyzePushTrackingReceiver.class);
                trackingIntent.putExtra("messageId", messageId);
                trackingIntent.putExtra("campaignId", campaignId);
                trackingIntent.putExtra("pnid", pushNotificationId);
                trackingIntent.putExtra("a_type", action.type);
                trackingIntent.putExtra("a_info", action.info);
                PendingIntent openIntent = PendingIntent.getBroadcast(context, pushNotificationId + (i++), trackingIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(0, action.title, openIntent);
            }
        }
        Notification n = builder.build();

        // Auto cancel removes the notification when it is tapped; sound and vibration use the
        // device defaults.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the notification service is unavailable, the notification is dropped without an
        // error.
        if(notificationManager != null) {
            notificationManager.notify(pushNotificationId, n);
        }
    }

    private static void buildChannelNotification(Context context, String messageId, String campaignId, String title, String message, Bitmap imageBitmap, String actionType, String actionInfo, List<PushAction> actions) {
        int icon = PyzeUtils.getNotificationIcon(context);

        long dateTime = System.currentTimeMillis();
        int pushNotificationId = (int) dateTime;
        PendingIntent intent = createPendingIntent(context, messageId, campaignId, pushNotificationId, actionType, actionInfo);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id is the package name plus ".pyze" and must match setChannelId below.
        // Creating a channel that already exists does not add a second one, so repeating this for
        // each notification is harmless.
        NotificationChannel channel = new NotificationChannel(context.getPackageName() + ".pyze", "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("General App Notifications");
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Style style;
        if(imageBitmap == null) {
            style = new Notification.BigTextStyle().bigText(message);
        } else {
            style = new Notification.BigPictureStyle().bigPicture(imageBitmap)
                    .setSummaryText(message);
        }
        // Same content, style and tap target as the compat path, but built with the platform
        // builder so that the channel can be set.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(icon)
                .setWhen(dateTime)
                .setContentIntent(intent)
                .setStyle(style)
                .setChannelId(context.getPackageName() + ".pyze");
        // Request codes are id+1, id+2 and so on, as in the compat path.
        if(actions != null) {
            int i = 1;
            for (PushAction action : actions) {
                Intent trackingIntent = new Intent(context, PyzePushTrackingReceiver.class);
                trackingIntent.putExtra("messageId", messageId);
                trackingIntent.putExtra("campaignId", campaignId);
                trackingIntent.putExtra("pnid", pushNotificationId);
                trackingIntent.putExtra("a_type", action.type);
                trackingIntent.putExtra("a_info", action.info);
                PendingIntent openIntent = PendingIntent.getBroadcast(context, pushNotificationId + (i++), trackingIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(0, action.title, openIntent);
            }
        }
        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        if(notificationManager != null) {
            notificationManager.notify(pushNotificationId, n);
        }
    }

}
