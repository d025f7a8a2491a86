/*
 * post does the stopped check and picks the thread, and send makes the request and turns every
 * failure into null. The callback gets that result on whichever thread ran send.
 */
package com.valravik.android.service.client;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valravik.android.PyzeRegistry;
import com.valravik.android.log.PyzeLogger;
import com.valravik.android.service.PyzeResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

// Posts JSON to the server that the app's meta-data SERVER_URL names, plus the endpoint.
public class PyzePost {
    public static final String SERVER_URL = "com.valravik.android.SERVER_URL";

    public interface Callback {
        void onResponse(PyzeResponse response);
    }

    // Sends nothing while the SDK is stopped. The callback, if any, gets the answer or null.
    public static void post(final Context context, final String endpoint, final JSONObject json, final Callback callback, boolean onCallerThread) {
        // Checked only here, so a post already running when setStopped(true) arrives still
        // completes. A post skipped here never calls its callback.
        if (PyzeRegistry.stopped) {
            return;
        }
        Runnable request = new Runnable() {
            @Override
            public void run() {
                PyzeResponse response = send(context, endpoint, json);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        };
        // true runs send on the caller's thread, which then waits for the whole round trip,
        // callback included.
        if (onCallerThread) {
            request.run();
        } else {
            new Thread(request).start();
        }
    }

    private static PyzeResponse send(Context context, String endpoint, JSONObject json) {
        try {
            // Read on every send. A missing meta-data bundle or key makes this request fail and
            // return null through the catch below.
            String server = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
            HttpURLConnection connection = (HttpURLConnection) new URL(server + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The JSON text goes out as UTF-8 bytes.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            int statusCode = connection.getResponseCode();
            String body = "";
            // For 400 and above, getInputStream throws, so the body is left empty;
            // HttpURLConnection gives that text only through getErrorStream.
            if (statusCode < 400) {
                // The \A delimiter matches only at the start of input, so one next() returns the
                // whole stream; an empty stream has no token and gives "".
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    body = scanner.hasNext() ? scanner.next() : "";
                }
            }
            return new PyzeResponse(statusCode, body);
        } catch (Exception e) {
            PyzeLogger.error("Posting to " + endpoint + " failed", e);
            return null;
        }
    }
}
