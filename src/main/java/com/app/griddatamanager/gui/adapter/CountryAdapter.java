/*
 * Backs a country list view with a case-insensitive name filter. getView recycles rows through a
 * ViewHolder kept in each view's tag and shows the name of the country at that position in the
 * shown list. filter rebuilds the shown list from the full copy and notifies the view.
 */
package com.app.griddatamanager.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.griddatamanager.R;
import com.app.griddatamanager.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * shownCountries is the visible list, and filter() changes it in place, including the caller's
 * list. allCountries is the full copy taken at construction.
 */
public class CountryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Country> shownCountries;
    private List<Country> allCountries;

    public CountryAdapter(Context context, List<Country> countries){
        this.context = context;
        this.shownCountries = countries;

        allCountries = new ArrayList<>();
        // Later changes the caller makes to its own list are not mirrored in this copy.
        allCountries.addAll(countries);

        inflater = LayoutInflater.from(context);
    }

    public class ViewHolder{
        TextView tvCountryName;
    }

    @Override
    public int getCount() {
        return shownCountries.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A new row is inflated and its name view looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (view == null){
           viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.country_item, null);
            viewHolder.tvCountryName = view.findViewById(R.id.tvCountryName);

            view.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)view.getTag();
        }

        viewHolder.tvCountryName.setText(shownCountries.get(i).getName());

        return view;
    }

    public void filter(String filterName){
        // Both sides are lowercased with the default locale, so "ger" matches "Germany".
        filterName = filterName.toLowerCase(Locale.getDefault());
        shownCountries.clear();

        // An empty query restores every country in construction order.
        if (filterName.length() == 0) {
            shownCountries.addAll(allCountries);
        }
        else {
            for (Country cntry : allCountries){
                if (filterName.length() != 0 && cntry.getName().toLowerCase(Locale.getDefault())
                        .contains(filterName)){
                    shownCountries.add(cntry);
                }
            }
        }

        // Makes the list view read getCount and getView again after the in-place change.
        notifyDataSetChanged();
    }

}
