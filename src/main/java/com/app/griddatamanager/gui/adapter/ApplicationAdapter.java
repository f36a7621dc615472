/*
 * Backs a list of apps with a view-holder pattern. Each row shows the app's label and a switch
 * that is read from and written to blocking_list, keyed by package name. When the default
 * preference "enabled" is true, a toggle also sends a start command to SinkholeService, which
 * rebuilds the VPN from the updated flags. The list passed in is used as given, and a row's
 * position is its index into it.
 */
package com.app.griddatamanager.gui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.app.griddatamanager.R;
import com.app.griddatamanager.firewall.SinkholeService;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

/**
 * One row per app: its label and a toggle kept in the blocking_list preferences under the
 * package name (true = blocked).
 */
public class ApplicationAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<ApplicationInfo> apps;
    private SharedPreferences blocking;

    public ApplicationAdapter(Context context, List<ApplicationInfo> apps) {
        this.context = context;
        this.apps = apps;
        // SinkholeService.startVpn reads the same preference file, so the toggles here decide what
        // the VPN blocks.
        blocking = context.getSharedPreferences("blocking_list", Context.MODE_PRIVATE);
        inflater = LayoutInflater.from(context);
    }

    public class ViewHolder {
        TextView tvAppName;
        SwitchButton swBlocked;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift if the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent drops the root layout params that app_item declares.
            view = inflater.inflate(R.layout.app_item, null);
            viewHolder.tvAppName = view.findViewById(R.id.tvAppName);
            viewHolder.swBlocked = view.findViewById(R.id.swBlocked);

            view.setTag(viewHolder);
        } else {
            // A recycled row carries its holder in the view tag, so it skips the lookups.
            viewHolder = (ViewHolder) view.getTag();
        }

        final ApplicationInfo app = apps.get(i);
        viewHolder.tvAppName.setText(app.loadLabel(context.getPackageManager()));

        // A recycled row drops the listener of its former app before it shows this app's state.
        viewHolder.swBlocked.setOnCheckedChangeListener(null);
        // setCheckedImmediately sets the state without animation, so a recycled switch does not
        // visibly slide to the new app's value.
        viewHolder.swBlocked.setCheckedImmediately(blocking.getBoolean(app.packageName, false));
        viewHolder.swBlocked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // app is captured for this bind, so the write goes to the app the row shows now,
                // not one it showed before recycling.
                blocking.edit().putBoolean(app.packageName, isChecked).apply();
                // With data control on, the sinkhole is built again so the change applies at once.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled", false))
                    SinkholeService.start("app changed", context);
            }
        });

        return view;
    }
}
