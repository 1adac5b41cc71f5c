/*
 * Puts device settings back to a fixed state: Wi-Fi on, the current time zone written to system
 * settings, automatic time on, the GPS and network location providers off, and installs from
 * unknown sources off. The Wi-Fi, time and unknown-sources steps each sit in their own try block,
 * so a failure there is only logged and later steps still run. An exception from a
 * location-provider call ends the method before the unknown-sources step.
 */
package com.cytavex.android.wizard;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

public class Utils {
    public static void resetUserSettings(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ContentResolver cr = context.getContentResolver();

        try {
            wifi.setWifiEnabled(true);
        } catch (Throwable t) {
            Log.d("UTILS", "can't set wifi");
        }

        try {
            // Calendar.getInstance uses the default time zone, so the ID written back is the zone
            // already in effect.
            Calendar calendar = Calendar.getInstance();
            String tz = calendar.getTimeZone().getID();
            Settings.System.putString(cr, android.content.Intent.ACTION_TIMEZONE_CHANGED, tz);

            Settings.System.putInt(cr, Settings.System.AUTO_TIME, 1);
        } catch (Throwable t) {
            Log.d("UTILS", "can't setup time");
        }

        // GPS
        if (Settings.Secure.isLocationProviderEnabled(cr, "gps")) {
            Settings.Secure.setLocationProviderEnabled(cr, "gps", false);
        }

        // Network
        if (Settings.Secure.isLocationProviderEnabled(cr, "network")) {
            Settings.Secure.setLocationProviderEnabled(cr, "network", false);
        }

        // unknown sources
        try {
            // 0 keeps installing apps from unknown sources off.
            Settings.Secure.putInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        } catch (Throwable t) {
            Log.d("UTILS", "can't setup install non market");
        }
    }

}
