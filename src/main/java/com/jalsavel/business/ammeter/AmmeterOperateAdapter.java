/*
 * Adapts a list of string maps to rows in a ListView. Each map's "operateType" chooses the layout:
 * "normal" rows show the "operateKey" and "operateValue" entries, and any other type gets a second
 * layout with nothing bound to it. Each getView call inflates a fresh row.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmmeterOperateAdapter extends BaseAdapter
{
    public List<Map<String,String>> mList;
    private LayoutInflater inflater;

    public AmmeterOperateAdapter(Context context, List<Map<String, String>> mList)
    {
        // A null list becomes an empty list, so getCount and getItem never see null when the
        // constructor is given null.
        inflater = LayoutInflater.from(context);
        if (mList != null)
            this.mList = mList;
        else
            this.mList = new ArrayList<Map<String, String>>();
    }


    public List<Map<String,String>> getOperateList()
    {
        // Returns the same list the adapter renders, so changes made through it appear after the
        // adapter is told its data changed.
        return mList;
    }

    @Override
    public int getCount()
    {
        if (mList != null) return mList.size();
        else return 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        AmmeterOperateHolder holder = new AmmeterOperateHolder();

        // A map without "operateType" would throw here. Only the exact string "normal" gets the
        // key/value layout.
        if (mList.get(position).get("operateType").equals("normal"))
        {
            view = inflater.inflate(R.layout.ammeter_operate_normal_item,null);
            holder.operateKey = (TextView)view.findViewById(R.id.operateKey);
            holder.operateValue = (TextView)view.findViewById(R.id.operateValue);
        }
        else
        {
            view = inflater.inflate(R.layout.ammeter_operate_other_item,null);
        }

        // Only normal rows have bound TextViews; the other layout is returned unfilled.
        if (mList.get(position).get("operateType").equals("normal"))
        {
            Log.d("operateItem",mList.get(position).toString());
            holder.operateKey.setText(mList.get(position).get("operateKey"));
            holder.operateValue.setText(mList.get(position).get("operateValue"));
        }

        return view;
    }
}
