/*
 * Reads and writes the four string halves that AesCrypto uses for its IV and salt, each kept in a
 * private SharedPreferences file. The two IV halves share one file under two different keys, while
 * each salt half has a file of its own. Every getter returns null when nothing is stored. Every
 * setter writes synchronously with commit, so the next read sees the new value.
 */
package com.huawei.perrier.ota.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <b>CryptoPrefs is a class for managing persisted parameters.</b>
 */
public class CryptoPrefs {

    public static String getIvFirstHalf(Context context)
    {
        // Returns null when the key is absent. AesCrypto treats that as missing and regenerates
        // the whole IV.
        SharedPreferences prefs = context.getSharedPreferences("iv_parameters_file", Context.MODE_PRIVATE);
        return prefs.getString("iv_parameters", null);
    }

    public static void setIvFirstHalf(Context context, String ivStr)
    {
        SharedPreferences prefs = context.getSharedPreferences("iv_parameters_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iv_parameters", ivStr);
        // commit writes to storage before returning, so the value survives even if the process
        // ends right after this call.
        editor.commit();
    }

    public static String getIvSecondHalf(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("iv_parameters_file", Context.MODE_PRIVATE);
        // The second IV half lives in the same file as the first, under the key suffixed with _2.
        return prefs.getString("iv_parameters_2", null);
    }

    public static void setIvSecondHalf(Context context, String ivStr)
    {
        SharedPreferences prefs = context.getSharedPreferences("iv_parameters_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("iv_parameters_2", ivStr);
        editor.commit();
    }

    public static String getSaltFirstHalf(Context context)
    {
        // Unlike the IV halves, each salt half has its own preferences file.
        SharedPreferences prefs = context.getSharedPreferences("salt_value_1_file", Context.MODE_PRIVATE);
        return prefs.getString("salt_value_1", null);
    }

    public static void setSaltFirstHalf(Context context, String saltStr1)
    {
        SharedPreferences prefs = context.getSharedPreferences("salt_value_1_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("salt_value_1", saltStr1);
        editor.commit();
    }

    public static String getSaltSecondHalf(Context context)
    {
        // Returns null when nothing is stored, which makes AesCrypto regenerate the whole salt.
        SharedPreferences prefs = context.getSharedPreferences("salt_value_2_file", Context.MODE_PRIVATE);
        return prefs.getString("salt_value_2", null);
    }

    public static void setSaltSecondHalf(Context context, String saltStr2)
    {
        SharedPreferences prefs = context.getSharedPreferences("salt_value_2_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("salt_value_2", saltStr2);
        editor.commit();
    }
}
