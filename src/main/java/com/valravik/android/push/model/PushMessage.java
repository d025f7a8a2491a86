/*
 * Copies a push message's data map into fields key by key: mid, cid, title, body, imageUrl, a_type
 * and a_info. actions is JSON array text parsed into PushAction objects. A missing key leaves its
 * field null.
 */
package com.valravik.android.push.model;

import com.valravik.android.log.PyzeLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PushMessage {
    /**
     * Kept as received, surrounding spaces included.
     */
    public String messageId;
    public String campaignId;
    public String title;
    public String body;
    public String imageUrl;
    public String actionType;
    public String actionInfo;
    /**
     * null when the data has no actions key; empty or partial after a parse error.
     */
    public List<PushAction> actions;

    public PushMessage(Map<String, String> data) {
        this.messageId = data.get("mid");
        this.campaignId = data.get("cid");
        this.title = data.get("title");
        this.body = data.get("body");
        this.imageUrl = data.get("imageUrl");
        this.actionType = data.get("a_type");
        this.actionInfo = data.get("a_info");
        // A malformed action ends the reading; those read before it are kept.
        if (data.get("actions") != null) {
            this.actions = new ArrayList<>();
            try {
                // The tests' BUTTONS text gives two PushAction objects; text that is not a JSON
                // array leaves actions empty.
                JSONArray array = new JSONArray(data.get("actions"));
                for (int i = 0; i < array.length(); i++) {
                    actions.add(new PushAction(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                PyzeLogger.error("Error while reading the push actions", e);
            }
        }
    }
}
