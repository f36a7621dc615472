/*
 * Builds the content URI of the interface statistics table once per process, from the package
 * name, ".interfacestats" and the table name; the context of the first caller fixes it for every
 * later one.
 */
package com.app.griddatamanager.db;

import android.content.Context;
import android.net.Uri;

/**
 * Names the table of per-interface byte counters that InterfaceStatsProvider serves.
 */
public class InterfaceStatsContract {

    public static final String TABLE = "interface_stats";

    private static InterfaceStatsContract instance;

    private final Uri contentUri;

    private InterfaceStatsContract(Context context) {
        contentUri = Uri.parse("content://" + context.getPackageName() + ".interfacestats/" + TABLE);
    }

    public static synchronized InterfaceStatsContract getInstance(Context context) {
        if (instance == null) {
            instance = new InterfaceStatsContract(context);
        }
        return instance;
    }

    public Uri getContentUri() {
        return contentUri;
    }
}
