/*
 * Callers create one builder per record and build it once. They then add their own fields to the
 * returned object before posting, as PyzeRegistry.post and PyzeSdk.initInAppNotifications do.
 */
package com.valravik.android.events.builder;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

// Starts a record with what every record carries: its type, the app's package and the time.
public class PyzeEventBuilder {
    private final String type;

    private PyzeEventBuilder(String type) {
        this.type = type;
    }

    public static PyzeEventBuilder create(Context context, String type) {
        return new PyzeEventBuilder(type);
    }

    public JSONObject build(Context context) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("type", type);
        record.put("package", context.getPackageName());
        // Milliseconds since the epoch on the device clock, taken when the record is built, not
        // when it is sent.
        record.put("time", System.currentTimeMillis());
        return record;
    }
}
