/*
 * Reads and writes strings in the app's default shared preferences, held in a static field that
 * init must set before set or get is called.
 */
package net.meltarel.id.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ToolsStorage
{
    private static SharedPreferences _preferences;

    public static void init(Context context)
    {
        _preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void set(String key, String value)
    {
        // No key?
        if (key == null)
            return;
        if (key.length() == 0)
            return;

        // Store the value
        SharedPreferences.Editor editor = _preferences.edit();
        // A null value deletes the key, so a later get returns null.
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key, a null or empty key and the stored text "null" all read back as null.
     */
    public static String get(String key)
    {
        // No key?
        if (key == null)
            return null;
        if (key.length() == 0)
            return null;

        // Read the value
        String value = _preferences.getString(key, null);

        // If the value is the text "null", return null
        return (value == null) ? null : value.equals("null") ? null : value;
    }
}
