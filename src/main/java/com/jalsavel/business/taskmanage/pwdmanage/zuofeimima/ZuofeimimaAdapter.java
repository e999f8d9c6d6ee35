/*
 * Binds a list of password-task maps to list rows, each showing times, password, user and status,
 * with the action buttons chosen by the row's displayStatus. Row buttons fill a shared detail
 * panel through showDetail, open a confirmation dialog, or start one of two activities for result
 * carrying the row's taskId. The dialog's confirm callback calls MyPwdZuofei.delPwdTask with
 * selectedTaskId, the state shared between a row click and that callback. The context must be an
 * Activity already holding the detail panel and the dialog view, because the constructor looks
 * both up there and casts.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.R;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei.FafangZuofeiActivity;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei.ZhijieZuofeiActivity;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.List;
import java.util.Map;

public class ZuofeimimaAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	List<Map<String, String>> items;
	RelativeLayout detailLayout;
	MyPwdZuofei pwdZuofei;
	DelView delView;
	/**
	 * Task id of the row whose btnZf was tapped last; the dialog callback reads it, so it is null
	 * until such a tap.
	 */
	String selectedTaskId;

	public ZuofeimimaAdapter(Context context,
			List<Map<String, String>> items) {
		this.context = context;
		pwdZuofei = new MyPwdZuofei(context);
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		detailLayout = (RelativeLayout) ((Activity) context)
				.findViewById(R.id.xiangqingRel);
		delView = (DelView) ((Activity) context).findViewById(R.id.zuofeiDialog);
		// Registered once per adapter, so every row's btnZf shares this one callback and tells it
		// which task through selectedTaskId.
		delView.setDelCallback(new DelCallback() {
			
			@Override
			public void doConfirm() {
				pwdZuofei.delPwdTask(null,selectedTaskId);
			}
		});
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
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ZuofeimimaHolder holder = null;
		// A new row inflates its views and stores them in a holder tag; a recycled row reuses the
		// holder and skips the findViewById lookups.
		if (convertView == null) {
			holder = new ZuofeimimaHolder();
			convertView = inflater.inflate(R.layout.zuofei_mima_item, null);
			holder.btnZjzf = (ImageButton) convertView.findViewById(R.id.btnZjzf);
			holder.btnZf = (ImageButton) convertView.findViewById(R.id.btnZf);
			holder.btnRtrzf = (ImageButton) convertView
					.findViewById(R.id.btnRtrzf);
			holder.validStart = (TextView) convertView
					.findViewById(R.id.validStart);
			holder.validEnd = (TextView) convertView.findViewById(R.id.validEnd);
			holder.password = (TextView) convertView.findViewById(R.id.password);
			holder.usedman = (TextView) convertView.findViewById(R.id.usedmanZf);
			holder.status = (TextView) convertView.findViewById(R.id.zhuangtaiZf);
			holder.btnXiangqing = (ImageButton) convertView
					.findViewById(R.id.btnXiangqing);
			convertView.setTag(holder);
		} else {
			holder = (ZuofeimimaHolder) convertView.getTag();
		}
		// All texts are set on every call because a recycled row still carries the previous row's
		// values.
		holder.validStart.setText("密码生效时间 : "
				+ items.get(position).get("startTime"));
		holder.validEnd.setText("密码失效时间 : "
				+ items.get(position).get("endTime"));
		holder.password.setText("密码 : " + items.get(position).get("password"));
		holder.usedman.setText("使用人员 : "
				+ items.get(position).get("usedman"));
		holder.status
				.setText("状态：" + items.get(position).get("displayStatus"));
		// A 新建 row shows only btnZf; any other status shows btnZjzf and btnRtrzf and hides btnZf.
		if (items.get(position).get("displayStatus").equals("新建")) {
			holder.btnZjzf.setVisibility(View.GONE);
			holder.btnRtrzf.setVisibility(View.GONE);
			holder.btnZf.setVisibility(View.VISIBLE);
		} else {
			holder.btnZjzf.setVisibility(View.VISIBLE);
			holder.btnRtrzf.setVisibility(View.VISIBLE);
			holder.btnZf.setVisibility(View.GONE);
		}
		// Listeners are replaced on each bind so the captured position matches the row now shown,
		// not the row the view was first made for.
		holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailLayout.setVisibility(View.VISIBLE);
				showDetail(items.get(position));
			}
		});
		holder.btnZf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delView.show();
				// The dialog's confirm callback reads this field later, so the delete goes to the
				// task of the last tapped row.
				selectedTaskId = items.get(position).get("taskId");
			}
		});
		holder.btnRtrzf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host activity's own intent is reused and retargeted, so its existing extras,
				// such as the status that MyFafangZfmm reads, travel along with the taskId and
				// endTime added here.
				Intent intent = ((Activity) context).getIntent();
				intent.putExtra("taskId", items.get(position).get("taskId"));
				intent.putExtra("endTime", items.get(position).get("endTime"));
				// Request code 0 is used for both launches, so the host cannot tell them apart by
				// code, only by the result code returned.
				intent.setClass(context, FafangZuofeiActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
				((Activity) context).overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});
		holder.btnZjzf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = ((Activity) context).getIntent();
				intent.putExtra("taskId", items.get(position).get("taskId")
						.toString());
				intent.setClass(context, ZhijieZuofeiActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
				((Activity) context).overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});
		return convertView;
	}

	/**
	 * Fills the detail panel in the host activity from one row's map; the panel views are looked
	 * up from the activity on each call.
	 */
	private void showDetail(Map<String, String> item) {
		TextView typeTv = (TextView) ((Activity) context).findViewById(R.id.typeXq);
		TextView valueTv = (TextView) ((Activity) context)
				.findViewById(R.id.valueXq);
		TextView creatorTv = (TextView) ((Activity) context)
				.findViewById(R.id.creatorXq);
		TextView usenumTv = (TextView) ((Activity) context)
				.findViewById(R.id.usenumXq);
		TextView userTv = (TextView) ((Activity) context).findViewById(R.id.userXq);
		TextView usedmanTv = (TextView) ((Activity) context)
				.findViewById(R.id.usedmanXq);
		TextView phoneTv = (TextView) ((Activity) context)
				.findViewById(R.id.phoneXq);
		TextView gainCodeTv = (TextView) ((Activity) context)
				.findViewById(R.id.gainCodeXq);
		TextView activateCodeTv = (TextView) ((Activity) context)
				.findViewById(R.id.activateCodeXq);
		TextView statusTv = (TextView) ((Activity) context)
				.findViewById(R.id.zhuangtaiXq);
		TextView taskStartTv = (TextView) ((Activity) context)
				.findViewById(R.id.taskStartXq);
		TextView taskEndTv = (TextView) ((Activity) context)
				.findViewById(R.id.taskEndXq);
		TextView startTv = (TextView) ((Activity) context)
				.findViewById(R.id.startXq);
		TextView endTv = (TextView) ((Activity) context).findViewById(R.id.endXq);
		TextView sendTv = (TextView) ((Activity) context).findViewById(R.id.sendXq);
		TextView serialTv = (TextView) ((Activity) context)
				.findViewById(R.id.serialXq);
		// These views are shared by all rows, so their visibility is reset on every call.
		usenumTv.setVisibility(View.GONE);
		// Views that only some opTypes hide are reset to visible here, so a previous item's hiding
		// does not carry over.
		gainCodeTv.setVisibility(View.GONE);
		usedmanTv.setVisibility(View.VISIBLE);
		startTv.setVisibility(View.VISIBLE);
		endTv.setVisibility(View.VISIBLE);
		creatorTv.setText("创建人员：" + item.get("createName"));
		// opType picks the type label and which of userTv, statusTv, activateCodeTv and phoneTv
		// show. For example, ACTC shows the activation code and phone and hides the assigned user,
		// and any opType not matched falls to the last branch.
		if (item.get("opType").equals("ACTC")) {
			typeTv.setText("类型：密码激活码");
			userTv.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);
			activateCodeTv.setVisibility(View.VISIBLE);
			phoneTv.setVisibility(View.VISIBLE);
		} else if (item.get("opType").equals("OPWD")) {
			typeTv.setText("类型：一次性密码");
			userTv.setVisibility(View.GONE);
			activateCodeTv.setVisibility(View.GONE);
			statusTv.setVisibility(View.GONE);
			phoneTv.setVisibility(View.VISIBLE);
		} else if (item.get("opType").equals("DPWD")) {
			typeTv.setText("类型：作废密码");
			userTv.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			phoneTv.setVisibility(View.GONE);
			activateCodeTv.setVisibility(View.GONE);
		} else {
			typeTv.setText("类型：同步密码");
			userTv.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			phoneTv.setVisibility(View.GONE);
			activateCodeTv.setVisibility(View.GONE);
		}
		// Texts are written even into hidden views, so a view made visible by a later item never
		// shows stale data.
		valueTv.setText("密码：" + item.get("password"));
		usedmanTv.setText("使用人员：" + item.get("usedman"));
		userTv.setText("指派人员：" + item.get("userName"));
		phoneTv.setText("手机号：" + item.get("phone"));
		activateCodeTv.setText("激活码：" + item.get("activateCode"));
		String status = item.get("displayStatus");
		// Only the failed status appends errMsg in parentheses, e.g. errMsg "timeout" gives
		// 状态：执行失败(timeout).
		if (status.equals("执行失败")) {
			statusTv.setText("状态：" + status + "(" + item.get("errMsg") + ")");
		} else {
			statusTv.setText("状态：" + status);
		}
		taskStartTv.setText("任务生效时间：" + item.get("taskStartTime"));
		taskEndTv.setText("任务失效时间：" + item.get("taskEndTime"));
		startTv.setText("密码生效时间：" + item.get("startTime"));
		endTv.setText("密码失效时间：" + item.get("endTime"));
		sendTv.setText("发送时间：" + item.get("createTime"));
		serialTv.setText("序列号：" + item.get("taskId"));
	}
}
