/*
 * Shows a list of meter serial strings, one TextView row per serial, reusing recycled rows.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;

/**
 * Rows of meter serials read from the access points found by a WiFi scan.
 */
public class AmmeterAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so changes the owner makes appear after notifyDataSetChanged.
     */
    private List<String> serials;

    public AmmeterAdapter(Context context, List<String> serials) {
        inflater = LayoutInflater.from(context);
        this.serials = serials;
    }

    @Override
    public int getCount() {
        return serials.size();
    }

    @Override
    public Object getItem(int position) {
        return serials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout is a lone TextView.
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the list's layout params
            // without adding it to the parent twice.
            convertView = inflater.inflate(R.layout.ammeter_list_item, parent, false);
        }
        ((TextView) convertView).setText(serials.get(position));
        // The cast above holds only while the row layout's root is a TextView.
        return convertView;
    }
}
