/*
 * Binds a list of string maps, one per record, to rows of the fasong_jilu_key_item layout, and
 * reuses row views through a holder kept in each view's tag. Each row's detail button shows the
 * xiangqingRel panel in the hosting Activity and fills that panel's text views from the row's map
 * through showKeyDetail. The context must be an Activity whose current layout already holds the
 * panel and its views, because the constructor and showKeyDetail look them up there. Both the row
 * and the panel use the gainCode value to choose between two displays.
 */
package com.jalsavel.business.taskmanage.keymanage.fasongjilu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

public class FasongjiluAdapter extends BaseAdapter {
	
	Context context;
	LayoutInflater inflater;
	List<Map<String, String>> items;
	/**
	 * The panel belongs to the hosting Activity, not to any row. It is found once here, and every
	 * row's detail button shows the same instance.
	 */
	RelativeLayout detailLayout;
	
	public FasongjiluAdapter(Context context, List<Map<String, String>> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		// The cast requires an Activity context, and the lookup finds the panel only after that
		// Activity has set its content view.
		detailLayout = (RelativeLayout) ((Activity)context).findViewById(R.id.xiangqingRel);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Map<String, String> getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the list slot rather than the record.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Map<String, String> item = items.get(position);
		
		FasongjiluHolder holder;
		
		// A null convertView means a new row: its child views are found once and cached in a
		// holder on the tag. Recycled rows reuse that holder instead of searching again.
		if (view == null) {
			holder = new FasongjiluHolder();
			view = inflater.inflate(R.layout.fasong_jilu_key_item, null);
			
			holder.gainCode = (TextView) view
					.findViewById(R.id.gainCode);
			holder.btnXiangqing = (ImageButton) view
					.findViewById(R.id.btnXiangqing);
			holder.validStart = (TextView) view
					.findViewById(R.id.validStart);
			holder.keyUser = (TextView) view
					.findViewById(R.id.keyUser);
			holder.validEnd = (TextView) view
					.findViewById(R.id.validEnd);
			holder.keyStatus = (TextView) view
					.findViewById(R.id.keyStatus);
			
			view.setTag(holder);
		} else {
			holder = (FasongjiluHolder) view.getTag();
		}
		
		String gainCode = item.get("gainCode");
		// Every item needs a non-null gainCode, since equals is called on it. Empty selects the
		// userName form. Otherwise the code is shown with usedman and the read label, e.g. usedman
		// "A" and isRead "已提取" give "使用人员 ：A(已提取)".
		if (gainCode.equals("")) {
			holder.gainCode.setVisibility(View.GONE);
			holder.keyUser.setText("使用人员 ："
					+ item.get("userName"));
		} else {
			// Visibility is set in both branches because a recycled row may still be GONE from an
			// earlier item.
			holder.gainCode.setVisibility(View.VISIBLE);
			holder.gainCode.setText("提取码 ：" + gainCode);
			holder.keyUser.setText("使用人员 ："
					+ item.get("usedman")+"(" + item.get("isRead")+")");
		}

		holder.validStart.setText("生效时间 ："
				+ item.get("startTime"));
		holder.validEnd.setText("失效时间 ："
				+ item.get("endTime"));
		
		holder.keyStatus.setText("状态 ："
				+ item.get("status"));
		
		// The listener is replaced on each bind, so a recycled row's button opens the item at its
		// current position through the captured final item.
		holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				detailLayout.setVisibility(View.VISIBLE);
				showKeyDetail(item);
			}
		});
	 
		return view;
	}
	
	/**
	 * 详情放出层设置数据
	 */
	private void showKeyDetail(Map<String, String> mapItem) {
		// Every detail view is looked up again in the Activity on each call. The type, value,
		// task-time, activation-code and user-name rows are hidden, and the usedman row is shown.
		TextView xqTitle = (TextView) ((Activity)context).findViewById(R.id.xqTitle);
		xqTitle.setText("钥匙详情");
		TextView typeXq = (TextView) ((Activity)context).findViewById(R.id.typeXq);
		typeXq.setVisibility(View.GONE);
		TextView valueXq = (TextView) ((Activity)context).findViewById(R.id.valueXq);
		valueXq.setVisibility(View.GONE);
		
		TextView creatorXq = (TextView) ((Activity)context).findViewById(R.id.creatorXq);
		TextView userXq = (TextView) ((Activity)context).findViewById(R.id.userXq);
		TextView usedmanXq = (TextView) ((Activity)context).findViewById(R.id.usedmanXq);
		TextView phoneXq = (TextView) ((Activity)context).findViewById(R.id.phoneXq);
		TextView gainCodeXq = (TextView) ((Activity)context).findViewById(R.id.gainCodeXq);
		TextView activateCodeXq = (TextView) ((Activity)context).findViewById(R.id.activateCodeXq);
		TextView neibiezhiXq = (TextView) ((Activity)context).findViewById(R.id.zhuangtaiXq);
		TextView usenumXq = (TextView) ((Activity)context).findViewById(R.id.usenumXq);
		TextView taskStartXq = (TextView) ((Activity)context).findViewById(R.id.taskStartXq);
		TextView taskEndXq = (TextView) ((Activity)context).findViewById(R.id.taskEndXq);
		taskStartXq.setVisibility(View.GONE);
		taskEndXq.setVisibility(View.GONE);
		
		TextView startXq = (TextView) ((Activity)context).findViewById(R.id.startXq);
		TextView endXq = (TextView) ((Activity)context).findViewById(R.id.endXq);
		TextView sendXq = (TextView) ((Activity)context).findViewById(R.id.sendXq);
		TextView serialXq = (TextView) ((Activity)context).findViewById(R.id.serialXq);
		// 隐藏激活码行
		activateCodeXq.setVisibility(View.GONE);
		// 隐藏用户名行
		userXq.setVisibility(View.GONE);
		// 显示使用人员
		usedmanXq.setVisibility(View.VISIBLE);
		
		creatorXq.setText("创建人员："+mapItem.get("createName"));
		// A non-empty userName wins over usedman. For example, userName "" and usedman "B" give
		// "使用人员：B".
		if (!mapItem.get("userName").equals("")) {
			usedmanXq.setText("使用人员："+mapItem.get("userName"));
		} else {
			usedmanXq.setText("使用人员："+mapItem.get("usedman"));
		}
		
		// The code and phone rows are shown or hidden together. Both branches set visibility
		// because the panel is shared across clicks.
		if (!mapItem.get("gainCode").equals("")) {
			gainCodeXq.setText("提取码："+mapItem.get("gainCode"));
			gainCodeXq.setVisibility(View.VISIBLE);
			
			phoneXq.setText("手机号："+mapItem.get("phone"));
			phoneXq.setVisibility(View.VISIBLE);
		} else {
			gainCodeXq.setVisibility(View.GONE);
			phoneXq.setVisibility(View.GONE);
		}
		
		// An empty status leaves the status view's current text unchanged.
		if (!mapItem.get("status").equals("")) {
			neibiezhiXq.setText("状态："+mapItem.get("status"));
		}
		
		// A usenum of exactly "0" shows the unlimited label, and any other string is shown as is,
		// e.g. "3" gives "剩余次数：3".
		if (mapItem.get("usenum").equals("0")) {
			usenumXq.setText("剩余次数：无限制");
		} else {
			usenumXq.setText("剩余次数："+mapItem.get("usenum"));
		}

		startXq.setText("生效时间："+mapItem.get("startTime"));
		endXq.setText("失效时间："+mapItem.get("endTime"));
		sendXq.setText("发送时间："+mapItem.get("createTime"));
		serialXq.setText("序列号："+mapItem.get("taskId"));
	}
	
}
