package com.app.griddatamanager.gui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.app.griddatamanager.R;

/**
 * A short guide to the tabs; once left, it no longer opens on its own.
 */
public class UserGuide extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle("User Guide");
        ((TextView) findViewById(R.id.tvText)).setText(R.string.user_guide);
    }

    @Override
    protected void onPause() {
        // Set on every pause, so the guide counts as seen even when it is left by rotation or by
        // switching apps.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("userguide", true).apply();
        super.onPause();
    }
}
