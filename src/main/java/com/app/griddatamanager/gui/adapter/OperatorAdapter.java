/*
 * Supplies list rows that each show one operator's image, fetched from that operator's URL through
 * the application's shared Volley image loader. Rows are recycled through convertView, and the
 * inflater is created on the first getView call.
 */
package com.app.griddatamanager.gui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.griddatamanager.GridApplication;
import com.app.griddatamanager.R;
import com.app.griddatamanager.model.Operators;

import java.util.List;

public class OperatorAdapter extends BaseAdapter {

    /**
     * Taken from the application singleton when the adapter is built; getView fetches it again if
     * it is null.
     */
    ImageLoader imageLoader = GridApplication.getInstance().getImageLoader();
    private LayoutInflater inflater;
    private Activity activity;
    private List<Operators> optData;

    public OperatorAdapter(Activity activity, List<Operators> optData) {
        this.activity = activity;
        this.optData = optData;
    }

    @Override
    public int getCount() {
        return optData.size();
    }

    @Override
    public Object getItem(int location) {
        // Returns the Operators object itself, while getItemId returns only the position.
        return optData.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.operator_item, null);

        if (imageLoader == null)
            imageLoader = GridApplication.getInstance().getImageLoader();

        // Looked up on every call, since no holder is kept; setImageUrl replaces whatever image a
        // recycled row showed.
        NetworkImageView optImageView = convertView.findViewById(R.id.ivIcon);

        Operators operators = optData.get(position);

        // Operator image loaded from its URL
        optImageView.setImageUrl(operators.getUrl(), imageLoader);

        return convertView;
    }

}
