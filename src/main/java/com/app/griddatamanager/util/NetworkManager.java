package com.app.griddatamanager.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Checks off the UI thread whether a mobile or Wi-Fi network is connected.
 */
public class NetworkManager extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // True for any state NetInfo reports other than TYPE_NOT_CONNECTED, whether mobile or
        // Wi-Fi.
        return new NetInfo(context).getStatus() != NetInfo.TYPE_NOT_CONNECTED;
    }
}
