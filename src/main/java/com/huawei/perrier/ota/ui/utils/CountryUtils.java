/*
 * Returns an upper-case country code, preferring the SIM's country and otherwise using the first
 * system locale, or the default locale before Android N. It returns an empty string when neither
 * source supplies a country.
 */
package com.huawei.perrier.ota.ui.utils;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import com.huawei.perrier.ota.base.util.Logger;

import java.util.Locale;

public class CountryUtils {
    public static String getCountryCode(Context context) {
        String countryCode = "";
        String iso = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Upper-casing uses Locale.ROOT so that locale-specific case rules cannot change the
            // letters. An empty result means there is no SIM country, and the lookup falls through
            // to the locale.
            countryCode = tm.getSimCountryIso().toUpperCase(Locale.ROOT);
            if (!"".equals(countryCode)) {
                Logger.debug("MyApplication", "sim");
                return countryCode;
            }
        }
        Logger.debug("MyApplication", "locale");
        Locale locale;
        // LocaleList exists only from API 24, so older versions read Locale.getDefault instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        if(locale != null && locale.getCountry() != null) {
            iso = locale.getCountry().toUpperCase();
        }
        return iso;
    }

}
