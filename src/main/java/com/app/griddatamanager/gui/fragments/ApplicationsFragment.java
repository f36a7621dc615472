/*
 * Inflates the list layout and fills it with an ApplicationAdapter over SinkholeService.getApps,
 * the same label-sorted internet apps the VPN decides on. The list is loaded each time the view is
 * created, so apps installed since then appear when the tab's view is rebuilt.
 */
package com.app.griddatamanager.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.griddatamanager.R;
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.gui.adapter.ApplicationAdapter;

/**
 * Lists the apps that data control can block, each with its blocked or allowed toggle.
 */
public class ApplicationsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_applications, null);
        ListView lvApps = view.findViewById(R.id.lvApps);
        // getApps queries the package manager on the calling thread, here the UI thread.
        lvApps.setAdapter(new ApplicationAdapter(getActivity(), SinkholeService.getApps(getActivity())));
        return view;
    }
}
