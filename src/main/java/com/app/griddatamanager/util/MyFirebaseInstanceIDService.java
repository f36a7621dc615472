/*
 * Handles Firebase instance-ID token refreshes by saving the newest token in the app's default
 * shared preferences, so it outlasts restarts.
 */
package com.app.griddatamanager.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "Grid.InstanceID";
    private SharedPreferences prefs;

    @Override
    public void onTokenRefresh() {
        // The refreshed token is logged and kept as fcm_token.
        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "token is " + refreshToken);
        storeToken(refreshToken);
    }

    private void storeToken(String token) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes asynchronously without blocking. A null token removes the key rather than
        // storing a value.
        prefs.edit().putString("fcm_token", token).apply();
    }
}
