/*
 * Feeds a list view exactly one row: the tenant task layout, whose contents a TenantTaskPanel
 * builds from the stored tasks when that row is first inflated. A recycled row view is returned as
 * it is, with no new panel and no refresh.
 */
package com.jalsavel.business.tenant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalsavel.business.R;

class TenantListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context context;
	TenantTaskHelper fahelper;

	public TenantListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		fahelper = new TenantTaskHelper(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TenantViewHolder vo = null;
		if (convertView == null) {
			vo = new TenantViewHolder();
			convertView = inflater.inflate(R.layout.tenant_list, null);
			TenantTaskPanel tp = new TenantTaskPanel(context, convertView);
			tp.refresh();
			convertView.setTag(vo);
		} else {
			vo = (TenantViewHolder) convertView.getTag();
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// Fixed at one row, because every task is drawn inside that single row by the panel rather
		// than as separate list rows.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
