/*
 * Starts and stops a VPN interface on request. start and stop send the service an intent with a
 * command and a reason. onStartCommand builds a new interface for "start" or stops the service for
 * anything else, and it closes the old descriptor only after the swap. startVpn routes all IPv4
 * traffic into the interface but excludes this app and each app not marked blocked in
 * blocking_list, and it records how many apps were allowed and blocked. getApps supplies the
 * candidate apps, and the Applications tab lists the same set.
 */
package com.app.griddatamanager.firewall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.app.griddatamanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Data control: a VPN whose interface takes the traffic of the blocked apps and never forwards it.
 * Allowed apps and this app are kept out of it, so they reach the network as usual.
 */
public class SinkholeService extends VpnService {

    private static final String TAG = "Grid.SinkholeService";
    private static final String EXTRA_COMMAND = "Command";
    private static final String EXTRA_REASON = "Reason";

    /**
     * Descriptor of the current interface, or null when none is up; it is kept so the next command
     * or onDestroy can close it.
     */
    private ParcelFileDescriptor vpn = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting a service that was running, so it starts again.
        String command = intent == null ? "start" : intent.getStringExtra(EXTRA_COMMAND);
        Log.i(TAG, "Command=" + command + " reason="
                + (intent == null ? null : intent.getStringExtra(EXTRA_REASON)));
        // A new interface is established before the old one closes, so no blocked traffic slips out.
        ParcelFileDescriptor previous = vpn;
        // Any other command, including null when the extra is absent, stops the service.
        if ("start".equals(command)) {
            vpn = startVpn();
        } else {
            vpn = null;
            stopSelf();
        }
        close(previous);
        // START_STICKY lets the system restart the service after it is killed; that restart brings
        // the null intent handled above.
        return START_STICKY;
    }

    private ParcelFileDescriptor startVpn() {
        SharedPreferences blocking = getSharedPreferences("blocking_list", Context.MODE_PRIVATE);
        int allowed = 0;
        int blocked = 0;

        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.addAddress("10.1.10.1", 32);
        builder.addRoute("0.0.0.0", 0);
        try {
            // This app is excluded first, so its own traffic never enters the interface.
            builder.addDisallowedApplication(getPackageName());
            for (ApplicationInfo app : getApps(this)) {
                // A missing entry reads as false, so an app the user never toggled is allowed and
                // excluded from the VPN.
                if (blocking.getBoolean(app.packageName, false)) {
                    blocked++;
                } else {
                    allowed++;
                    builder.addDisallowedApplication(app.packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        // For example 3 blocked and 12 allowed are stored as blocked_app=3 and allowed_app=12;
        // apply writes them in the background.
        blocking.edit().putInt("allowed_app", allowed).putInt("blocked_app", blocked).apply();
        // establish returns null when the VPN has not been approved through VpnService.prepare or
        // the approval was revoked.
        return builder.establish();
    }

    private static void close(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closing the descriptor tears the interface down.
        close(vpn);
        vpn = null;
        super.onDestroy();
    }

    /**
     * The installed apps that ask for internet access, this app aside, sorted by label.
     */
    public static List<ApplicationInfo> getApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        // GET_PERMISSIONS fills requestedPermissions; a package that requests none has it null,
        // hence the null check.
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions != null && !info.packageName.equals(context.getPackageName())
                    && Arrays.asList(info.requestedPermissions).contains(android.Manifest.permission.INTERNET)) {
                apps.add(info.applicationInfo);
            }
        }
        // The labels set the order here, so the Applications list shows apps alphabetically by
        // display name.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        return apps;
    }

    public static void start(String reason, Context context) {
        command("start", reason, context);
    }

    public static void stop(String reason, Context context) {
        command("stop", reason, context);
    }

    /**
     * The reason reaches only the log line in onStartCommand.
     */
    private static void command(String command, String reason, Context context) {
        Intent intent = new Intent(context, SinkholeService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_REASON, reason);
        // Each call produces a fresh onStartCommand, so repeated start commands rebuild the
        // interface from the current preferences.
        context.startService(intent);
    }
}
