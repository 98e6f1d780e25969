/*
 * Parses a campaign JSON object whose "apps" array lists the apps to promote, keeping their order,
 * and pairs each entry with how many times that app was already shown. The counts come from a
 * private SharedPreferences file keyed by package name. The constructor throws JSONException if
 * the root has no "apps" array or an entry lacks a field, so no partly built Campaign is ever
 * returned.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps to promote, in order (JSON format in README.md).
 */
class Campaign {

    /**
     * SharedPreferences: how many times each app, by package name, was shown.
     */
    static final String DISPLAY_COUNTS = "com.veldanix.promotion.DISPLAY_COUNTS";

    private final List<App> apps = new ArrayList<App>();

    Campaign(Context context, String json) throws JSONException {
        SharedPreferences counts = context.getSharedPreferences(DISPLAY_COUNTS,
                Context.MODE_PRIVATE);
        JSONArray array = new JSONObject(json).getJSONArray("apps");
        for (int i = 0; i < array.length(); i++) {
            apps.add(new App(array.getJSONObject(i), counts));
        }
    }

    List<App> getApps() {
        return apps;
    }

    static class App {
        private final String packageName;
        private final String imageUrl;
        private final int displayLimit;
        private final int displayCount;

        App(JSONObject json, SharedPreferences counts) throws JSONException {
            packageName = json.getString("packageName");
            imageUrl = json.getString("imageUrl");
            displayLimit = json.getInt("displayLimit");
            // Apps never shown default to 0; the count is read once into a final field, so later
            // writes to the preferences don't change this App.
            displayCount = counts.getInt(packageName, 0);
        }

        String getPackageName() {
            return packageName;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getDisplayLimit() {
            return displayLimit;
        }

        int getDisplayCount() {
            return displayCount;
        }
    }
}
