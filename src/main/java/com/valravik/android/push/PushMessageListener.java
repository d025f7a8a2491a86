/*
 * When set through PushNotifier.setPushMessageListener, the tests expect it to receive each
 * message instead of a notification.
 */
package com.valravik.android.push;

import com.valravik.android.push.model.PushMessage;

public interface PushMessageListener {
    void onPushMessage(PushMessage pushMessage);
}
