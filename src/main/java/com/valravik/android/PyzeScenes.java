/*
 * Posts a "scene" record with the scene's name and its seconds to the s endpoint.
 */
package com.valravik.android;

import org.json.JSONException;

public class PyzeScenes {
    public void trackScene(String sceneName, double seconds) throws JSONException {
        PyzeRegistry.post("s", "scene", "scene", sceneName, "seconds", seconds);
    }
}
