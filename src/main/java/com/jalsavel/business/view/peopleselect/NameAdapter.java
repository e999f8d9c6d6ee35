/*
 * A list adapter that shows each map's nickName in a single-row layout and highlights at most one
 * chosen row. It reads the list it was given directly, so any change the caller makes to that list
 * appears after the next notify call.
 */
package com.jalsavel.business.view.peopleselect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

public class NameAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<Map<String, String>> data;
    /**
     * A value of -1 means no row is highlighted; any other value is an index into data.
     */
    private int selectedPosition = -1;//选中的位置
    Context context;
    public NameAdapter(Context c, List<Map<String, String>> list) {
        context=c;
        inflater = LayoutInflater.from(c);
        data = list;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NameHolder holder;
        View view;
        // Recycled rows reuse the holder stored in their tag and skip inflating and view lookups.
        if (convertView == null) {
            holder = new NameHolder();
            view = inflater.inflate(R.layout.user_list_item, null);
            holder.userName = (TextView) view.findViewById(R.id.username);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (NameHolder) view.getTag();
        }

        holder.userName.setText(data.get(position).get("nickName"));

        // Both branches set the background because recycled rows keep their last color; for
        // example, a row reused from highlighted position 2 for position 5 must be reset to
        // transparent.
        if (position == selectedPosition) {
            view.setBackgroundColor(context.getResources().getColor(R.color.item_selected_color));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);//	还原item背景色
        }
        return view;
    }


    /**
     * 选中
     */
    public void setSelectItem(int position) {
        // This does not redraw by itself; the caller must notify the adapter afterwards, as
        // MyPeopleSelect does.
        selectedPosition = position;
    }
}
