/*
 * Persists app state in private SharedPreferences: boolean flags go in the file named evrt, and
 * one messages string goes in the file named baab. Reads return false for a missing flag and null
 * for missing messages, including after clearMessages. Every write uses commit, which finishes
 * writing to disk before returning.
 */
package app.web;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    /**
     * Returns a boxed Boolean that is never null, because the default false is supplied.
     */
    public static Boolean getFlag(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("evrt", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public static void saveFlag(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("evrt", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static void saveMessages(Context context, String messages) {
        SharedPreferences preferences = context.getSharedPreferences("baab", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("messages", messages);
        edit.commit();
    }

    public static String getMessages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("baab", Context.MODE_PRIVATE);
        return preferences.getString("messages", null);
    }

    public static void clearMessages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("baab", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("messages");
        edit.commit();
    }
}
