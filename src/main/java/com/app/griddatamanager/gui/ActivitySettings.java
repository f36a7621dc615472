/*
 * Shows one switch bound to the auto_start flag in the default shared preferences. The switch
 * starts from getAutoStart, and each toggle writes the new value back at once. getAutoStart is
 * static, so other code can read the flag without opening this screen; it is false until the user
 * sets it.
 */
package com.app.griddatamanager.gui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.app.griddatamanager.R;

/**
 * Settings: whether Grid starts when the phone does.
 */
public class ActivitySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SwitchCompat swAutoStart = findViewById(R.id.swAutoStart);
        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back.
        swAutoStart.setChecked(getAutoStart(this));
        swAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(ActivitySettings.this).edit()
                        .putBoolean("auto_start", isChecked).apply();
            }
        });
    }

    public static boolean getAutoStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_start", false);
    }
}
