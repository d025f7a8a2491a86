/*
 * Contract the app uses for the analytics and push SDK: setup on the Application and on an
 * Activity, push tokens and messages, stopping, and event and scene tracking. Its tests expect
 * stopPyze to silence every later post.
 */
package com.branelor.analytics.pyze;

import android.app.Activity;
import android.app.Application;

import com.branelor.fcm.FCMMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public interface SCPyzeManagerController
{
    void initPyzeIfNeeded(Application app);

    void initPyzeInAppNotificationIfNeeded(Activity activity);

    void setPushToken(String pushToken);

    boolean showPyzePushNotification(FCMMessagingService service, RemoteMessage remoteMessage);

    void stopPyze();

    void trackCustomEvent(String eventTitle, HashMap<String, Object> attr);

    void trackScene(String sceneName, double seconds);
}
