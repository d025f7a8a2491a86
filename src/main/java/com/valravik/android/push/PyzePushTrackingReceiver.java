/*
 * Reads the extras a_type, a_info, messageId, campaignId and pnid from the intent. It then
 * acknowledges the tap, cancels the notification and starts an activity, in that order.
 */
package com.valravik.android.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

// A tap on a push notification or its button: reported, the notification removed, a link opened.
public class PyzePushTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A plain tap carries no a_type, so it is reported as "opened"; a button tap reports its
        // own type, for example "deeplink".
        String actionType = intent.getStringExtra("a_type");
        String actionInfo = intent.getStringExtra("a_info");
        PushNotifier.sendAcknowledgement(intent.getStringExtra("messageId"), intent.getStringExtra("campaignId"), TextUtils.isEmpty(actionType) ? "opened" : actionType);

        // A button tap does not auto-cancel the notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // pnid must match the id the notification was posted with; a missing extra gives 0.
            notificationManager.cancel(intent.getIntExtra("pnid", 0));
        }

        Intent open = TextUtils.isEmpty(actionInfo)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(actionInfo));
        // getLaunchIntentForPackage gives null when the app has no launcher activity, and then
        // nothing is opened.
        if (open != null) {
            // NEW_TASK is needed to start an activity from a context that is not an activity, such
            // as this receiver's.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        }
    }
}
