/*
 * Adapts a list of record maps to rows of the bind_send_item layout. Each row shows the assignee,
 * creator, validity start and end, and send time behind fixed labels. Rows are recycled through a
 * holder kept in each view's tag.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

public class BindRecordAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	/**
	 * Kept by reference. MyBindRecord builds a new list and a new adapter on each load instead of
	 * changing this one.
	 */
	List<Map<String, String>> records;

	public BindRecordAdapter(Context context,
			List<Map<String, String>> records) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.records = records;
	}

	@Override
	public int getCount() {
		return this.records.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids only hold until the next reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BindRecordHolder holder = null;
		View v = null;

		// A row is inflated only when no recycled view is offered; the holder spares the five
		// findViewById lookups when a row is reused.
		if (convertView == null) {
			holder = new BindRecordHolder();
			v = inflater.inflate(R.layout.bind_send_item, null);
			holder.peopleName = (TextView) v.findViewById(R.id.peopleName);
			holder.creatorTv = (TextView) v.findViewById(R.id.creatorTv);
			holder.validStart = (TextView) v.findViewById(R.id.validStart);
			holder.validEnd = (TextView) v.findViewById(R.id.validEnd);
			holder.sendTime = (TextView) v.findViewById(R.id.sendTime);

			v.setTag(holder);
		} else {
			holder = (BindRecordHolder) convertView.getTag();
			v = convertView;
		}

		// A key missing from the map shows as the text null after its label.
		holder.peopleName.setText("指派人员 : " + records.get(position).get("userName"));
		holder.creatorTv.setText("创建人员 : " + records.get(position).get("createName"));
		holder.validStart.setText("生效时间 : " + records.get(position).get("taskStartTime"));
		holder.validEnd.setText("失效时间 : " + records.get(position).get("taskEndTime"));
		holder.sendTime.setText("发送时间 : " + records.get(position).get("createTime"));

		return v;
	}
}
