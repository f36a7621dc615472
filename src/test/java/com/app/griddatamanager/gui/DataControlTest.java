/*
 * Checks the Data Control side of ActivityPager. This covers the per-network usage counters read
 * from the interface stats provider, the VPN switch that starts SinkholeService for blocked apps,
 * the app list where apps are blocked, the network banner, and what boot and package upgrade do.
 * Tests drive the system side by hand. They install packages through the package manager shadow
 * and insert stats rows. They also answer the VPN consent dialog with a chosen result, start the
 * sinkhole with the last command the app sent, and read the VPN it built from ShadowVpnBuilder.
 */
package com.app.griddatamanager.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.griddatamanager.GridTestBase;
import com.app.griddatamanager.R;
import com.app.griddatamanager.db.InterfaceStatsContract;
import com.app.griddatamanager.db.InterfaceStatsProvider;
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.gui.fragments.DataUsageFragment;
import com.app.griddatamanager.gui.receiver.NetStatUpdater;
import com.app.griddatamanager.stubs.ShadowVpnBuilder;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

public class DataControlTest extends GridTestBase {

    /**
     * The provider's content URI, used to insert, update and read rows.
     */
    private final Uri stats = InterfaceStatsContract.getInstance(app()).getContentUri();

    @Before
    public void initialized() {
        // The system has not approved the VPN yet.
        ShadowVpnService.reset();
        prefs().edit().putBoolean("initialized", true).putBoolean("userguide", true).commit();
    }

    private static ActivityPager pager(Intent intent) {
        return Robolectric.buildActivity(ActivityPager.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SwitchButton vpnSwitch(ActivityPager pager) {
        return pager.findViewById(R.id.vpn_switch);
    }

    private static SharedPreferences blocking() {
        return app().getSharedPreferences("blocking_list", Context.MODE_PRIVATE);
    }

    /**
     * Registers a package that requests INTERNET and is labelled by the part after its last dot,
     * so com.example.chat shows as chat.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * The receivedSystem value goes into both system columns, giving the row's last stored raw
     * counters.
     */
    private void insert(String name, long received, long sent, long receivedSystem) {
        ContentValues values = new ContentValues();
        values.put("InterfaceName", name);
        values.put("BytesReceived", received);
        values.put("BytesSent", sent);
        values.put("BytesReceivedSystem", receivedSystem);
        values.put("BytesSentSystem", receivedSystem);
        app().getContentResolver().insert(stats, values);
    }

    /**
     * Reads BytesReceived, BytesSent and BytesReceivedSystem, in that order, for one interface. It
     * fails the test if there is no row and leaves the cursor open for the caller.
     */
    private Cursor row(String name) {
        Cursor cursor = app().getContentResolver().query(stats, new String[]{"BytesReceived",
                "BytesSent", "BytesReceivedSystem"}, "InterfaceName=?", new String[]{name}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    /** The user answers the system's VPN dialog that setupVpnService opened. */
    private static void answerVpnDialog(ActivityPager pager, int result) {
        // Takes the consent intent the pager started for a result and feeds the chosen result code
        // back to the pager.
        Intent prepare = shadowOf(pager).getNextStartedActivityForResult().intent;
        shadowOf(pager).receiveResult(prepare, result, null);
    }

    /** Runs the sinkhole with the command that was started last, as the system would. */
    private static ServiceController<SinkholeService> runSinkhole(ServiceController<SinkholeService> sinkhole) {
        // Takes the next started service, so a command must have been sent since the last one was
        // read.
        Intent command = nextService();
        assertEquals(SinkholeService.class.getName(), command.getComponent().getClassName());
        // A null controller creates a new service. Passing the running one sends the command to
        // that same instance, as the stop step needs.
        if (sinkhole == null)
            sinkhole = Robolectric.buildService(SinkholeService.class).create();
        // The 0 is the start flags and the 1 is the start id.
        return sinkhole.withIntent(command).startCommand(0, 1);
    }

    /** The stats provider, keeping each cursor that it hands out. */
    public static class KeptCursors extends InterfaceStatsProvider {
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Kept so the test can check afterwards that the screen closed each cursor it read.
            Cursor cursor = super.query(uri, projection, selection, args, order);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void showsTheUsageOfTheNetworkInUse() {
        // Registers the cursor-keeping provider under the stats authority.
        KeptCursors provider = Robolectric.setupContentProvider(KeptCursors.class, stats.getAuthority());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the wlan0 row is shown: 2048 received plus 1024 sent gives the 3072 total.
        insert("wlan0", 2048, 1024, 0);
        ActivityPager pager = pager(null);
        assertEquals(Formatter.formatFileSize(app(), 2048), text(pager, R.id.tvWifiReceivedCount));
        assertEquals(Formatter.formatFileSize(app(), 1024), text(pager, R.id.tvWifiSentCount));
        assertEquals(Formatter.formatFileSize(app(), 3072), text(pager, R.id.tvWifiTotalCount));

        ContentValues values = new ContentValues();
        values.put("BytesReceived", 8192);
        // A null selection updates every row, and the menu refresh must then show 8192.
        app().getContentResolver().update(stats, values, null, null);
        shadowOf(pager).clickMenuItem(R.id.menu_refresh);
        assertEquals(Formatter.formatFileSize(app(), 8192), text(pager, R.id.tvWifiReceivedCount));

        // On mobile with no ccmni0 row, nothing has been counted.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Five seconds of looper time let the timed refresh run on mobile, which must still show 0
        // B there.
        values.put("BytesReceived", 4096);
        app().getContentResolver().update(stats, values, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0 B", text(pager, R.id.tvMobileReceivedCount));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, the timed refresh shows the 4096 stored meanwhile, with no menu click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Formatter.formatFileSize(app(), 4096), text(pager, R.id.tvWifiReceivedCount));
        // Every cursor handed out during the test must have been closed by now.
        for (Cursor cursor : provider.cursors)
            assertTrue(cursor.isClosed());
    }

    @Test
    public void usageStopsRefreshingWhenTheScreenCloses() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        insert("wlan0", 2048, 1024, 0);
        ActivityController<ActivityPager> screen = Robolectric.buildActivity(ActivityPager.class).setup();
        TextView received = screen.get().findViewById(R.id.tvWifiReceivedCount);
        // Once the screen is destroyed, ten seconds of looper time must leave the text at 2048, so
        // no refresh remains scheduled.
        screen.pause().stop().destroy();
        ContentValues values = new ContentValues();
        values.put("BytesReceived", 8192);
        app().getContentResolver().update(stats, values, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Formatter.formatFileSize(app(), 2048), received.getText().toString());
    }

    @Test
    public void dataControlSinksTheBlockedApps() throws IOException {
        install("com.example.chat");
        install("com.example.game");
        // Only the game is blocked. The built VPN must exclude the chat app and this app, so that
        // the game's traffic is the only one routed into it.
        blocking().edit().putBoolean("com.example.game", true).commit();
        ActivityPager pager = pager(null);

        vpnSwitch(pager).setChecked(true);
        assertTrue(prefs().getBoolean("enabled", false));
        // Turning the switch on saves enabled before consent. The OK answer then makes the pager
        // send the start command.
        answerVpnDialog(pager, Activity.RESULT_OK);
        ServiceController<SinkholeService> sinkhole = runSinkhole(null);
        ShadowVpnBuilder vpn = ShadowVpnBuilder.established;
        assertTrue(vpn.disallowedApplications.contains("com.example.chat"));
        assertTrue(vpn.disallowedApplications.contains(app().getPackageName()));
        assertFalse(vpn.disallowedApplications.contains("com.example.game"));
        assertEquals("0.0.0.0/0", vpn.routes.get(0));
        shadowOf(pager).clickMenuItem(R.id.menu_refresh);
        // Of the two installed apps, one is allowed and one blocked, which gives 1 allowed and 50%
        // blocked.
        assertEquals("1\n Allowed Apps", text(pager, R.id.tvTotalAllowed));
        assertEquals("50%\nblocked", text(pager, R.id.blockedCount));
        assertEquals("OFF Data Control", text(pager, R.id.tvSwitchText));

        vpnSwitch(pager).setChecked(false);
        // The stop command goes to the running instance, which must stop itself and close the VPN
        // descriptor.
        runSinkhole(sinkhole);
        assertTrue(shadowOf(sinkhole.get()).isStoppedBySelf());
        assertFalse(ShadowVpnBuilder.descriptor.getFileDescriptor().valid());
        shadowOf(pager).clickMenuItem(R.id.menu_refresh);
        assertEquals("0%\nblocked", text(pager, R.id.blockedCount));
        // After the stop, the screen shows 0% and blocking_list holds 0 blocked apps.
        assertEquals(0, blocking().getInt("blocked_app", -1));
    }

    @Test
    public void refusingTheVpnTurnsDataControlOff() {
        ActivityPager pager = pager(null);
        vpnSwitch(pager).setChecked(true);
        // Cancelling consent must switch both the enabled preference and the switch back off.
        answerVpnDialog(pager, Activity.RESULT_CANCELED);
        assertFalse(prefs().getBoolean("enabled", true));
        assertFalse(vpnSwitch(pager).isChecked());
    }

    @Test
    public void blockingAnAppIsKeptAndRebuildsTheSinkhole() {
        install("com.example.chat");
        // With enabled already true, opening the pager sends the start command without the switch.
        prefs().edit().putBoolean("enabled", true).commit();
        ActivityPager pager = pager(null);
        runSinkhole(null);
        // That start counts the one installed app as allowed.
        assertEquals(1, blocking().getInt("allowed_app", -1));

        ListView apps = pager.findViewById(R.id.lvApps);
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("chat", ((TextView) row.findViewById(R.id.tvAppName)).getText().toString());
        ((SwitchButton) row.findViewById(R.id.swBlocked)).setChecked(true);
        // The click above must save the block under the package name and send a new start command.
        // That start counts one blocked app, and the app is no longer excluded from the VPN.
        assertTrue(blocking().getBoolean("com.example.chat", false));
        runSinkhole(null);
        assertEquals(1, blocking().getInt("blocked_app", -1));
        assertFalse(ShadowVpnBuilder.established.disallowedApplications.contains("com.example.chat"));
    }

    @Test
    public void bannerShowsTheNetworkInUse() {
        ActivityPager pager = pager(null);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The banner follows the connectivity broadcast, which the idle delivers.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected to wifi network", text(pager, R.id.tvNetStatus));
        setNetwork(-1);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not connected to any network", text(pager, R.id.tvNetStatus));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.tvNetStatus).getVisibility());
    }

    @Test
    public void bootResetsTheCountersAndAsksForApproval() {
        // Boot must zero this row's counters and the allowed count, both seeded at non-zero
        // values.
        insert("wlan0", 500, 500, 500);
        blocking().edit().putInt("allowed_app", 3).commit();
        prefs().edit().putBoolean("auto_start", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, row("wlan0").getLong(0));
        assertEquals(0, blocking().getInt("allowed_app", -1));
        // With auto_start on, boot starts an activity whose action is auto_start and posts
        // notification 4, whose tap opens the pager.
        assertEquals("auto_start", nextStarted().getAction());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(4);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityPager.class.getName(), tap.getComponent().getClassName());
        ActivityPager pager = pager(tap);
        // The pager opened from the tap asks for consent at once. After OK exactly one start
        // command follows, and the switch and the enabled preference end up on.
        answerVpnDialog(pager, Activity.RESULT_OK);
        runSinkhole(null);
        assertNull(nextService());
        assertTrue(ShadowVpnBuilder.established.disallowedApplications.contains(app().getPackageName()));
        assertTrue(vpnSwitch(pager).isChecked());
        assertTrue(prefs().getBoolean("enabled", false));
    }

    @Test
    public void bootWithoutAutoStartOpensNothing() {
        blocking().edit().putInt("blocked_app", 3).commit();
        // Without auto_start, boot still zeroes the blocked count but starts no activity.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, blocking().getInt("blocked_app", -1));
        assertNull(nextStarted());
    }

    @Test
    public void upgradeStartsDataControlAgainOnce() {
        // With a stored version and enabled true, the first replace broadcast restarts the
        // sinkhole. The second must send nothing, so the restart happens once.
        prefs().edit().putInt("version", 4).putBoolean("enabled", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        runSinkhole(null);
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextService());
    }

    @Test
    public void counterThatWentDownCountsAsNewTraffic() throws IOException {
        String name = null;
        long received = 0;
        // Picks an interface with traffic from /proc/self/net/dev. A data line splits on colons
        // and spaces into 17 fields: the name, then 16 counters, with received bytes at index 1
        // and sent bytes at index 9. The last such line wins.
        for (String line : Files.readAllLines(Paths.get("/proc/self/net/dev"))) {
            String[] fields = line.trim().split("[:\\s]+");
            if (fields.length == 17 && Long.parseLong(fields[1]) > 0 && Long.parseLong(fields[9]) > 0) {
                name = fields[0];
                received = Long.parseLong(fields[1]);
            }
        }
        // The stored system counter is set far above the live one, so the live count looks like a
        // reset counter. For a live count R, the stored 1000 is expected to grow to at least 1000
        // + R.
        insert(name, 1000, 1000, Long.MAX_VALUE / 2);
        assertTrue(new NetStatUpdater().updateInterfaceStats(app()));
        Cursor cursor = row(name);
        assertTrue(cursor.getLong(0) >= 1000 + received);
        // The stored system value must now be at least R and below the seeded value, so it was
        // replaced rather than kept.
        assertTrue(cursor.getLong(2) >= received && cursor.getLong(2) < Long.MAX_VALUE / 2);

        // Only interfaces with traffic get a row.
        Cursor all = app().getContentResolver().query(stats, new String[]{"BytesReceivedSystem",
                "BytesSentSystem"}, null, null, null);
        // Each stored row must have a non-zero sum of its system counters.
        while (all.moveToNext())
            assertTrue(all.getLong(0) + all.getLong(1) > 0);
    }
}
