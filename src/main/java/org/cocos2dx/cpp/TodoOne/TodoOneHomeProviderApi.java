/*
 * Reads and writes key/value rows through a content provider at a fixed URI, using the Cocos2dx
 * activity context. Rows are matched on the "_key" column, and their data lives in "_value".
 * replaceShareDB acts as an upsert: it queries first, inserts when the query yields null and
 * updates otherwise. getTimerElapsedTime gathers the values of all timer keys into one
 * comma-separated string.
 */
package org.cocos2dx.cpp.TodoOne;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TodoOneHomeProviderApi {
    private static String PROVIDER_URI = "content://com.enuma.todoone.provider";

    public static void replaceShareDB(String key, String value) {
        // A row whose stored value is null also reads as missing here, which leads to an insert
        // rather than an update.
        if (queryShareDB(key, null) == null) {
            insertShareDB(key, value);
            return;
        }
        updateShareDB(key, value);
    }

    public static void insertShareDB(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("_key", key);
        values.put("_value", value);
        Cocos2dxActivity.getContext().getContentResolver().insert(Uri.parse(PROVIDER_URI), values);
    }

    public static void updateShareDB(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("_key", key);
        values.put("_value", value);
        Cocos2dxActivity.getContext().getContentResolver().update(Uri.parse(PROVIDER_URI), values, "_key = ?", new String[]{key});
    }

    /**
     * The value argument is the fallback returned when no row matches or the cursor is null. Only
     * the first matching row is read.
     */
    public static String queryShareDB(String key, String value) {
        Cursor c = Cocos2dxActivity.getContext().getContentResolver().query(Uri.parse(PROVIDER_URI), null, "_key = ?", new String[]{key}, null);
        if (c != null && c.getCount() != 0) {
            c.moveToNext();
            value = c.getString(c.getColumnIndex("_value"));
        }
        if (c != null) {
            c.close();
        }
        return value;
    }

    public static String getTimerElapsedTime() {
        // The LIKE pattern with a trailing % matches keys that start with the prefix.
        Cursor c = Cocos2dxActivity.getContext().getContentResolver().query(Uri.parse(PROVIDER_URI), null, "_key like ?", new String[]{"TIMER_ELAPSED_TIME%"}, null);
        if (c == null || c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            // Returns null, not an empty string, when nothing matches.
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("_key")).indexOf("TIMER_ELAPSED_TIME") != -1) {
                list.add(c.getString(c.getColumnIndex("_value")));
            }
        }
        c.close();
        // For example, values "30" and "45" give "30,45".
        return String.join(",", list);
    }
}
