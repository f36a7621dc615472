/*
 * Shows the contact_us string resource in the shared text layout under the title "Contact Us"; the
 * screen does nothing else.
 */
package com.app.griddatamanager.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.app.griddatamanager.R;

public class ContactUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle("Contact Us");
        ((TextView) findViewById(R.id.tvText)).setText(R.string.contact_us);
    }
}
