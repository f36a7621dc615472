/*
 * Reports connectivity for the app: getStatus maps the active network to one of three local
 * constants, and isTetheringActive checks the Wi-Fi hotspot state through reflection. getInstance
 * lazily builds a single shared instance under the class lock.
 */
package com.app.griddatamanager.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class NetInfo {
    private static NetInfo instance;

    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_NOT_CONNECTED = 2;

    private final ConnectivityManager cm;

    /**
     * Later calls ignore ctx and return the instance built from the first call.
     */
    public static synchronized NetInfo getInstance(Context ctx) {
        if (instance == null) {
            instance = new NetInfo(ctx);
        }
        return instance;
    }

    public NetInfo(Context ctx) {
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public int getStatus() {
        // This is also the result for network types other than mobile and Wi-Fi.
        int status = TYPE_NOT_CONNECTED;

        NetworkInfo nwi = cm.getActiveNetworkInfo();
        if (nwi != null) {
            switch (nwi.getType()) {
                case (ConnectivityManager.TYPE_MOBILE):
                    status = TYPE_MOBILE;
                    break;
                case (ConnectivityManager.TYPE_WIFI):
                    status = TYPE_WIFI;
                    break;
                default:
                    break;
            }
        }
        return status;
    }
    public boolean isTetheringActive(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // The method is looked up by name through reflection; any failure, such as its
            // absence, falls through to false.
            final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(manager);
        }
        catch (final Throwable ignored) {}

        return false;
    }
}
