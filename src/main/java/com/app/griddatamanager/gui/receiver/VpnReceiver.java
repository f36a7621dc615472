package com.app.griddatamanager.gui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.griddatamanager.BuildConfig;
import com.app.griddatamanager.firewall.SinkholeService;

/**
 * Brings data control back after the app is replaced by a new version.
 */
public class VpnReceiver extends BroadcastReceiver {

    private static final String TAG = "Grid.VpnReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // This broadcast only reaches an app that was installed before, so initialized is
            // passed as true.
            upgrade(true, context);
        }
    }

    /**
     * Runs once per version code: an install that was initialized with data control on gets its
     * sinkhole started again.
     */
    public static void upgrade(boolean initialized, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks an install where no version has been stored yet.
        int oldVersion = prefs.getInt("version", -1);
        if (oldVersion == BuildConfig.VERSION_CODE)
            return;
        Log.i(TAG, "Upgrade from " + oldVersion + " to " + BuildConfig.VERSION_CODE);
        if (initialized && prefs.getBoolean("enabled", false))
            SinkholeService.start("upgrade", context);
        // Stored after the start request, so each version code triggers the restart only once.
        prefs.edit().putInt("version", BuildConfig.VERSION_CODE).apply();
    }
}
