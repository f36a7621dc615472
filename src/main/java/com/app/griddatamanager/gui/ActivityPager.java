package com.app.griddatamanager.gui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.app.griddatamanager.R;
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.gui.adapter.TabsPagerAdapter;

/**
 * The main screen: a tab per page of TabsPagerAdapter, and the VPN approval that data control
 * needs.
 */
public class ActivityPager extends AppCompatActivity implements ActionBar.TabListener {

    private static final String TAG = "Grid.ActivityPager";
    private static final int REQUEST_VPN = 1;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        viewPager = findViewById(R.id.pager);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab i shows page i, and the adapter is sized from the tab count, so tabs and pages must
        // keep the same order and number.
        actionBar.addTab(actionBar.newTab().setText("Data Usage").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Applications").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Borrow Data").setTabListener(this));

        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), actionBar.getTabCount()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab calls onTabSelected, which sets the current page again; since
                // it is already showing, nothing further happens.
                actionBar.setSelectedNavigationItem(position);
            }
        });
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * The auto start notification opens this screen with "Approve" to turn data control on again;
     * the Data Usage switch follows "enabled" and sets the VPN up.
     */
    public void checkExtras(Intent intent) {
        if (intent != null && intent.getBooleanExtra("Approve", false))
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enabled", true).apply();
    }

    /**
     * Asks the user to approve the VPN when the system has not yet, then starts the sinkhole.
     */
    public void setupVpnService() {
        // prepare returns null once this app holds the VPN approval, so the result path runs
        // directly, as if the dialog had been accepted.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        } else {
            // The answer comes back to onActivityResult under REQUEST_VPN.
            startActivityForResult(prepare, REQUEST_VPN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to super, so fragments that started activities for a result still
        // receive it.
        if (requestCode != REQUEST_VPN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.i(TAG, "VPN approved=" + (resultCode == RESULT_OK));
        if (resultCode == RESULT_OK) {
            SinkholeService.start("prepared", this);
        } else {
            // The Data Usage switch follows "enabled" back to off.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enabled", false).apply();
        }
    }
}
