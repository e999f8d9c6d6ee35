/*
 * Supplies rows showing a property's number and address to a list view from a list of maps. The
 * list is held by reference and not copied, so setPropertyList and addPropertyList change what
 * getCount and getView see. notifyDataSetChanged must follow such a change for the view to redraw.
 */
package com.jalsavel.business.property.jalsavel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropertyJalsavelAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    public List<Map<String, Object>> mList;

    public PropertyJalsavelAdapter(Context context, List<Map<String, Object>> mList) {
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so a fresh adapter reports zero rows.
        if (mList != null) {
            this.mList = mList;
        } else {
            this.mList = new ArrayList<Map<String, Object>>();
        }
    }

    public List<Map<String, Object>> getPropertyList() {
        return mList;
    }

    public void setPropertyList(List<Map<String, Object>> list) {
        this.mList = list;
    }

    public void addPropertyList(List<Map<String, Object>> list) {
        // Appends to the held list, which is the same list object passed to the constructor or
        // setter. The caller's list grows too. A list cleared with setPropertyList(null) starts
        // again empty.
        if (this.mList == null) {
            this.mList = new ArrayList<Map<String, Object>>();
        }
        this.mList.addAll(list);
    }

    @Override
    public int getCount() {
        // mList can be null after setPropertyList(null), which gives an empty list view.
        if (mList == null) {
            return 0;
        }
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PropertyJalsavelHolder holder;
        View view = null;
        // A new row is inflated and its two TextViews are kept in a holder stored as the view's
        // tag. A recycled row gets the holder back from the tag and skips findViewById.
        if (convertView == null) {
            holder = new PropertyJalsavelHolder();
            view = inflater.inflate(R.layout.list_item_property_jalsavel, null);
            holder.propertyNumber = (TextView) view.findViewById(R.id.propertyNumber);
            holder.propertyAddress = (TextView) view.findViewById(R.id.propertyAddress);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PropertyJalsavelHolder) view.getTag();
        }
        // Both texts are set on every call, so a recycled row never keeps the previous entry's
        // values. A map without either key throws here.
        holder.propertyNumber.setText(mList.get(position).get("propertyNumber").toString());
        holder.propertyAddress.setText(mList.get(position).get("propertyAddress").toString());
        return view;
    }
}
