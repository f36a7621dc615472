/*
 * Shows byte counts for the mobile and Wi-Fi interfaces, the share of allowed and blocked apps,
 * and a switch that turns data control on or off. onCreateView stores the widgets in static
 * fields, shows either the first-run dialog or the user guide, registers a connectivity receiver,
 * refreshes once at once, and posts a runnable that refreshes again 3 seconds later and every 5
 * seconds after that. The switch and the "enabled" preference mirror each other: onCheckedChanged
 * writes the preference and starts or stops the service, and onSharedPreferenceChanged moves the
 * switch when the preference changes. The static NetInfoStatus writes to the status banner stored
 * by the latest onCreateView.
 */
package com.app.griddatamanager.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.griddatamanager.R;
import com.app.griddatamanager.db.InterfaceStatsContract;
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.gui.ActivityPager;
import com.app.griddatamanager.gui.ActivitySettings;
import com.app.griddatamanager.gui.ContactUs;
import com.app.griddatamanager.gui.UserGuide;
import com.app.griddatamanager.gui.receiver.NetStatUpdater;
import com.app.griddatamanager.gui.receiver.NetStateReceiver;
import com.app.griddatamanager.gui.receiver.VpnReceiver;
import com.app.griddatamanager.util.NetInfo;
import com.app.griddatamanager.util.SessionManager;
import com.app.griddatamanager.util.Util;
import com.kyleduo.switchbutton.SwitchButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The fragment is its own listener for both the switch and the default preferences, so one
 * instance gets both kinds of change. The preference listener is removed in onDestroy.
 */
public class DataUsageFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "Grid.DataUsageFrag";
    private Activity context;
    /**
     * Preferences file "blocking_list" with the integer counters allowed_app and blocked_app.
     * updateDataUsage reads them, and sets both to 0 whenever data control is off.
     */
    private SharedPreferences blocking_stat;
    public SwitchButton vpnSwitch;
    /**
     * Set true in onCreate and false in onDestroy on API 14 and above. The dialog buttons and the
     * switch-on path check it, so they do nothing once the fragment is destroyed.
     */
    private boolean running = false;
    /**
     * These widgets are static so that the static NetInfoStatus and hideNetStatus can reach them
     * without an instance. Each onCreateView overwrites them with the widgets of the newest view.
     */
    private static TextView tvNetStatus;
    private static TextView mobileTextViewReceived;
    private static TextView mobileTextViewSent;
    private static TextView mobileTextViewTotal;
    private static TextView wifiTextViewReceived;
    private static TextView wifiTextViewSent;
    private static TextView wifiTextViewTotal;
    private static ImageView mobileImage;
    private static ImageView wifiImage;
    private static TextView allowed;
    private static TextView blocked;
    private static ProgressBar allowedBar;
    private static ProgressBar blockedBar;
    private static TextView allowedCount;
    private static TextView blockedCount;
    private static TextView tvSwitchText;
    private SessionManager sessionManager = null;
    private SharedPreferences prefs;
    private AlertDialog dialogFirst = null;
    private NetStateReceiver netStateReceiver;
    /**
     * Tracks whether netStateReceiver is registered, so onResume does not register it a second
     * time right after onCreateView did.
     */
    private boolean receiverRegistered = false;
    private View view;
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates the
     * fragment. Every post of the runnable goes through this handler, so removeCallbacks in
     * onDestroyView can find them.
     */
    private Handler interfaceStatHandler = new Handler();
    /**
     * Column order matters: updateDataUsage reads BytesReceived and BytesSent by position, as
     * indexes 3 and 4.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "InterfaceName",
            "InterfaceAlias",
            "BytesReceived",
            "BytesSent",
            "ShowInList",
            "LastUpdate"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never called, and the menu does not appear.
        setHasOptionsMenu(true);
        running = true;
        // Cached here because the runnable, the dialog handlers and the menu actions all use it
        // later.
        context = getActivity();
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            NetStatUpdater netStatUpdater = new NetStatUpdater();
            // The boolean result is only logged. updateDataUsage runs whether or not any stat was
            // written.
            if (netStatUpdater.updateInterfaceStats(context))
                Log.i(TAG, "Network stat was updated successfully.");
            else
                Log.i(TAG, "No network stat to update.");
            updateDataUsage();
            // Reschedules itself every 5 seconds on the handler that the first post in
            // onCreateView used, until onDestroyView removes these callbacks.
            interfaceStatHandler.postDelayed(this, 5000);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root.
        view = inflater.inflate(R.layout.fragment_data_usage, null);
        sessionManager = new SessionManager(context);
        // Get shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        blocking_stat = context.getSharedPreferences("blocking_list", Context.MODE_PRIVATE);

        // Upgrade
        final boolean initialized = prefs.getBoolean("initialized", false);
        final boolean userguide = prefs.getBoolean("userguide", false);
        // Receives the "initialized" flag as it was read before the first-run dialog can set it.
        VpnReceiver.upgrade(initialized, context);

        // Handle switch off action
        vpnSwitch = view.findViewById(R.id.vpn_switch);
        // Unchecked before the listener is attached, so this does not call onCheckedChanged. The
        // real state is applied further down from the "enabled" preference.
        vpnSwitch.setChecked(false);
        vpnSwitch.setOnCheckedChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // First use
        if (!initialized) {
            // This local view shadows the field and holds only the dialog's content.
            View view = inflater.inflate(R.layout.initialize, null, false);
            TextView tvFirst = view.findViewById(R.id.tvFirst);
            tvFirst.setMovementMethod(LinkMovementMethod.getInstance());

            // The dialog cannot be cancelled, so the user has to choose. Yes stores "initialized"
            // and "auto_start" as true and opens the guide. No finishes the hosting activity.
            dialogFirst = new AlertDialog.Builder(context)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (running) {
                                // User guide
                                prefs.edit().putBoolean("initialized", true).apply();
                                prefs.edit().putBoolean("auto_start", true).apply();
                                // userguide is the value read when the view was created, not a
                                // fresh read.
                                if (!userguide)
                                    launchUserGuide();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (running)
                                context.finish();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Cleared so that onDestroy does not dismiss a dialog that is already
                            // gone.
                            dialogFirst = null;
                        }
                    })
                    .create();
            dialogFirst.show();
        } else if (!userguide)
            launchUserGuide();
        ((ActivityPager) getActivity()).checkExtras(context.getIntent());


        tvNetStatus = view.findViewById(R.id.tvNetStatus);

        // Looks up the same switch and sets the same listener again. Because the listener is
        // attached, a stored true calls onCheckedChanged, which writes "enabled" again and, while
        // running, calls setupVpnService.
        vpnSwitch = view.findViewById(R.id.vpn_switch);
        vpnSwitch.setOnCheckedChangeListener(this);
        boolean enabled = prefs.getBoolean("enabled", false);
        if (vpnSwitch.isChecked() != enabled)
            vpnSwitch.setChecked(enabled);

        mobileTextViewReceived = view.findViewById(R.id.tvMobileReceivedCount);
        mobileTextViewSent = view.findViewById(R.id.tvMobileSentCount);
        mobileTextViewTotal = view.findViewById(R.id.tvMobileTotalCount);
        wifiTextViewReceived = view.findViewById(R.id.tvWifiReceivedCount);
        wifiTextViewSent = view.findViewById(R.id.tvWifiSentCount);
        wifiTextViewTotal = view.findViewById(R.id.tvWifiTotalCount);

        allowed = view.findViewById(R.id.tvTotalAllowed);
        blocked = view.findViewById(R.id.tvTotalBlocked);

        allowedBar = view.findViewById(R.id.allowedProgressBar);
        blockedBar = view.findViewById(R.id.blockedProgressBar);
        allowedCount = view.findViewById(R.id.allowedCount);
        blockedCount = view.findViewById(R.id.blockedCount);

        mobileImage = view.findViewById(R.id.mobileImage);
        wifiImage = view.findViewById(R.id.wifiImage);
        tvSwitchText = view.findViewById(R.id.tvSwitchText);

        // Listen for net statuses
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same receiver instance is unregistered in onPause and registered again in onResume.
        netStateReceiver = new NetStateReceiver();
        // Registered here; onResume registers it again only after onPause has unregistered it.
        context.registerReceiver(netStateReceiver, filter);
        receiverRegistered = true;

        // Fills the views right away, so they are not empty until the first scheduled run 3
        // seconds later.
        updateDataUsage();

        interfaceStatHandler.postDelayed(runnable, 3000);
        return view;
    }

    private void updateDataUsage() {
        NetInfo netInfo = new NetInfo(context);
        NetStatUpdater netStatUpdater = new NetStatUpdater();

        int status = netInfo.getStatus();
        boolean tethering = netInfo.isTetheringActive(context);
        // Mobile figures are looked up only for the interface named ccmni0, and Wi-Fi figures only
        // for wlan0.
        String mobile_name = "ccmni0";
        String wifi_name = "wlan0";
        String select;
        Cursor cursor;

        // Only one network's figures are refreshed per call: TYPE_MOBILE refreshes mobile and
        // TYPE_WIFI refreshes Wi-Fi. Any other status, or active tethering, leaves both sets of
        // views as they were.
        if (status == NetInfo.TYPE_MOBILE && !tethering) {
            // The selection is built by joining strings with the fixed interface name, and no
            // selection arguments are passed.
            select = "InterfaceName='" + mobile_name + "'";
            cursor = context.getContentResolver().query(
                    InterfaceStatsContract.getInstance(context).getContentUri(),
                    PROJECTION,
                    select,
                    null,
                    null);
            // An empty result leaves the views unchanged. The cursor is closed either way.
            if (cursor != null && cursor.moveToFirst()) {
                long bytesReceived = cursor.getLong(3);
                long bytesSent = cursor.getLong(4);
                // The total is received plus sent. For example, 1,500,000 received and 500,000
                // sent give 2,000,000 bytes, which formatFileSize turns into a readable size.
                long bytesTotal = bytesReceived + bytesSent;
                // Display bytes
                mobileTextViewReceived.setText(Formatter.formatFileSize(context, bytesReceived));
                mobileTextViewSent.setText(Formatter.formatFileSize(context, bytesSent));
                mobileTextViewTotal.setText(Formatter.formatFileSize(context, bytesTotal));
            }
            if (cursor != null)
                cursor.close();
        } else if (status == NetInfo.TYPE_WIFI && !tethering) {
            select = "InterfaceName='" + wifi_name + "'";
            cursor = context.getContentResolver().query(
                    InterfaceStatsContract.getInstance(context).getContentUri(),
                    PROJECTION,
                    select,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                long bytesReceived = cursor.getLong(3);
                long bytesSent = cursor.getLong(4);
                long bytesTotal = bytesReceived + bytesSent;
                // Display bytes
                wifiTextViewReceived.setText(Formatter.formatFileSize(context, bytesReceived));
                wifiTextViewSent.setText(Formatter.formatFileSize(context, bytesSent));
                wifiTextViewTotal.setText(Formatter.formatFileSize(context, bytesTotal));
            }
            if (cursor != null)
                cursor.close();
        }

        NumberFormat df;
        // Both counters read as 0 when they are absent, which is also how they stand after a
        // switch-off reset.
        int allowedTtl = blocking_stat.getInt("allowed_app", 0);
        int blockedTtl = blocking_stat.getInt("blocked_app", 0);
        int totalApps = allowedTtl + blockedTtl;
        // The count texts are rewritten on every call, even when both counts are 0.
        allowed.setText(allowedTtl + "\n Allowed Apps");
        blocked.setText(blockedTtl + "\n Blocked Apps");

        // "#.#" keeps at most one decimal digit and drops a trailing zero, so 75.0 shows as "75"
        // and 33.333 as "33.3".
        df = new DecimalFormat("#.#");
        double progress;
        String percent;
        // When no app is counted the bars and texts are left unchanged from the previous refresh,
        // unless the switch-off branch below resets them.
        if (totalApps > 0) {
            // Only reached when totalApps is at least 1, so the division never hits zero. For
            // example, 3 allowed and 1 blocked give 3 * 100 / 4 = 75.0, shown as "75%" and set as
            // bar progress 75.
            progress = ((double) allowedTtl * 100) / totalApps;
            percent = df.format(progress);
            allowedBar.setProgress((int) progress);
            allowedCount.setText(percent + "%\nallowed");

            // With 1 blocked out of 3 apps the text reads "33.3%" while the bar gets the truncated
            // value 33.
            progress = ((double) blockedTtl * 100) / totalApps;
            percent = df.format(progress);
            blockedBar.setProgress((int) progress);
            blockedCount.setText(percent + "%\nblocked");
        }

        // The label names the action the switch would take: "OFF Data Control" while it is on.
        // When it is off, the stored counters are set to 0 and the bars and texts are zeroed, so
        // counting starts from 0 the next time it is turned on.
        if (prefs.getBoolean("enabled", false))
            tvSwitchText.setText("OFF Data Control");
        else {
            tvSwitchText.setText("ON Data Control");
            // Two separate edits, each written in the background by apply. The reads later in this
            // call may already see the new values.
            blocking_stat.edit().putInt("allowed_app", 0).apply();
            blocking_stat.edit().putInt("blocked_app", 0).apply();
            allowedBar.setProgress(0);
            blockedBar.setProgress(0);
            allowedCount.setText("0%\nallowed");
            blockedCount.setText("0%\nblocked");
        }
    }

    /**
     * netStat is one of NetInfo's TYPE_MOBILE, TYPE_WIFI and TYPE_NOT_CONNECTED. Any other value
     * changes nothing. It works on the static views, so it only acts after onCreateView has
     * assigned them.
     */
    public static void NetInfoStatus(int netStat) {
        switch (netStat) {
            case NetInfo.TYPE_NOT_CONNECTED:
                // Each branch shows the banner with its own text and colour, then schedules it to
                // hide 8 seconds later.
                tvNetStatus.setVisibility(View.VISIBLE);
                tvNetStatus.setText("Not connected to any network");
                tvNetStatus.setBackgroundColor(Color.YELLOW);
                hideNetStatus();
                break;
            case NetInfo.TYPE_WIFI:
                tvNetStatus.setVisibility(View.VISIBLE);
                tvNetStatus.setText("Connected to wifi network");
                tvNetStatus.setBackgroundColor(Color.GREEN);
                hideNetStatus();
                break;
            case NetInfo.TYPE_MOBILE:
                tvNetStatus.setVisibility(View.VISIBLE);
                tvNetStatus.setText("Connected to mobile network ");
                tvNetStatus.setBackgroundColor(Color.GREEN);
                hideNetStatus();
                break;

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters on every pause. netStateReceiver is non-null once onCreateView has run, and
        // receiverRegistered is cleared so onResume registers it again.
        if (netStateReceiver != null) {
            context.unregisterReceiver(netStateReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreateView the flag is still true, so nothing is registered
        // twice.
        if (netStateReceiver != null && !receiverRegistered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(netStateReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Each call creates a Handler on the calling thread's Looper and schedules its own hide. If a
     * new banner appears within 8 seconds of another, the earlier timer can hide it sooner than 8
     * seconds.
     */
    private static void hideNetStatus() {
        Runnable runnable = new Runnable() {
            public void run() {
                tvNetStatus.setVisibility(View.INVISIBLE);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 8 * 1000);
    }
    /**
     * Starts the user guide with the clear-top and new-task flags. It is called from the first-run
     * dialog, from onCreateView and from the menu.
     */
    private void launchUserGuide() {
        Intent userguide = new Intent(getActivity(), UserGuide.class);
        userguide.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        userguide.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(userguide);
    }
    @Override
    public void onDestroyView() {
        // Stops the periodic stats refresh; onCreateView starts it again with the new view.
        interfaceStatHandler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        // Below API 14 only the superclass runs. From API 14 on, running is cleared, the
        // preference listener is removed and any open first-run dialog is dismissed first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            super.onDestroy();
        else {
            running = false;
            PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
            if (dialogFirst != null) {
                dialogFirst.dismiss();
                dialogFirst = null;
            }
            super.onDestroy();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG, "Switch=" + isChecked);
        // Writing the preference calls onSharedPreferenceChanged, which finds the switch already
        // matching and does not call setChecked. This keeps the two listeners from calling each
        // other in a loop.
        prefs.edit().putBoolean("enabled", isChecked).apply();
        // Turning on starts the VPN setup through the hosting ActivityPager only while running.
        // Turning off stops SinkholeService whatever the state.
        if (isChecked) {
            if (running)
                ((ActivityPager) getActivity()).setupVpnService();
        } else
            SinkholeService.stop("switch off", getActivity());
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String name) {
        Log.i(TAG, "Preference " + name + "=" + prefs.getAll().get(name));
        // Only "enabled" is acted on. The comparison avoids calling setChecked, and through it
        // onCheckedChanged, when the switch already shows the stored value.
        if ("enabled".equals(name)) {
            boolean enabled = prefs.getBoolean(name, false);
            if (vpnSwitch.isChecked() != enabled)
                vpnSwitch.setChecked(enabled);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only on API 14 and above. On older versions no items appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            inflater.inflate(R.menu.data_usage_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "Menu=" + item.getTitle());
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Runs the same refresh as the timer, at once and in addition to the 5-second
                // schedule.
                updateDataUsage();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(context, ActivitySettings.class));
                return true;
            case R.id.menu_contact_us:
                startActivity(new Intent(context, ContactUs.class));
                return true;
            case R.id.menu_share_app:
                // The chooser offers the share intent built by Util, titled "Share Grid".
                startActivity(Intent.createChooser(Util.getIntentShareUrl(context), "Share Grid"));
                return true;

            case R.id.menu_about:
                Util.getAboutDialog(getContext());
                return true;


            case R.id.menu_user_guide:
                launchUserGuide();
                return true;
        }
        // Items not handled above go to the superclass, which decides the return value.
        return super.onOptionsItemSelected(item);
    }
}
