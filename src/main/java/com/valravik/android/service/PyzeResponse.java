/*
 * Holds the HTTP status and body of one post. PyzePost.send reads a body only for statuses below
 * 400, so error answers carry an empty body.
 */
package com.valravik.android.service;

public class PyzeResponse {
    private final int statusCode;
    private final String body;

    public PyzeResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    // Any answer outside 2xx is an error.
    public boolean hasError() {
        // 200 to 299 inclusive count as success: 204 passes, while 302 and 404 are errors.
        return statusCode < 200 || statusCode > 299;
    }
}
