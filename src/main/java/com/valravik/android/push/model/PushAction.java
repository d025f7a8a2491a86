/*
 * Holds one push notification button read from JSON: its label, its id, and the action type and
 * info sent when it is tapped.
 */
package com.valravik.android.push.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAction {
    public String title;
    public String id;
    public String type;
    public String info;

    public PushAction() {
    }

    /**
     * getString throws JSONException if any of the four keys is missing, so no half-filled action
     * is built.
     */
    public PushAction(JSONObject jsonObject) throws JSONException {
        this.title = jsonObject.getString("btnName");
        this.id = jsonObject.getString("btnId");
        this.type = jsonObject.getString("a_type");
        this.info = jsonObject.getString("a_info");
    }
}
