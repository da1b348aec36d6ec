/*
 * Moves values from two older private preference files into the preferences returned by
 * AppPreferences.getPreferences, renaming or rewriting a few keys along the way. Each method reads
 * every entry of its old file and stages it in an editor for the new store. It then removes the
 * moved keys from the old file and commits that file first. Finally it forces the standalone flag
 * to false and commits the new store. The two methods differ only in which file they read and
 * which keys they change.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenor.commonutils.R;


import java.util.ArrayList;
import java.util.Map;

public class MigrationUtil {

    /**
     * Both editors are opened before any reads, and nothing is written until the commits at the
     * end, so a key already present in the new store is overwritten by the old file's value.
     */
    public static void migrateSharedPreferences(Context context) {

        SharedPreferences oldPrefs = context.getSharedPreferences("NCheckCloudPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editorOld = oldPrefs.edit();

        SharedPreferences.Editor editorNew = AppPreferences.getPreferences(context).edit();

        Map<String, ?> keys = oldPrefs.getAll();

        ArrayList<String> copiedKeys = new ArrayList<>();

        if (keys.size() > 0) {
            for (Map.Entry<String, ?> item : keys.entrySet()) {

                String key = item.getKey();

                if (item.getValue() instanceof String) {
                    // String values under the old username key are stored under the new username
                    // key; every other string keeps its key.
                    if (key.equals(context.getString(R.string.device_username_key_old))) {
                        editorNew.putString(context.getString(R.string.device_username_key), "" + item.getValue());
                    } else {
                        editorNew.putString(key, "" + item.getValue());
                    }
                } else if (item.getValue() instanceof Integer) {
                    editorNew.putInt(key, (int) item.getValue());
                } else if (item.getValue() instanceof Boolean) {
                    editorNew.putBoolean(key, (boolean) item.getValue());
                } else if (item.getValue() instanceof Float) {
                    editorNew.putFloat(key, (float) item.getValue());
                }

                // Every key is listed for removal whether or not a type branch matched, so values
                // of other types, such as Long or string sets, leave the old file without being
                // written to the new one.
                copiedKeys.add(key);
            }

            for (String key : copiedKeys) {
                editorOld.remove(key);
            }

            // The old file is committed before the new store, and the boolean results of both
            // commit calls are ignored.
            editorOld.commit();
        }

        // This runs even when the old file was empty, so every call leaves the standalone flag
        // false.
        editorNew.putBoolean(context.getString(R.string.standalone_key), false);

        editorNew.commit();
    }

    /**
     * This follows the same flow as migrateSharedPreferences but reads the guard file, uses its
     * own old username key, rewrites integer resolution keys and renames the capture sound flag.
     */
    public static void migrateSharedPreferencesForGuard(Context context) {

        SharedPreferences oldPrefs = context.getSharedPreferences("NCheckGuardPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editorOld = oldPrefs.edit();

        SharedPreferences.Editor editorNew = AppPreferences.getPreferences(context).edit();

        Map<String, ?> keys = oldPrefs.getAll();

        ArrayList<String> copiedKeys = new ArrayList<>();

        if (keys.size() > 0) {
            for (Map.Entry<String, ?> item : keys.entrySet()) {

                String key = item.getKey();

                if (item.getValue() instanceof String) {
                    if (key.equals(context.getString(R.string.device_username_key_old_guard))) {
                        editorNew.putString(context.getString(R.string.device_username_key), "" + item.getValue());
                    } else {
                        editorNew.putString(key, "" + item.getValue());
                    }
                } else if (item.getValue() instanceof Integer) {
                    // Keys containing the "_1" names are checked first because they also contain
                    // the plain names. "RESOLUTION_WIDTH_1" loses its last two characters and
                    // becomes "RESOLUTION_WIDTH", while an old "RESOLUTION_WIDTH" becomes
                    // "RESOLUTION_WIDTH_TEST", so the two old values never collide in the new
                    // store. "RESOLUTION_WIDTH_12" would become "RESOLUTION_WIDTH_".
                    if (key.contains("RESOLUTION_WIDTH_1") || key.contains("RESOLUTION_HEIGHT_1")) {
                        String newKey = key.substring(0, key.length() - 2);
                        editorNew.putInt(newKey, (int) item.getValue());
                    } else if (key.contains("RESOLUTION_WIDTH")) {
                        String newKey = key + "_TEST";
                        editorNew.putInt(newKey, (int) item.getValue());
                    } else if (key.contains("RESOLUTION_HEIGHT")) {
                        String newKey = key + "_TEST";
                        editorNew.putInt(newKey, (int) item.getValue());
                    } else {
                        editorNew.putInt(key, (int) item.getValue());
                    }
                } else if (item.getValue() instanceof Boolean) {
                    // The old capture sound flag is stored under the current capture sound key;
                    // other booleans keep their keys.
                    if (key.equals(context.getString(R.string.capture_sound_key_old_guard))) {
                        editorNew.putBoolean(context.getString(R.string.capture_sound_key), (boolean) item.getValue());
                    } else {
                        editorNew.putBoolean(key, (boolean) item.getValue());
                    }
                } else if (item.getValue() instanceof Float) {
                    editorNew.putFloat(key, (float) item.getValue());
                }

                copiedKeys.add(key);
            }

            for (String key : copiedKeys) {
                editorOld.remove(key);
            }

            editorOld.commit();
        }

        editorNew.putBoolean(context.getString(R.string.standalone_key), false);

        editorNew.commit();
    }
}
