/*
 * Two static helpers that each take a Context: one builds a plain-text share intent naming this
 * app's store page, the other shows an About dialog with the app name and build version.
 */
package com.app.griddatamanager.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.app.griddatamanager.BuildConfig;
import com.app.griddatamanager.R;

public class Util {

    /**
     * Only builds the intent and does not start it. The text is a store address ending in this
     * package's name, so it follows whatever package the context runs as.
     */
    public static Intent getIntentShareUrl(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return intent;
    }

    /**
     * Despite the get prefix, nothing is returned: the dialog is built and shown at once, and its
     * OK button only dismisses it.
     */
    public static void getAboutDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage("Version " + BuildConfig.VERSION_NAME)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
