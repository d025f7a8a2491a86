/*
 * Singleton that writes longs into the "com.valravik.android" preferences, the same file the push
 * test reads n-msSince1970 from. It takes its context from PyzeRegistry, so it needs
 * PyzeSdk.initialize to have run.
 */
package com.valravik.android.storage;

import android.content.Context;

import com.valravik.android.PyzeRegistry;

/**
 * The SDK's values, kept in the SharedPreferences of the SDK's context.
 */
public class PyzeStorage {
    private static final PyzeStorage INSTANCE = new PyzeStorage();

    public static PyzeStorage getInstance() {
        return INSTANCE;
    }

    public void put(String key, long value) {
        // apply changes the in-memory preferences at once and writes to disk in the background.
        PyzeRegistry.getContext().getSharedPreferences("com.valravik.android", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
