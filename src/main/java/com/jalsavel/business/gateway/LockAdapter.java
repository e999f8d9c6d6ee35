/*
 * Feeds rows of lock data to a list view. Each list entry is a map whose lockName, lockAddress and
 * lockStatus values fill the three text views of one lock_list_item row, and recycled rows reuse
 * the view holder stored in their tag.
 */
package com.jalsavel.business.gateway;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

/**一个网关下门锁列表显示的适配器*/
public class LockAdapter extends BaseAdapter {
	Context context;
	/**
	 * Read directly by getCount and getView, so changes to this list appear once the list view
	 * redraws.
	 */
	List<Map<String, String>> lockList;
    LayoutInflater inflater;
    
    public LockAdapter(Context context,List<Map<String, String>> lockList) {
		super();
		this.context = context;
		inflater=LayoutInflater.from(context);
		this.lockList=lockList;
	}
	@Override
	public int getCount() {
		return lockList.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the map, so callers that need the row data must index
		// lockList.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LockHolder holder;
		// A new row is inflated and its three text views are looked up once; recycled rows get
		// them back from the tag.
		if(convertView==null){
			holder=new LockHolder();
			convertView=inflater.inflate(R.layout.lock_list_item, null);
			holder.lockName = (TextView) convertView.findViewById(R.id.lockName);
			holder.lockAddress = (TextView) convertView.findViewById(R.id.lockAddress);
			holder.lockStatus=(TextView) convertView.findViewById(R.id.lockStatus);
			convertView.setTag(holder);
		}else {
			holder=(LockHolder) convertView.getTag();
		}
		Log.d("mList", lockList.get(position).toString());
		holder.lockName.setText(lockList.get(position).get("lockName"));
		holder.lockAddress.setText(lockList.get(position).get("lockAddress"));
		holder.lockStatus.setText(lockList.get(position).get("lockStatus"));
		return convertView;
	}
}
