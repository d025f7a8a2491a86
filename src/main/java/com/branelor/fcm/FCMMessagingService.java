/*
 * Firebase calls both overrides on its own schedule, possibly before the app has set the
 * controller up. Each one forwards to the shared controller instance with no checks of its own.
 */
package com.branelor.fcm;

import com.branelor.analytics.pyze.SCPyzeManagerControllerImpl;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's messaging service: hands push messages and new tokens to the SDK controller.
 */
public class FCMMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SCPyzeManagerControllerImpl.getInstance().showPyzePushNotification(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        SCPyzeManagerControllerImpl.getInstance().setPushToken(token);
    }
}
