/*
 * Shows each key record as one row and wires two buttons on every row. The details button fills a
 * detail panel that lives in the host Activity and shows it. The delete button opens a shared
 * confirm dialog. The chosen row's taskId is kept in pendingTaskId until the user confirms, and is
 * then passed to MyKeyDel.delKeyTask, which reloads the list on success. Every view beyond the row
 * itself is looked up from the Activity, so the adapter only works inside the screen that holds
 * those ids.
 */
package com.jalsavel.business.taskmanage.keymanage.delkey;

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
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.List;
import java.util.Map;

/**
 * 作废钥匙record 历史记录适配器
 * 
 */
public class DelKeyAdapter extends BaseAdapter {
	/**
	 * getCount and getItem read this list directly, so rows follow its order, and any change to it
	 * must be followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> records;
	private LayoutInflater inflater;
	Context context;
	RelativeLayout detailLayout;// 详情布局

	DelView delView;
	MyKeyDel keyDel;
	/**
	 * Written by a row's delete tap and read when the dialog confirms. One field serves the whole
	 * adapter, so the latest tap decides which task is deleted.
	 */
	String pendingTaskId;

	/**
	 * The context must be the Activity that holds xiangqingRel, zuofeiDialog and zuofeiListView,
	 * or the casts fail. keyDel is the MyKeyDel that loaded the list, so deletes go through its
	 * one request queue.
	 */
	public DelKeyAdapter(Context c, List<Map<String, String>> records, MyKeyDel keyDel) {
		this.context = c;
		this.keyDel = keyDel;
		this.inflater = LayoutInflater.from(c);
		this.records = records;
		detailLayout = (RelativeLayout) ((Activity) context).findViewById(R.id.xiangqingRel);

		delView = (DelView) ((Activity) context).findViewById(R.id.zuofeiDialog);// 自定义的删除对话框
		delView.setDelTxt("删除");// 设置删除按钮文字
		delView.setDelTitle("确定要删除吗？");// 设置对话框提示文字
		// The callback lives on the Activity's single dialog view, so each newly built adapter
		// replaces the callback the previous one set.
		delView.setDelCallback(new DelCallback() {
			@Override
			public void doConfirm() {
				keyDel.delKeyTask(pendingTaskId);
			}
		});
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Map<String, String> getItem(int i) {
		return records.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup vg) {
		final DelKeyHolder holder;
		// Final so the click listeners below capture this row's map. Listeners are reattached on
		// every bind, so a recycled row view never keeps an older row's map.
		final Map<String, String> keyMap = records.get(i);
		// A null view means no recycled row is available, so the layout is inflated and its child
		// views are cached in a holder through setTag.
		if (view == null) {
			holder = new DelKeyHolder();
			view = inflater.inflate(R.layout.del_key_item, null);
			holder.gainCode = (TextView) view.findViewById(R.id.gainCodeDel);
			holder.btnXiangqing = (ImageButton) view.findViewById(R.id.btnXqDel);
			holder.validStart = (TextView) view.findViewById(R.id.validStartDel);
			holder.keyUser = (TextView) view.findViewById(R.id.keyUserDel);
			holder.validEnd = (TextView) view.findViewById(R.id.validEndDel);
			holder.keyStatus = (TextView) view.findViewById(R.id.statusDel);
			holder.btnDelKey = (ImageButton) view.findViewById(R.id.btnDelKey);
			view.setTag(holder);
		} else {
			holder = (DelKeyHolder) view.getTag();
		}

		holder.keyStatus.setText("状态 ："
				+ keyMap.get("status"));
		String getcode = keyMap.get("gainCode");
		// An empty gainCode selects the direct-user form: the code line is hidden and userName is
		// shown. Otherwise the code is shown and the user line joins usedman with the isRead
		// label; for example, usedman "A" and isRead "X" give "使用人员 ：A(X)".
		if (getcode.equals("")) {
			holder.gainCode.setVisibility(View.GONE);
			holder.keyUser.setText("使用人员 ："
					+ keyMap.get("userName"));
		} else {
			holder.gainCode.setVisibility(View.VISIBLE);
			holder.gainCode.setText("提取码 ：" + getcode);
			holder.keyUser.setText("使用人员 ："
					+ keyMap.get("usedman") + "("
					+ keyMap.get("isRead") + ")");
		}

		holder.validStart.setText("生效时间 ："
				+ keyMap.get("startTime"));
		holder.validEnd.setText("失效时间 ："
				+ keyMap.get("endTime"));
		
		holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailLayout.setVisibility(View.VISIBLE);
				showDetail(keyMap);
			}
		});

		holder.btnDelKey.setOnClickListener(new View.OnClickListener() {// 删除按钮
			@Override
			public void onClick(View v) {
				// Both steps run in the same click handler on the UI thread, so the id is set
				// before the user can press confirm.
				delView.show();
				pendingTaskId = keyMap.get("taskId");
			}
		});

		return view;
	}

	/**
	 * 显示密钥记录的详情
	 * 
	 */
	private void showDetail(Map<String, String> keyMap) {
		// The detail panel is shared, so each call must set the visibility of every field it
		// relies on. Fields that do not apply to keys (type, value, task start and end, activate
		// code, user) are hidden each time.
		TextView xqTitle = (TextView) ((Activity) context).findViewById(R.id.xqTitle);
		xqTitle.setText("钥匙详情");
		TextView typeXq = (TextView) ((Activity) context).findViewById(R.id.typeXq);
		typeXq.setVisibility(View.GONE);
		TextView valueXq = (TextView) ((Activity) context).findViewById(R.id.valueXq);
		valueXq.setVisibility(View.GONE);
		TextView creatorXq = (TextView) ((Activity) context).findViewById(R.id.creatorXq);
		TextView userXq = (TextView) ((Activity) context).findViewById(R.id.userXq);
		TextView usedmanXq = (TextView) ((Activity) context).findViewById(R.id.usedmanXq);
		TextView phoneXq = (TextView) ((Activity) context).findViewById(R.id.phoneXq);
		TextView gainCodeXq = (TextView) ((Activity) context).findViewById(R.id.gainCodeXq);
		TextView activateCodeXq = (TextView) ((Activity) context).findViewById(R.id.activateCodeXq);
		TextView usenumXq = (TextView) ((Activity) context).findViewById(R.id.usenumXq);
		TextView zhuangtaiXq = (TextView) ((Activity) context).findViewById(R.id.zhuangtaiXq);

		TextView taskStartXq = (TextView) ((Activity) context).findViewById(R.id.taskStartXq);
		TextView taskEndXq = (TextView) ((Activity) context).findViewById(R.id.taskEndXq);
		taskStartXq.setVisibility(View.GONE);
		taskEndXq.setVisibility(View.GONE);

		TextView startXq = (TextView) ((Activity) context).findViewById(R.id.startXq);
		TextView endXq = (TextView) ((Activity) context).findViewById(R.id.endXq);
		TextView sendXq = (TextView) ((Activity) context).findViewById(R.id.sendXq);
		TextView serialXq = (TextView) ((Activity) context).findViewById(R.id.serialXq);

		activateCodeXq.setVisibility(View.GONE);
		userXq.setVisibility(View.GONE);
		creatorXq.setText("创建人员 ：" + keyMap.get("createName"));
		usedmanXq.setVisibility(View.VISIBLE);
		// A non-empty userName wins, and usedman is the fallback.
		if (!keyMap.get("userName").equals(""))
			usedmanXq.setText("使用人员 ：" + keyMap.get("userName"));
		else
			usedmanXq.setText("使用人员 ：" + keyMap.get("usedman"));
		// The phone line appears only when there is a gain code and the phone is non-empty. With
		// no gain code, both the phone and the code lines are hidden.
		if (!keyMap.get("gainCode").equals("")) {// 有提取码的显示手机号
			phoneXq.setVisibility(View.VISIBLE);
			if(!keyMap.get("phone").equals(""))//if phone is not empty
				phoneXq.setText("手机号 ：" + keyMap.get("phone"));
			else
				phoneXq.setVisibility(View.GONE);
			gainCodeXq.setText("提取码 ：" + keyMap.get("gainCode"));
			gainCodeXq.setVisibility(View.VISIBLE);
			zhuangtaiXq.setText("状态 ：" + keyMap.get("status") + "("
					+ keyMap.get("isRead") + ")");
		} else {
			gainCodeXq.setVisibility(View.GONE);
			phoneXq.setVisibility(View.GONE);
			zhuangtaiXq.setText("状态 ：" + keyMap.get("status"));
		}

		// A usenum of "0" shows 无限制, and any other value shows the raw count, so "3" gives 剩余次数：3.
		// An empty usenum leaves whatever text the panel already held.
		if (keyMap.get("usenum").equals("0")) {
			if (!keyMap.get("usenum").equals(""))
				usenumXq.setText("剩余次数：" + "无限制");
		} else {
			if (!keyMap.get("usenum").equals(""))
				usenumXq.setText("剩余次数：" + keyMap.get("usenum"));
		}
		
		startXq.setText("生效时间 ：" + keyMap.get("startTime"));
		endXq.setText("失效时间 ：" + keyMap.get("endTime"));

		sendXq.setText("发送时间 ：" + keyMap.get("createTime"));

		serialXq.setText("序列号 ：" + keyMap.get("taskId"));
	}
}
