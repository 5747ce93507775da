/*
 * Wraps one private SharedPreferences file with typed getters and setters. Named helpers cover the
 * saved credentials, the last chosen service, country and server, the connection start time and
 * the allowed-app set. Writes go through apply, so memory updates at once and the disk write
 * happens in the background. Login state is just whether both stored credential strings are
 * present: setLoggedIn writes them, and setLoggedOut removes them along with the last service.
 * Uptime is the gap between the timestamp stored by setConnectionTime and the moment
 * getConnectionTime is called.
 */
package com.rensavio;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SharedPreferenceHelper {
    /**
     * Every accessor opens this same file name in private mode, so all keys share one namespace.
     */
    private static final String PREF_FILE = "PREF";
    // the user's kill-switch choice, and whether the kill switch is cutting traffic now
    public static final String SHOULD_ENABLE_KS = "SHOULD_ENABLE_KS";
    public static final String KS_IS_ENABLED = "KS_IS_ENABLED";

    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * Always returns true; the stored values are the text the user typed.
     */
    public static boolean setLoggedIn(Context context, String Username, String Password) {
        setSharedPreferenceString(context, "USERNAME", Username);
        setSharedPreferenceString(context, "PASSWORD", Password);
        return true;
    }

    public static boolean setLoggedOut(Context context) {
        // A null string removes the key, which makes isLoggedIn false; LAST_COUNTRY and
        // LAST_SERVER are kept.
        setSharedPreferenceString(context, "USERNAME", null);
        setSharedPreferenceString(context, "PASSWORD", null);
        setSharedPreferenceString(context, "LAST_SERVICE", null);
        return true;
    }

    public static boolean isLoggedIn(Context context) {
        // Both keys must be present; only one of them counts as logged out.
        return getSharedPreferenceString(context, "USERNAME", null) != null && getSharedPreferenceString(context, "PASSWORD", null) != null;
    }

    public static void setSelectedService(Context context, String groupName) {
        setSharedPreferenceString(context, "LAST_SERVICE", groupName);
    }

    public static String getSelectedService(Context context) {
        // Falls back to an empty string when no service has been chosen; the overload below lets
        // the caller pick the fallback.
        return getSharedPreferenceString(context, "LAST_SERVICE", "");
    }

    public static String getSelectedService(Context context, String defaultGroup) {
        return getSharedPreferenceString(context, "LAST_SERVICE", defaultGroup);
    }

    // Sets the Connection Time, saves the current date, to calculate the uptime
    public static void setConnectionTime(Context context) {
        // Local time to the second, in a fixed numeric pattern that getConnectionTime parses back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String CurrentDateTime = sdf.format(new Date());
        setSharedPreferenceString(context, "CONNECTION_TIME", CurrentDateTime);
    }

    // Returns the connection time in HH:mm:ss format
    public static String getConnectionTime(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String CurrentDateTime = sdf.format(new Date());
        // "0" marks that no connection time was ever stored.
        String PrevDateTime = getSharedPreferenceString(context, "CONNECTION_TIME", "0");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date previousDate = new Date();

        try {
            // With no stored time, the current time is parsed, so the gap is about zero. If
            // parsing throws, previousDate keeps the Date made just above, which also gives about
            // zero.
            previousDate = (PrevDateTime.equals("0") ? format.parse(CurrentDateTime) : format.parse(PrevDateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long diff = new Date().getTime() - previousDate.getTime();

        // Minutes and seconds are what remains after whole hours and whole minutes. For example,
        // 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05".
        // Hours are not wrapped at 24, so 90,000,000 ms shows "25:00:00".
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(diff),
                TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))
        );

    }

    public static void setLastCountry(Context context, String country) {
        setSharedPreferenceString(context, "LAST_COUNTRY", country);
    }

    public static String getSelectedCountry(Context context) {
        // "Not Available" is returned as the value itself when nothing was saved, so callers can
        // display it directly.
        return getSharedPreferenceString(context, "LAST_COUNTRY", "Not Available");
    }

    public static void setLastServer(Context context, String server) {
        setSharedPreferenceString(context, "LAST_SERVER", server);
    }

    public static String getSelectedServer(Context context) {
        return getSharedPreferenceString(context, "LAST_SERVER", "Not Available");
    }

    // Package names of the apps that go through the VPN; none means all apps do
    public static void setAllowedApps(Context context, Set<String> packages) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putStringSet("ALLOWED_APPS", packages);
        editor.apply();
    }

    public static Set<String> getAllowedApps(Context context) {
        // Returns a copy, so a caller may change the set without editing the one SharedPreferences
        // holds; an empty set comes back when nothing was saved.
        return new HashSet<>(context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getStringSet("ALLOWED_APPS", new HashSet<>()));
    }
}
