/*
 * Sends a custom event as an "event" record to the e endpoint, with its title and a JSON copy of
 * the attributes.
 */
package com.valravik.android;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeEvents {
    public static void trackEvent(String eventTitle, HashMap<String, Object> attributes) throws JSONException {
        PyzeRegistry.post("e", "event", "event", eventTitle, "attributes", new JSONObject(attributes));
    }
}
