/*
 * Feeds a list view from a list of maps, one row per map, showing each map's property number and
 * address. The constructor keeps the caller's list by reference, so getPropertyList returns the
 * same list the rows read. Rows are recycled, with their text views cached in a PropertyHolder
 * stored as the view tag.
 */
package com.jalsavel.business.property.thirdparty;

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

public class PropertyAdapter extends BaseAdapter {

	public List<Map<String, Object>> mList;
	private LayoutInflater inflater;

	public PropertyAdapter(Context context, List<Map<String, Object>> propertyList) {

		inflater = LayoutInflater.from(context);

		// A null list becomes an empty one, so the count starts at 0 rather than failing.
		if (propertyList != null) {
			mList = propertyList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
		
	}

	public List<Map<String, Object>> getPropertyList() {
		return mList;
	}

	@Override
	public int getCount() {
		if (mList == null) {
			return 0;
		} else {
			return mList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the map itself; a position outside the list throws IndexOutOfBoundsException.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PropertyHolder holder;
		// A new row is inflated only when there is no recycled view; a reused view already carries
		// its holder in the tag.
		if (convertView == null) {
			holder = new PropertyHolder();
			convertView = inflater.inflate(R.layout.list_item_property, null);
			holder.propertyNumber = (TextView) convertView.findViewById(R.id.propertyNumber);
			holder.propertyAddress = (TextView) convertView.findViewById(R.id.propertyAddress);
			convertView.setTag(holder);
		} else {
			holder = (PropertyHolder) convertView.getTag();
		}
Log.d("mList", mList.get(position).toString());
		// Every map must hold both keys with non-null values, or toString throws
		// NullPointerException.
		holder.propertyNumber.setText(mList.get(position).get("propertyNumber").toString());
		holder.propertyAddress.setText(mList.get(position).get("propertyAddress").toString());
		return convertView;
	}
}
