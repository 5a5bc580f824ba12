/*
 * Wraps one private SharedPreferences file, chosen by name, with typed getters and setters; each
 * setter writes one key through apply.
 */
package com.meltevia.loadcell.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one preferences file. A missing key reads as "", false or 0.
 */
public class SharedPreferenceHelper {

    private final SharedPreferences preferences;

    public SharedPreferenceHelper(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void addString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after an add sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key returns an empty string, so callers cannot tell it from a stored empty
        // value.
        return preferences.getString(key, "");
    }

    public void addBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void addInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
