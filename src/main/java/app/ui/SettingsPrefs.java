/*
 * Reads and writes typed values in two SharedPreferences files. The writers store only into
 * "settingsMessage" and commit with apply(). Most getters check "settingsMessage" first and fall
 * back to "settings", so a written key shadows the same key in "settings". Missing keys give 0
 * from getFloat and getInt, null from getInteger and getString, and false from getBoolean, which
 * reads "settingsMessage" only.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {

    /**
     * The contains() check guards each read, so the 0 default appears only for absent keys; a key
     * stored under another type makes the typed getter throw ClassCastException.
     */
    public static float getFloat(String key, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getFloat(key,0);

        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getFloat(key,0);
        else
            return 0;
    }

    public static void putString(String key, Context context, String val)
    {
        SharedPreferences sPref = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, val);
        // apply() updates the in-memory preferences at once, so later getters see the value, and
        // writes to disk in the background with no result reported.
        ed.apply();
    }
    public static void putInt(String key, Context context, int val)
    {
        SharedPreferences sPref = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(key, val);
        ed.apply();
    }
    public static void putBoolean(String key, Context context, boolean val)
    {
        SharedPreferences sPref = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(key, val);
        ed.apply();
    }
    public static int getInt(String key, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getInt(key,0);

        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getInt(key,0);
        else
            return 0;
    }
    /**
     * Unlike getInt, this tells a missing key (null) apart from a stored 0.
     */
    public static Integer getInteger(String key, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getInt(key,0);

        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getInt(key,0);

        return null;
    }

    public static String getString(String key, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getString(key,null);

        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sp.contains(key))
            return sp.getString(key,null);
        else
            return null;
    }

    /**
     * The result is never null: absent keys, and keys present only in "settings", give false.
     */
    public static Boolean getBoolean(String key, Context context)
    {
        SharedPreferences sPref = context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
        return sPref.contains(key) && sPref.getBoolean(key, false);
    }


}
