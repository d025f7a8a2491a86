/*
 * Public face of the SDK. initialize stores the Application in PyzeRegistry and sends a token that
 * arrived early; setPushToken sends or holds a token; setStopped switches every later post off or
 * on; push messages go to PushNotifier. In-app messages are fetched from the server and shown as
 * one dialog per activity. The dialog's buttons only report to the listener, so closing needs a
 * call to onInAppButtonClicked.
 */
package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.valravik.android.events.builder.PyzeEventBuilder;
import com.valravik.android.inapp.templates.ui.InAppMessageUi;
import com.valravik.android.log.PyzeLogger;
import com.valravik.android.push.PushNotifier;
import com.valravik.android.push.model.PushAction;
import com.valravik.android.push.model.PushMessage;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.service.client.PyzePost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PyzeSdk {
    // The in-app message shown on each activity, until one of its buttons is clicked.
    private static final Map<Activity, InAppMessageUi> inAppMessages = new WeakHashMap<>();

    /**
     * Parsed by the PushAction constructor from one entry of a message's buttons array; the dialog
     * shows its title.
     */
    public static class InAppButton extends PushAction {
        public InAppButton(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }
    }

    public static void initialize(Application application) {
        // Set before the token flush, because PyzeRegistry.post returns without sending while
        // context is null.
        PyzeRegistry.context = application;
        if (PyzeRegistry.pendingToken != null) {
            PyzeRegistry.updatePushToken(PyzeRegistry.pendingToken);
            // Cleared after the send, so a later initialize does not send the token again.
            PyzeRegistry.pendingToken = null;
        }
    }

    public static void setPushToken(String token) {
        // Before initialize the token is only kept, and a second early token replaces the first.
        if (PyzeRegistry.getContext() != null) {
            PyzeRegistry.updatePushToken(token);
        } else {
            PyzeRegistry.pendingToken = token;
        }
    }

    public static void showPushNotification(Context context, PushMessage pushMessage) {
        PushNotifier.show(context, pushMessage);
    }

    public static void setStopped(boolean stopped) {
        // PyzePost reads this before each post, so setStopped(false) resumes posting; records
        // skipped in between are never sent later.
        PyzeRegistry.stopped = stopped;
    }

    // Asks the "i" endpoint for the device's in-app messages and shows the first.
    public static void initInAppNotifications(final Activity activity, final InAppMessageUi.ButtonClickListener listener) throws JSONException {
        // Unlike PyzeRegistry.post, this does not wait for initialize: it uses the activity as
        // context, and PyzePost checks only the stopped flag.
        JSONObject record = PyzeEventBuilder.create(activity, "inapp").build(activity);
        // onCallerThread is false, so onResponse runs on a background thread, hence the
        // runOnUiThread below.
        PyzePost.post(activity, "i", record, new PyzePost.Callback() {
            @Override
            public void onResponse(PyzeResponse response) {
                // null comes from PyzePost.send when the request threw; hasError covers any answer
                // outside 2xx.
                if (response == null || response.hasError()) {
                    return;
                }
                try {
                    // Expects a body like {"messages":[...]}. An empty body or a missing messages
                    // key throws JSONException, which is logged below.
                    JSONArray messages = new JSONObject(response.getBody()).getJSONArray("messages");
                    if (messages.length() == 0) {
                        return;
                    }
                    final JSONObject message = messages.getJSONObject(0);
                    final List<InAppButton> buttons = new ArrayList<>();
                    JSONArray buttonArray = message.optJSONArray("buttons");
                    // With no buttons key the list stays empty and the dialog shows no buttons.
                    for (int i = 0; buttonArray != null && i < buttonArray.length(); i++) {
                        buttons.add(new InAppButton(buttonArray.getJSONObject(i)));
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing title or body becomes an empty string through optString.
                            InAppMessageUi ui = new InAppMessageUi(activity, message.optString("title"), message.optString("body"), buttons, listener);
                            // Recorded so that onInAppButtonClicked can find this dialog and
                            // dismiss it.
                            inAppMessages.put(activity, ui);
                            ui.show();
                        }
                    });
                } catch (JSONException e) {
                    PyzeLogger.error("Error while reading the in-app messages", e);
                }
            }
        }, false);
    }

    // Closes the in-app message shown on the activity.
    public static void onInAppButtonClicked(Activity activity) {
        // remove makes a second click, or a click on an activity with no dialog, do nothing.
        InAppMessageUi ui = inAppMessages.remove(activity);
        if (ui != null) {
            ui.dismiss();
        }
    }
}
