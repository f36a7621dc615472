/*
 * Supplies the pager's tab fragments by position: data usage, then applications, then borrow data.
 * Each getItem call creates a new fragment instance, and the tab count comes from the constructor
 * rather than from this mapping.
 */
package com.app.griddatamanager.gui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.app.griddatamanager.gui.fragments.ApplicationsFragment;
import com.app.griddatamanager.gui.fragments.BorrowDataFragment;
import com.app.griddatamanager.gui.fragments.DataUsageFragment;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Count fixed at construction and returned by getCount.
     */
    int mNumOfTabs;

    public TabsPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        // Positions 0 to 2 are mapped, and any other position returns null. mNumOfTabs must
        // therefore not exceed 3.
        switch (position) {
            case 0:
                fragment = new DataUsageFragment();
                break;
            case 1:
                fragment = new ApplicationsFragment();
                break;
            case 2:
                fragment = new BorrowDataFragment();
                break;
        }

        return  fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
