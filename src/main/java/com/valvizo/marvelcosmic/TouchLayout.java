/*
 * Keeps the position, scale and opacity of on-screen touch controls in private SharedPreferences,
 * along with two flags: whether the editor was seen and whether d-pad movement is on. The
 * constructor fills items from the caller's defaults and then calls load, which overlays stored
 * values by id onto those entries. save writes every item back as a JSON array. The art, selected,
 * held and pressStart fields are never written by save.
 */
package com.valvizo.marvelcosmic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TouchLayout {
    private static final String PREFS = "spex_touch_layout";
    private static final String KEY_VERSION = "version";
    private static final String KEY_EDITOR_SEEN = "editor_seen";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_MOVEMENT = "movement";
    /**
     * Changing this number makes the next load discard the stored items and save the defaults
     * passed to the constructor instead.
     */
    private static final int LAYOUT_VERSION = 5;

    final Map<String, Item> items = new HashMap<>();
    private final SharedPreferences prefs;

    TouchLayout(Context context, Map<String, Item> defaults) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults must be in the map before load, because load only updates ids already present
        // and skips stored ids that have no default.
        items.putAll(defaults);
        load();
    }

    boolean isEditorSeen() {
        return prefs.getBoolean(KEY_EDITOR_SEEN, false);
    }

    void setEditorSeen(boolean seen) {
        prefs.edit().putBoolean(KEY_EDITOR_SEEN, seen).apply();
    }

    boolean isDpadMovement() {
        return prefs.getBoolean(KEY_MOVEMENT, false);
    }

    void setDpadMovement(boolean enabled) {
        prefs.edit().putBoolean(KEY_MOVEMENT, enabled).apply();
    }

    Item get(String id) {
        return items.get(id);
    }

    /**
     * Replaces every entry and persists at once, leaving the version key as it is.
     */
    void resetToDefaults(Map<String, Item> defaults) {
        items.clear();
        items.putAll(defaults);
        save();
    }

    void load() {
        // A layout stored under another version is replaced by the current items.
        if (prefs.getInt(KEY_VERSION, 0) != LAYOUT_VERSION) {
            prefs.edit().putInt(KEY_VERSION, LAYOUT_VERSION).apply();
            save();
            return;
        }
        String data = prefs.getString(KEY_ITEMS, null);
        // Missing or empty data leaves the defaults untouched.
        if (data == null || data.length() == 0) return;
        // A malformed entry or missing key throws and ends the loop, so entries read before it
        // keep their stored values and the rest keep defaults.
        try {
            JSONArray array = new JSONArray(data);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                String id = object.getString("id");
                Item item = items.get(id);
                if (item == null) continue;
                // JSON numbers are read as double and narrowed to float.
                item.x = (float) object.getDouble("x");
                item.y = (float) object.getDouble("y");
                item.scale = (float) object.getDouble("scale");
                item.opacity = (float) object.getDouble("opacity");
            }
        } catch (Exception ignored) {}
    }

    void save() {
        JSONArray array = new JSONArray();
        // HashMap iteration order is unspecified, but load matches entries by id, so array order
        // does not matter.
        for (Item item : items.values()) {
            try {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("x", item.x);
                object.put("y", item.y);
                object.put("scale", item.scale);
                object.put("opacity", item.opacity);
                array.put(object);
            } catch (Exception ignored) {}
        }
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    static final class Item {
        String id;
        float x;
        float y;
        float scale;
        float opacity;
        String art;
        boolean selected;
        boolean held;
        long pressStart;

        Item(String id, float x, float y, float scale, float opacity, String art) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.opacity = opacity;
            this.art = art;
        }

        /**
         * The copy keeps selected but starts with held false and pressStart 0.
         */
        Item copy() {
            Item copy = new Item(id, x, y, scale, opacity, art);
            copy.selected = selected;
            return copy;
        }

        void beginPress() {
            held = true;
            // uptimeMillis excludes deep sleep, so hold time must be measured against the same
            // clock.
            pressStart = SystemClock.uptimeMillis();
        }

        void endPress() {
            held = false;
            pressStart = 0;
        }
    }
}
