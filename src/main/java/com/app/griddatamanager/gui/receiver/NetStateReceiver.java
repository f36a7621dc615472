/*
 * On every broadcast, builds a new NetInfo from the receiving context and passes its status to
 * DataUsageFragment's static NetInfoStatus method.
 */
package com.app.griddatamanager.gui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.griddatamanager.gui.fragments.DataUsageFragment;
import com.app.griddatamanager.util.NetInfo;

public class NetStateReceiver extends BroadcastReceiver {

    private NetInfo netInfo;

    @Override
    public void onReceive(Context context, Intent intent) {
        netInfo = new NetInfo(context);
        DataUsageFragment.NetInfoStatus(netInfo.getStatus());
    }
}
