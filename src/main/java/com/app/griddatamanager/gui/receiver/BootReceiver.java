/*
 * Resets the stored traffic counters on each boot-completed broadcast and, when the auto-start
 * setting is on, launches the pager screen and posts a notice about it. The reset always runs
 * first, whatever the setting, so stored totals and system snapshots start from zero once the
 * device has restarted. The auto-start path waits four seconds, starts ActivityPager in a new task
 * with the action "auto_start", then posts a dismissible notification whose tap opens the same
 * screen with an "Approve" extra.
 */
package com.app.griddatamanager.gui.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.TypedValue;

import com.app.griddatamanager.R;
import com.app.griddatamanager.db.InterfaceStatsContract;
import com.app.griddatamanager.gui.ActivityPager;
import com.app.griddatamanager.gui.ActivitySettings;

import java.util.Random;

/**
 * Starts custom Activity on boot complete
 */

public class BootReceiver extends BroadcastReceiver {

    private static String TAG = "Grid.BootReceiver";

    private static int ID = 49049433;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            cleanInterfaceStats(context);
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && ActivitySettings.getAutoStart(context)) {

            try
            {
                // Holds the receiver for four seconds before the launch; an interruption only
                // prints its trace and the launch still goes ahead.
                Thread.sleep(4000);
            }
            catch(InterruptedException ie){
                ie.printStackTrace();
            }


            Intent startIntent = new Intent(context, ActivityPager.class);
            // A receiver has no activity task of its own, so starting an activity from its context
            // needs FLAG_ACTIVITY_NEW_TASK.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.setAction("auto_start");
            // A fresh random long goes into RANDOMID on every boot launch.
            startIntent.putExtra("RANDOMID", new Random().nextLong());
            context.startActivity(startIntent);

            showAutoStartNotification(context);
        }
    }

    /**
     * Remove the saved data fro last boot
     * helps avoiding rebooting the phone incrementing same value from last boot till current boot
     * @param context - Application context
     */
    private void cleanInterfaceStats(Context context) {

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();


        values.put("BytesReceived", 0d);
        values.put("BytesSent", 0d);

        values.put("BytesReceivedSystem", 0);
        values.put("BytesSentSystem", 0d);
        // A null selection updates every row, so every interface loses its total and its snapshot.
        // NetStatUpdater then compares the live counters with a snapshot of 0 and counts them
        // whole.
        resolver.update(InterfaceStatsContract.getInstance(context).getContentUri(), values, null, null);


        // Zeroes the allowed and blocked app counts. These are two separate edits, each applied
        // asynchronously.
        SharedPreferences blocking_stat = context.getSharedPreferences("blocking_list", Context.MODE_PRIVATE);
        blocking_stat.edit().putInt("allowed_app", 0).apply();
        blocking_stat.edit().putInt("blocked_app", 0).apply();

    }

    public void showAutoStartNotification(Context context) {

        Intent main = new Intent(context, ActivityPager.class);
        main.putExtra("Approve", true);
        // Request code 4 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. The notify call below also uses id 4, so a repeat replaces the earlier notice.
        PendingIntent pi = PendingIntent.getActivity(context, 4, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        // Resolves the theme attribute colorOff; its value in tv.data becomes the accent colour.
        context.getTheme().resolveAttribute(R.attr.colorOff, tv, true);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_warning_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.msg_autostart))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        // Category and visibility are set only on API 21 and later; VISIBILITY_SECRET keeps the
        // notice off a secure lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET);
        }


        // The style wraps the builder so the expanded view shows the whole message.
        NotificationCompat.BigTextStyle notification = new NotificationCompat.BigTextStyle(builder);
        notification.bigText(context.getString(R.string.msg_autostart));


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(4, notification.build());

    }
}
