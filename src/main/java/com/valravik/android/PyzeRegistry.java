/*
 * Holds the SDK's shared static state and the common posting path. initialize fills context,
 * pendingToken keeps a token that came before it, and stopped makes PyzePost send nothing. stopped
 * is volatile because whatever thread calls PyzePost.post reads it.
 */
package com.valravik.android;

import android.content.Context;

import com.valravik.android.events.builder.PyzeEventBuilder;
import com.valravik.android.log.PyzeLogger;
import com.valravik.android.service.client.PyzePost;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeRegistry {
    /**
     * Set only by PyzeSdk.initialize, and cleared by the tests. PyzeStorage also takes its context
     * from here.
     */
    static Context context;
    /**
     * Set by PyzeSdk.setPushToken while there is no context; PyzeSdk.initialize sends it and then
     * clears it.
     */
    public static String pendingToken;
    public static volatile boolean stopped;

    public static Context getContext() {
        return context;
    }

    /**
     * Errors building the record are logged, not thrown, so callers such as PyzeSdk.setPushToken
     * need no try.
     */
    public static void updatePushToken(String token) {
        try {
            post("t", "token", "token", token);
        } catch (JSONException e) {
            PyzeLogger.error("Error while sending the push token", e);
        }
    }

    // Posts a record of the type, with the fields given as name and value, to the endpoint.
    // Before initialization there is no context, and nothing is posted.
    static void post(String endpoint, String type, Object... fields) throws JSONException {
        if (context == null) {
            return;
        }
        JSONObject record = PyzeEventBuilder.create(context, type).build(context);
        // fields alternate name and value: post("t", "token", "token", "abc") adds "token":"abc"
        // after type, package and time, and a field named like one of those overwrites it.
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        // With no callback and onCallerThread false, PyzePost sends on a new thread and nobody
        // reads the answer.
        PyzePost.post(context, endpoint, record, null, false);
    }
}
