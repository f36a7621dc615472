/*
 * Keeps running per-interface byte totals in a content provider that survive kernel counter
 * resets. updateInterfaceStats first calls updateDataMap, which reads /proc/self/net/dev and
 * refreshes a static map with each interface's current receive and transmit byte counters. For
 * every interface with traffic, it then looks up that interface's row. Growth since the stored
 * system snapshot is added to the stored total, and both the total and a new snapshot are written
 * back; an interface with no row gets a new one. The map is static, so it is shared by all
 * instances and kept between calls. getAliasForName turns name prefixes into display labels, and
 * getRunningInterfaceName probes each sysfs interface with ifconfig.
 */
package com.app.griddatamanager.gui.receiver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.app.griddatamanager.R;
import com.app.griddatamanager.db.InterfaceStatsContract;
import com.app.griddatamanager.model.InterfaceStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetStatUpdater {


    private static String TAG = "Grid.NetStateUpdater";

    /**
     * The cursor is read by position, so this order matters: 0 is _id, 2 and 3 are the stored
     * totals, 4 and 5 are the last system snapshots.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "InterfaceName",
            "BytesReceived",
            "BytesSent",
            "BytesReceivedSystem",
            "BytesSentSystem",
            "InterfaceAlias"};
    private static final String INTERFACE_FILE = "/proc/self/net/dev";

    /**
     * Matches an interface name, a colon and exactly sixteen integer fields, so header lines are
     * skipped. Group 2 is the first receive field (received bytes) and group 10 the first transmit
     * field (sent bytes).
     */
    private static final Pattern LINE_PATTERN = Pattern
            .compile("^(.*?):\\s*([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)"
                    + "\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)"
                    + "\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)$");
    /**
     * Keyed by trimmed interface name. Entries are only ever added or updated, never removed, so
     * an interface that disappears keeps its last counters.
     */
    private static final Map<String, InterfaceStats> sInterfacesStatsMap = new ConcurrentHashMap<String, InterfaceStats>();
    public boolean updateInterfaceStats(Context context) {
        ContentResolver resolver = context.getContentResolver();
        boolean updateIssued = false;
        ContentValues values;
        long deviceStateReceivedData, deviceStateSentData;
        long dbSavedReceivedData, dbSavedSentData;
        long lastStateReceivedData, lastStateSentData;
        long receivedData, sentData;
        long diffReceived, diffSent;

        updateDataMap();

        Collection<InterfaceStats> statsCollection = sInterfacesStatsMap.values();
        for (InterfaceStats stats : statsCollection) {
            deviceStateReceivedData = stats.getBytesReceived();
            deviceStateSentData = stats.getBytesSent();

            // Interfaces with both counters at zero produce no query and no write.
            if (deviceStateReceivedData <= 0 && deviceStateSentData <= 0) {
                continue;
            }
            Log.i(TAG, "Interface Name: " + stats.getInterfaceName() + "  Received: " + deviceStateReceivedData + "Sent: " + deviceStateSentData);

            Cursor statCursor = resolver.query(InterfaceStatsContract.getInstance(context).getContentUri(), PROJECTION, "InterfaceName=?", new String[]{stats.getInterfaceName()}, null);

            if (statCursor != null && statCursor.getCount() != 0) {
                statCursor.moveToFirst();
                dbSavedReceivedData = statCursor.getLong(2);
                dbSavedSentData = statCursor.getLong(3);

                lastStateReceivedData = statCursor.getLong(4);
                lastStateSentData = statCursor.getLong(5);

                // Example: snapshot 5000, live counter 8000, stored total 20000 gives a diff of
                // 3000 and a new total of 23000. If the live counter is 1200, below the snapshot,
                // the counter has restarted, so the whole 1200 counts as new traffic.
                if (lastStateReceivedData <= deviceStateReceivedData) {
                    diffReceived = deviceStateReceivedData - lastStateReceivedData;
                } else {
                    diffReceived = deviceStateReceivedData;
                }
                if (lastStateSentData <= deviceStateSentData) {
                    diffSent = deviceStateSentData - lastStateSentData;
                } else {
                    diffSent = deviceStateSentData;
                }

                receivedData = diffReceived + dbSavedReceivedData;
                sentData = diffSent + dbSavedSentData;

                // With no growth nothing is written. The cursor is closed here because continue
                // skips the close at the end of the loop.
                if (diffReceived + diffSent == 0) {
                    statCursor.close();
                    continue;
                }

                // Tells the caller that at least one row was written during this pass.
                updateIssued = true;

                values = new ContentValues();
                values.put("BytesReceived", receivedData);
                values.put("BytesSent", sentData);
                values.put("BytesReceivedSystem", deviceStateReceivedData);
                values.put("BytesSentSystem", deviceStateSentData);


                // The row is matched by the _id read from the cursor. Its snapshot becomes the
                // live counters, so the next pass measures growth from here.
                resolver.update(InterfaceStatsContract.getInstance(context).getContentUri(), values, "_id=" + statCursor.getLong(0), null);
            } else {
                // The interface is seen for the first time, or the query gave no cursor. Its total
                // and its snapshot both start at the live counter values.
                updateIssued = true;
                values = new ContentValues();
                values.put("InterfaceName", stats.getInterfaceName());
                values.put("InterfaceAlias", getAliasForName(context, stats.getInterfaceName()));
                values.put("BytesReceived", deviceStateReceivedData);
                values.put("BytesSent", deviceStateSentData);
                values.put("BytesReceivedSystem", deviceStateReceivedData);
                values.put("BytesSentSystem", deviceStateSentData);
                resolver.insert(InterfaceStatsContract.getInstance(context).getContentUri(), values);
            }
            if (statCursor != null)
                statCursor.close();
        }


        return updateIssued;
    }

    /**
     * Reads every line into a list before parsing any of them. If the file cannot be opened, the
     * map keeps its old values; if a read fails midway, the lines already read are still parsed.
     */
    private static void updateDataMap() {
        FileReader fstream = null;
        String line;
        ArrayList<String> dataList = new ArrayList<String>();
        long received;
        long sent;
        BufferedReader br;
        InterfaceStats interfaceStats;
        String interfaceName;

        try {

            fstream = new FileReader(INTERFACE_FILE);
            if (fstream != null) {

                // Create the BufferedReader object
                br = new BufferedReader(fstream, 500);

                try {
                    while ((line = br.readLine()) != null) {
                        dataList.add(line);
                    }
                } catch (IOException e) {
                    Log.i(TAG, " " + e.toString());
                }

                try {
                    br.close();
                    fstream.close();
                } catch (IOException e) {
                    Log.i(TAG, e.toString());
                }
            } else {
                Log.i(TAG, "Unable to read network interface file from this device.");
            }
        } catch (FileNotFoundException ex) {
            Log.i(TAG, "Network interface file not found on this device.");
        }

        for (String dat : dataList) {

            // Using regex to split the interface info into different parts:
            Matcher m = LINE_PATTERN.matcher(dat);

            if (m.matches()) {
                interfaceName = m.group(1).trim();
                received = Long.parseLong(m.group(2));
                sent = Long.parseLong(m.group(10));

                // The existing object is reused, so only its two counters change.
                interfaceStats = sInterfacesStatsMap.get(interfaceName);
                if (interfaceStats == null) {
                    interfaceStats = new InterfaceStats(interfaceName);
                    sInterfacesStatsMap.put(interfaceName, interfaceStats);
                }
                interfaceStats.setBytesReceived(received);
                interfaceStats.setBytesSent(sent);
            }
        }
    }

    /**
     * Prefixes are tested in order and the first match wins, otherwise the name itself is
     * returned. For example, "rmnet0" gets the 3G label and "wlan0" stays "wlan0".
     */
    public static String getAliasForName(Context context, String name) {
        String alias = name;
        if (name.startsWith("tiwlan")) {
            alias = context.getString(R.string.provider_interface_alias_wifi);
        } else if (name.startsWith("rmnet")) {
            alias = context.getString(R.string.provider_interface_alias_3g);
        } else if (name.startsWith("eth")) {
            alias = context.getString(R.string.provider_interface_alias_ethernet);
        } else if (name.startsWith("wl0.1")) {
            alias = context.getString(R.string.provider_interface_alias_wifi_tether);
        }
        return alias;
    }

    /**
     * Returns the first directory under /sys/class/net, other than names containing "tun", whose
     * ifconfig output has a line with "running" and without "loopback"; it returns null if none
     * qualifies.
     */
    public String getRunningInterfaceName() {
        String interfaceName = null;
        // Get list of network devices from sysfs
        File root = new File("/sys/class/net/");
        Process ifc;
        BufferedReader stdInput;
        String[] commandName;
        String ifstatus;
        File[] list = root.listFiles();
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory() && !list[i].getName().contains("tun")) {

                    try {
                        commandName = new String[2];
                        commandName[0] = "ifconfig";
                        commandName[1] = list[i].getName();
                        ifc = Runtime.getRuntime().exec(commandName);
                        stdInput = new BufferedReader(new InputStreamReader(ifc.getInputStream()));
                        // The process is waited on before its output is read; an IO or interrupt
                        // error is printed and the loop moves on to the next interface.
                        ifc.waitFor();
                        while ((ifstatus = stdInput.readLine()) != null) {

                            if (!ifstatus.contains("loopback")) {
                                if (ifstatus.contains("running")) {
                                    stdInput.close();
                                    ifc.destroy();
                                    return list[i].getName();
                                }
                            }
                        }
                        stdInput.close();
                        ifc.destroy();
                    } catch (IOException | InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return interfaceName;
    }
}
