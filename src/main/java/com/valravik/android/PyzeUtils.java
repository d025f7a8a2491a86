/*
 * Small helpers: trimming a message id, so " m1 " becomes "m1", and picking the notification icon.
 */
package com.valravik.android;

import android.content.Context;

public class PyzeUtils {
    public static String normalizeMessageId(String messageId) {
        return messageId.trim();
    }

    // Notifications carry the app's own icon.
    public static int getNotificationIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
