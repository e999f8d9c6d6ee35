/*
 * Renders one property's detail screen: a gate section built from the property map, then one
 * section per room. Each section holds the lock's status, its management buttons, its task rows,
 * and its electricity meters and smoke detectors. The screen-wide popup menus act on whichever
 * device was picked last. initTaskView drives the build, and loadPropertyView must run before
 * loadRoomTasks because it creates the inflater and finds the container that room sections reuse.
 * Opening a door reuses a cached Bluetooth key or requests one, talks to the lock on a worker
 * thread and posts results back to the UI. Server calls are POSTs to one URL, where status 200
 * means success and 410 clears the token and opens the login screen.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.ammeter.AmmeterChongzhiActivity;
import com.jalsavel.business.ammeter.AmmeterInfoActivity;
import com.jalsavel.business.ammeter.AmmeterOperateListActivity;
import com.jalsavel.business.ammeter.AmmeterTimingListActivity;
import com.jalsavel.business.ammeter.AmmeterUsedActivity;
import com.jalsavel.business.ammeter.FdAmmeterAddActivity;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.smoke.SmokeAlarmInfoActivity;
import com.jalsavel.business.taskmanage.keymanage.KeyManageActivity;
import com.jalsavel.business.taskmanage.other.OtherActivity;
import com.jalsavel.business.taskmanage.pwdmanage.PwdManageActivity;
import com.jalsavel.business.taskmanage.sendbind.SendBindTaskActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;
import com.jalsavel.business.view.MyListView;
import com.jalsavel.business.view.dialog.ConfirmDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJalsavelTaskView {
	/**
	 * The host screen. The constructor casts it to TaskJalsavelActivity, so only that screen can
	 * host this view.
	 */
	Activity activity;
	SharedPreferences userPrefs;
	/**
	 * Cache of the last issued Bluetooth key for each lock, keyed by MAC and holding the server's
	 * key JSON as a string; written by saveBleKey and read by getCachedKey.
	 */
	SharedPreferences bleKeyPrefs;
	SharedPreferences taskPrefs;
	/**
	 * Remaining open counts keyed by task id. When a task has an entry here, it is shown instead
	 * of the task's own useNum.
	 */
	SharedPreferences remainOpenPrefs;

	SharedPreferences powerPrefs;
	SharedPreferences timePrefs;

	/**
	 * Computes each task's status and reloads the screen's list; it is handed the same request
	 * queue as this view.
	 */
	TaskJalsavelLoader taskStatusHelper;
	SharedPreferences strengthPrefs;

	View rootView;
	/**
	 * Task container of the lock whose open button last started an attempt.
	 */
	View pendingTaskView;
	/**
	 * Shared with the screen's loader. Each request method still creates a queue if this is null.
	 */
	RequestQueue requestQueue;
	String jalsavelUrl;
	/**
	 * Hex string that is turned into bytes and sent with every Bluetooth open command.
	 */
	String deviceId;

	WrongCode wrongCode;
	LayoutInflater inflater;
	LinearLayout taskRelLayout;
	RelativeLayout greyBg;
	/**
	 * Popup of add choices. Each section's add button toggles it together with greyBg.
	 */
	RelativeLayout addFunctionsLayout;

	/**
	 * Full-screen overlay with lock details. Tapping outside its content hides it.
	 */
	RelativeLayout lockInfoPanel;
	LinearLayout lockInfoContent;

	TextView powerText;
	TextView keyNumText;
	TextView pwdNumText;
	TextView lockTypeText;
	TextView firmwareText;
	
	// Static, like the shared popups that read them: the list may build more than one of these.
	static String luId;
	static JSONObject ammeterInfo = null;
	static JSONObject smokeInfo = null;

	/**
	 * Used only for the delayed 3 s reset of the open button. A no-argument Handler binds to the
	 * looper of the thread that creates it, which is the thread building this view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Loaded in initTaskView. isAdmin, the gate section, the bind buttons and the lock helpers all
	 * read it, so it must be set before any of them run.
	 */
	Map<String, Object> propertyInfo;

	/**
	 * Opens the preference files and reads the saved server URL and device id. It then attaches to
	 * the screen's request queue, creating that queue on first use so every view built for the
	 * screen shares one.
	 */
	public MyJalsavelTaskView(Activity ac, View v) {
		activity = ac;
		userPrefs = activity.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		strengthPrefs = activity.getSharedPreferences(MyEntity.StrengthFile,
				Context.MODE_PRIVATE);
		jalsavelUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		deviceId = userPrefs.getString("deviceId", MyEntity.jalsavelUrl);
		rootView = v;
		bleKeyPrefs = activity.getSharedPreferences(MyEntity.BleKeyFile,
				Context.MODE_PRIVATE);
		taskPrefs = activity.getSharedPreferences(MyEntity.TaskFile,
				Context.MODE_PRIVATE);
		remainOpenPrefs = activity.getSharedPreferences(
				MyEntity.RemainOpenCount, Context.MODE_PRIVATE);

		powerPrefs = activity.getSharedPreferences(MyEntity.PowerFile,
				Context.MODE_PRIVATE);
		timePrefs = activity.getSharedPreferences(MyEntity.TimeFile,
				Context.MODE_PRIVATE);

		taskStatusHelper = new TaskJalsavelLoader(activity);
		// The screen's request queue serves this view and its list reloads; the screen stops it
		// when it is destroyed.
		TaskJalsavelLoader screenLoader = ((TaskJalsavelActivity) activity).taskLoader;
		if (screenLoader.requestQueue == null) {
			screenLoader.requestQueue = Volley.newRequestQueue(activity);
		}
		requestQueue = screenLoader.requestQueue;
		taskStatusHelper.requestQueue = requestQueue;
		wrongCode = new WrongCode();

		greyBg = (RelativeLayout) activity.findViewById(R.id.greyBg);
		// In Android, setting a click listener, even null, makes a view clickable. The grey
		// backdrop therefore swallows taps instead of passing them to the views beneath it.
		greyBg.setOnClickListener(null);
		
		initLockViews();
		addFunctionsLayout = (RelativeLayout) activity.findViewById(R.id.addLaFunctionsLayout);
	}
	
	/**
	 * Looks up the lock detail overlay and its five value fields once. setLockInfoClick fills
	 * these fields later from whichever lock was tapped.
	 */
	private void initLockViews(){
		lockInfoPanel = (RelativeLayout) activity.findViewById(R.id.lockXq);
		lockInfoContent = (LinearLayout) activity.findViewById(R.id.lockXqContent);
		lockInfoPanel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				lockInfoPanel.setVisibility(View.GONE);
			}
			
		});
		// swallow clicks so tapping the content does not close the panel
		lockInfoContent.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		powerText = (TextView) lockInfoPanel.findViewById(R.id.powerXq);
		keyNumText = (TextView) lockInfoPanel.findViewById(R.id.keyNumXq);
		pwdNumText = (TextView) lockInfoPanel.findViewById(R.id.pwdnumXq);
		lockTypeText = (TextView) lockInfoPanel.findViewById(R.id.lockTypeXq);
		firmwareText =  (TextView) lockInfoPanel.findViewById(R.id.romverXq);
		
		
	}

	/**
	 * Inflates a new divider for each task row, because a view can have only one parent and so
	 * cannot be reused.
	 */
	private View createDividerView() {
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(R.layout.divider_task, null);
	}

	/**
	 * Sets a task row's status badge and returns whether the task can be run now. Expired,
	 * not-started and already completed tasks show their badge and return false. A runnable task
	 * hides the badge and returns true. Completion is checked last, so an expired task shows as
	 * expired even if it was completed.
	 */
	private boolean updateTaskStatus(JSONObject taskJson, View taskView)
			throws JSONException {
		boolean state = true;
		ImageView taskState = (ImageView) taskView.findViewById(R.id.taskStatus);
		// BIND tasks skip all status checks: the badge is hidden and the result stays true.
		if (!taskJson.getString("opType").equals("BIND")) {
			// 状态为已过期时
			if (taskStatusHelper.getTaskStatus(taskJson) == TaskJalsavelStatus.YI_GUO_QI) {
				taskState.setBackgroundResource(R.drawable.icon_yiguoqi);

				state = false;
			}
			// 状态为未开始时
			else if (taskStatusHelper.getTaskStatus(taskJson) == TaskJalsavelStatus.WEI_KAI_SHI) {
				taskState.setBackgroundResource(R.drawable.icon_weikaishi);
				state = false;
			}
			// 已完成时
			else if (LoadData.checkTaskStatus(activity,
					taskJson.getString("taskId"))) {
				taskState.setBackgroundResource(R.drawable.icon_yiwancheng);
				state = false;
			} else {
				taskState.setVisibility(View.GONE);
			}
		} else {
			taskState.setVisibility(View.GONE);
		}
		return state;
	}

	/**
	 * Fills one task row and hooks its run and bind buttons to a single listener that is built
	 * from the task JSON.
	 */
	private void bindTaskItem(JSONObject taskJson, View taskView)
			throws JSONException {
		TextView taskInfoTextView = (TextView) taskView
				.findViewById(R.id.taskTitle);
		TextView taskTitleTextView = (TextView) taskView
				.findViewById(R.id.taskResultTv);
		ImageButton executeBtn = (ImageButton) taskView
				.findViewById(R.id.taskImg);
		ImageButton bindBtn = (ImageButton) taskView.findViewById(R.id.bindImg);

		// Added before the listener is built, so the listener's task JSON carries the normal-bind
		// type.
		taskJson.put("bindType", String.valueOf(MyEntity.NORMALBANGDING));
		MyJalsavelTaskClickListener clickListener = new MyJalsavelTaskClickListener(
				taskJson, activity, taskView);
		// Listeners are attached before fillTaskItem runs, because it removes the run listener
		// again for tasks that cannot run.
		executeBtn.setOnClickListener(clickListener);
		bindBtn.setOnClickListener(clickListener);
		fillTaskItem(taskJson, taskInfoTextView, taskTitleTextView, executeBtn,
				taskView);

		TextView startTime = (TextView) taskView.findViewById(R.id.taskStartTime);
		TextView endTime = (TextView) taskView.findViewById(R.id.taskEndTime);
		// Times are shown as received, with start and end markers appended.
		startTime.setText(taskJson.getString("startTime") + "起");
		endTime.setText(taskJson.getString("endTime") + "止");
		
	}

	/**
	 * Enabled tasks get the normal selector. Disabled tasks get the greyed image and the
	 * not-started title color, and they lose their click listener, so tapping does nothing.
	 */
	private void setTaskButtonState(boolean taskStatus,
			TextView taskTitleTextView, ImageButton executeBtn, int statusEnable,
			int statusDisable) {
		if (taskStatus) {
			executeBtn.setBackground(activity.getResources().getDrawable(
					statusEnable));
		} else {
			executeBtn.setBackground(activity.getResources().getDrawable(
					statusDisable));
			taskTitleTextView.setTextColor(activity.getResources().getColor(
					R.color.weikaishi));
			executeBtn.setOnClickListener(null);
		}
	}

	/**
	 * Picks the row's text and button look from opType. Each value matches at most one branch. An
	 * unknown opType leaves the inflated defaults, with only the status badge set.
	 */
	private void fillTaskItem(JSONObject taskJson, TextView taskInfoTextView, TextView taskTitleTextView,
			ImageButton executeBtn, View taskView) throws JSONException {
		boolean taskStatus = true;
		String taskKey;

		String opType = taskJson.getString("opType");
		taskStatus = updateTaskStatus(taskJson, taskView);

		// 第一种情况 开门
		if (opType.equals("OPEN")) {

			// For example, useNum "5" with a stored value "3" for this task id shows a remaining
			// count of 3; with no stored value it shows 5. A task without useNum shows unlimited.
			if (taskJson.has("useNum")) {
				String useNum = taskJson.getString("useNum");
				if (remainOpenPrefs.contains(taskJson.getString("taskId"))) {
					taskKey = "剩余次数 : "
							+ remainOpenPrefs.getString(
									taskJson.getString("taskId"), "不限次数")
							+ "次";
				} else {
					taskKey = "剩余次数 : " + useNum + "次";
				}

				taskInfoTextView.setText(taskKey);
			} else {
				taskInfoTextView.setText("不限次数");
			}
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.kaisuo_btn_selector, R.drawable.btn_kaisuo_dis);
			taskTitleTextView.setText("开锁");
		}
		if (opType.equals("SPWD")) {
			if (taskJson.has("pwd")) {
				taskKey = "密码 : " + taskJson.getString("pwd");
				taskInfoTextView.setText(taskKey);
				taskInfoTextView.setVisibility(View.VISIBLE);
			} else {
				taskInfoTextView.setVisibility(View.GONE);
			}
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.tongbumima_btn_selector,
					R.drawable.btn_tongbumima_dis);
			taskTitleTextView.setText("同步密码");

		}
		// The text size set below applies to a view that this branch has just hidden.
		if (opType.equals("TIME")) {
			taskInfoTextView.setVisibility(View.GONE);
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.shoushi_btn_selector, R.drawable.btn_shoushi_dis);
			taskTitleTextView.setText("授时");
 
			taskInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.x10));
		}
		if (opType.equals("DKEY")) {
			taskInfoTextView.setVisibility(View.GONE);
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.dkey_btn_selector, R.drawable.btn_zuofeiyaoshi_dis);
			taskTitleTextView.setText("作废钥匙");
		}
		// Bind tasks swap the run area for the bind button and never call setTaskButtonState, so
		// their bind button keeps its listener.
		if (opType.equals("BIND")) {
			taskInfoTextView.setVisibility(View.GONE);
			taskView.findViewById(R.id.bindBtn).setVisibility(View.VISIBLE);
			taskView.findViewById(R.id.excuteRel).setVisibility(View.GONE);
		}
		if (opType.equals("DPWD")) {
			taskInfoTextView.setVisibility(View.GONE);
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.zuofeimima_btn_selector,
					R.drawable.btn_zuofeimima_dis);
			taskTitleTextView.setText("作废密码");
		}
		if (opType.equals("EPWD")) {
			taskInfoTextView.setVisibility(View.GONE);
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.qingkongmima_btn_selector,
					R.drawable.btn_qingkongmima_dis);
			taskTitleTextView.setText("清空密码");
		}
		if (opType.equals("RSET")) {
			taskInfoTextView.setVisibility(View.GONE);
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.reset_btn_selector, R.drawable.btn_chongzhi_dis);
			taskTitleTextView.setText("重置");
		}

		if (opType.equals("SLOG")) {
			taskInfoTextView.setVisibility(View.GONE);
			setTaskButtonState(taskStatus, taskTitleTextView, executeBtn,
					R.drawable.shangchuanrizhi_btn_selector,
					R.drawable.btn_shangchuanrizhi_dis);
			taskTitleTextView.setText("上传日志");
		}
	}

	/**
	 * Shows or hides the given popup and the grey backdrop together, so the backdrop always
	 * matches the popup's state.
	 */
	public void toggleTypeList(RelativeLayout layout) {
		if (layout.getVisibility() == View.VISIBLE) {
			greyBg.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		} else {
			greyBg.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wires every button of the add menu, the meter menu and the detector menu. These popups
	 * belong to the screen, not to one item, so the handlers read luId, ammeterInfo and smokeInfo
	 * when clicked. Each handler first hides its popup and the backdrop.
	 */
	private void initAddMenuListeners() {
		// The null listener makes the menu body consume taps, so they do not reach the backdrop
		// and close it.
		addFunctionsLayout.setOnClickListener(null);
		// The three scan-based add buttons differ only in the flag extra, which tells
		// CaptureActivity what kind of device to add to the picked room or gate.
		activity.findViewById(R.id.btnAddSmoke).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addFunctionsLayout.setVisibility(View.GONE);

						Intent intent = new Intent();
						intent.putExtra("propertyId", activity.getIntent().getStringExtra("propertyId"));
						intent.putExtra("smokeAddFlag", MyEntity.FLAG_JALSAVEL_SMOKE_ADD);
						intent.putExtra("luId", luId);
						intent.setClass(activity, CaptureActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter,
								R.anim.exit);
					}
				});
		
		activity.findViewById(R.id.btnAddAps).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addFunctionsLayout.setVisibility(View.GONE);

						Intent intent = new Intent();
						intent.putExtra("propertyId", activity.getIntent().getStringExtra("propertyId"));
						intent.putExtra("ammeterAddFlag", MyEntity.FLAG_JALSAVEL_AMMETER_APS_ADD);
						intent.putExtra("luId", luId);
						intent.setClass(activity, CaptureActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter,
								R.anim.exit);
					}
				});

		activity.findViewById(R.id.btnAddAmmeter).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addFunctionsLayout.setVisibility(View.GONE);

						Intent intent = new Intent();
						intent.putExtra("propertyId", activity.getIntent().getStringExtra("propertyId"));
						intent.putExtra("ammeterAddFlag", MyEntity.FLAG_JALSAVEL_AMMETER_ADD);
						intent.putExtra("luId", luId);
						intent.setClass(activity, CaptureActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter,
								R.anim.exit);
					}
				});
		
		// Adds a meter without scanning, still tied to the picked luId.
		activity.findViewById(R.id.btnAddFdAmmeter).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addFunctionsLayout.setVisibility(View.GONE);

						Intent intent = new Intent();
						intent.putExtra("propertyId", activity.getIntent().getStringExtra("propertyId"));
						intent.putExtra("luId", luId);
						intent.setClass(activity, FdAmmeterAddActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter,
								R.anim.exit);
					}
				});
		
		activity.findViewById(R.id.btnAddCancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addFunctionsLayout.setVisibility(View.GONE);
					}
				});
		
		LinearLayout btn = (LinearLayout) activity.findViewById(R.id.btnCancel);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnTongdian);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				try {
					// Here an online value of "2" counts as offline and stops before the confirm
					// dialog. A missing field is only printed, and the flow continues to the
					// dialog.
					if(ammeterInfo.getString("online").equals("2")){
						CustomToast.showToast(activity, "当前电表已离线");
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final DelView delView  = (DelView)activity.findViewById(R.id.relayControlDialog);
				delView.setDelTxt("通电");
				delView.setDelTitle("确定要通电吗？");
				delView.setDelCallback(new DelCallback(){
					@Override
					public void doConfirm() {
						delView.setVisibility(View.GONE);
						
						// Operate "2" turns the power on; the cut-power button below sends "1".
						ammeterRelayControl("2");
					}
				});
				delView.setVisibility(View.VISIBLE);
				delView.show();
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnDuandian);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				try {
					if(ammeterInfo.getString("online").equals("2")){
						CustomToast.showToast(activity, "当前电表已离线");
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final DelView delView  = (DelView)activity.findViewById(R.id.relayControlDialog);
				delView.setDelTxt("断电");
				delView.setDelTitle("确定要断电吗？");
				delView.setDelCallback(new DelCallback(){
					@Override
					public void doConfirm() {
						delView.setVisibility(View.GONE);
						
						ammeterRelayControl("1");
					}
				});
				delView.setVisibility(View.VISIBLE);
				delView.show();
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnChongzhi);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				// Reuses the screen's own intent, so extras such as propertyId travel with it. The
				// added emCode extra also stays on that intent afterwards.
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterInfo.get("emcode")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, AmmeterChongzhiActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnAmmeterClear);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				try {
					// An offline meter gets a blocking alert instead of a toast, and no clear
					// request is sent.
					if(ammeterInfo.getString("online").equals("2")){
						new AlertDialog.Builder(activity)
						.setTitle("离线")
						.setMessage("电表离线，无法清空电量")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				final DelView delView  = (DelView)activity.findViewById(R.id.relayControlDialog);
				delView.setDelTxt("确定");
				delView.setDelTitle("确定清空电表剩余电量吗？");
				delView.setDelCallback(new DelCallback(){
					@Override
					public void doConfirm() {
						delView.setVisibility(View.GONE);
						
						ammeterClearEnrgy();
					}
				});
				delView.setVisibility(View.VISIBLE);
				delView.show();
				
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnAmmeterTiming);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterInfo.get("emcode")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, AmmeterTimingListActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnAmmeterUsed);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				// The usage and info screens receive the meter's name, type and ptype as well as
				// its code.
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterInfo.get("emcode")
							.toString());
					intent.putExtra("emname", ammeterInfo.get("emname")
							.toString());
					intent.putExtra("emtype", ammeterInfo.get("emtype")
							.toString());
					intent.putExtra("ptype", ammeterInfo.get("ptype").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, AmmeterUsedActivity.class);
				activity.startActivity(intent);

				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnAmmeterInfo);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				Intent intent = activity.getIntent();

				Log.d("ammeterSel", ammeterInfo.toString());

				try {
					intent.putExtra("emCode", ammeterInfo.get("emcode")
							.toString());
					intent.putExtra("emname", ammeterInfo.get("emname")
							.toString());
					intent.putExtra("emtype", ammeterInfo.get("emtype")
							.toString());
					intent.putExtra("ptype", ammeterInfo.get("ptype").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, AmmeterInfoActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnCaozuojilu);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterInfo.get("emcode")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, AmmeterOperateListActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.btnUnbindAmmeter);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(
						View.GONE);
				
				final DelView delView  = (DelView)activity.findViewById(R.id.unbindDialog);
				delView.setDelTxt("解绑");
				delView.setDelTitle("确定要解绑吗？");
				delView.setDelCallback(new DelCallback(){
					@Override
					public void doConfirm() {
						delView.setVisibility(View.GONE);
						
						// If the code cannot be read, unbindAmmeter still runs, with a null code.
						String emCode = null;
						try {
							emCode = ammeterInfo.get("emcode").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						unbindAmmeter(emCode);
					}
				});
				delView.setVisibility(View.VISIBLE);
				delView.show();
			}
		});
		btn = (LinearLayout) activity.findViewById(R.id.llAddCancel);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.addSmokeLayout).setVisibility(View.GONE);
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.llSmokeInfo);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.addSmokeLayout).setVisibility(View.GONE);
				
				try {
				Intent intent = new Intent(activity, SmokeAlarmInfoActivity.class);
				intent.putExtra("code",  smokeInfo.get("code").toString());
				intent.putExtra("luId", luId);
				activity.startActivity(intent);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn = (LinearLayout) activity.findViewById(R.id.llUnBindSmoke);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.addSmokeLayout).setVisibility(View.GONE);
				
				ConfirmDialog dialog = new ConfirmDialog(activity, new ConfirmDialog.Callback() {
					@Override
					public void callback(int index) {
						// Index 1 is the confirm button; any other index just closes the dialog.
						switch (index) {
						case 1:
							unbindSmokeDetector();
							break;
						default:
							break;
						}
					}
				});

				dialog.setTitle("解绑确认");
				dialog.setConfirmText("确定");
				dialog.setCancelText("取消");
				dialog.setContent("您确定要解绑吗？");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
			}
		});

	}

	/**
	 * Sends the detector unbind request. Status 200 shows success without reloading the list, and
	 * 410 clears the token and opens login. The timeout is 15 s with no retries, and a timeout
	 * gets its own message.
	 */
	private void unbindSmokeDetector() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(activity);
		}
		Listener<String> listener = new Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(final String ret) {
				try {
					Log.d("返回结果", ret);
					// Parsed with fastjson, so a malformed reply raises fastjson's exception,
					// which is caught below.
					com.alibaba.fastjson.JSONObject jObject = JSON.parseObject(ret);
					int status = jObject.getIntValue("status");

					if (status == 200) {
						CustomToast.showToast(activity, "解绑操作成功!");
					} else {
						CustomToast.showToast(activity, jObject.getString("message"));
						if (status == 410) {
							Editor e = userPrefs.edit();
							e.putString("token", "");
							e.commit();

							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(activity, LoginActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.enter,
									R.anim.exit);
						}
					}
				} catch (com.alibaba.fastjson.JSONException je) {
					CustomToast.showToast( activity,
							"服务器返回数据格式错误");
					je.printStackTrace();
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// 异常:网络超时
				if (error instanceof TimeoutError) {
					CustomToast.showToast(activity, "请求超时");
				} else {
					CustomToast.showToast(activity, "解绑操作失败！");
				}
			}
		};
		StringRequest request = new StringRequest(Method.POST, jalsavelUrl,
				listener, errorListener) {
			// Volley calls getParams when it builds the request body, so the picked luId and
			// detector are read at send time, not at tap time.
			protected Map<String, String> getParams() throws AuthFailureError {
				return getSmokeUnbindParams();
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(
				15000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	/**
	 * Builds the unbind form from the saved user id and token plus the picked luId and detector
	 * code. If the code cannot be read, that field is left out.
	 */
	private Map<String, String> getSmokeUnbindParams() {
		Map<String, String> toReturn = new HashMap<String, String>();
		toReturn.put("op", "YUnBindSDetector");
		toReturn.put("userId", userPrefs.getString("userId", ""));
		toReturn.put("token", userPrefs.getString("token", ""));
		toReturn.put("luId", luId);
		try {
			toReturn.put("code", smokeInfo.get("code").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("YGetIdcardList", toReturn.toString());
		return toReturn;
	}

	/**
	 * Entry point of the build. It loads the property named by the intent's propertyId, and
	 * finishes the screen when nothing is found. Any exception is printed and leaves the sections
	 * built so far on screen.
	 */
	public void initTaskView() {

		Intent fromLock = activity.getIntent();
		try {
			propertyInfo = LoadData.loadJalsavelPropertyListById(activity,
					fromLock.getStringExtra("propertyId"));
			if (propertyInfo.isEmpty()) {
				activity.finish();
				return;
			}
			TextView tv = (TextView) rootView.findViewById(R.id.propertyAddress);
			tv.setText(propertyInfo.get("propertyAddress").toString());
			// Must come before loadRoomTasks, which reuses the inflater and task container set up
			// here.
			loadPropertyView(propertyInfo);
			loadRoomTasks(propertyInfo);
			initAddMenuListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds bind buttons for a section whose lock has no MAC. Only the presence of hasBindPrivilege
	 * is checked, not its value. Without it, non-admins get the whole section hidden, while admins
	 * keep it without bind buttons. Later visibility rules in the callers can still change this.
	 */
	private void addBindPart(LinearLayout tasks, View taskContent,final String number,final String lockType) {
		if (propertyInfo.containsKey("hasBindPrivilege")) {
			View bindContent = inflater.inflate(R.layout.part_bind_jalsavel_task,
					null);
			tasks.addView(bindContent);
			ImageButton bindSend = (ImageButton) bindContent
					.findViewById(R.id.bindSendImg);

			ImageButton bindZhijie = (ImageButton) bindContent
					.findViewById(R.id.bindZhijieImg);

			// Send-bind passes the number and lock type to SendBindTaskActivity. Direct bind also
			// adds propertyNumber and goes to the scanner.
			bindSend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					JSONObject jObject = new JSONObject();
					try {
						jObject.put("bindType", String.valueOf(MyEntity.SENDBANGDING));
						jObject.put("number", number);
						jObject.put("lockType", lockType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("bindObject", jObject.toString());
					intent.setClass(activity, SendBindTaskActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter, R.anim.exit);
				}
			});

			bindZhijie.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					JSONObject jObject = new JSONObject();
					try {
						jObject.put("bindType", String.valueOf(MyEntity.ZHIJIEBANGDING));
						jObject.put("number", number);
						jObject.put("lockType", lockType);
						jObject.put("propertyNumber", propertyInfo.get("propertyNumber").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("bindObject", jObject.toString());
					intent.setClass(activity, CaptureActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter, R.anim.exit);
				}
			});
			
		} else {
			if(!isAdmin()){
				taskContent.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wires the management row for one lock. The values are captured per section, so each lock's
	 * buttons carry its own number, MAC and log index.
	 */
	private void addManageButtons(final String logidx, final String number,
			final String maxDnNum, final String DnOpen, final String dnNum,
			final String nfcState, final String mac,
			final String numberName, final String status,
			View manageContent, final LinearLayout tasks) {
		ImageButton btnOtherImg = (ImageButton) manageContent
				.findViewById(R.id.btnOtherImg);
		ImageButton btnKeyImg = (ImageButton) manageContent
				.findViewById(R.id.btnKeyImg);
		ImageButton btnPwdImg = (ImageButton) manageContent
				.findViewById(R.id.btnPwdImg);
		final ImageButton btnOpenImg = (ImageButton) manageContent
				.findViewById(R.id.btnOpenImg);
		final ImageView circleImg = (ImageView) manageContent
				.findViewById(R.id.circleImg);
		final TextView btnOpenTv = (TextView) manageContent
				.findViewById(R.id.btnOpenTv);
		// Privileges are matched as substrings of one stored string. Without "ble", key management
		// and open are hidden. Without any of pwd, once or activatecode, password management is
		// hidden. Without any of stime, slog or unbind, the other-functions button is hidden.
		String perString =userPrefs.getString("privilegeList", "");
		if(!perString.contains("ble")){
			RelativeLayout btnKeyManage = (RelativeLayout) manageContent.findViewById(R.id.btnKeyManage);
			RelativeLayout btnOpen = (RelativeLayout) manageContent.findViewById(R.id.btnOpen);
			btnKeyManage.setVisibility(View.GONE);
			btnOpen.setVisibility(View.GONE);
		}
		if(!perString.contains("pwd")&& !perString.contains("once") &&!perString.contains("activatecode")){
			RelativeLayout btnPwdManage = (RelativeLayout) manageContent.findViewById(R.id.btnPwdManage);
			btnPwdManage.setVisibility(View.GONE);
		}
		if(!perString.contains("stime")&& !perString.contains("slog") &&!perString.contains("unbind")){
			RelativeLayout btnOther = (RelativeLayout) manageContent.findViewById(R.id.btnOther);
			btnOther.setVisibility(View.GONE);
		}

		btnOtherImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("number", number);
				intent.putExtra("numberName", numberName);
				intent.putExtra("mac", mac);
				intent.putExtra("logidx", logidx);
				intent.putExtra("DnOpen", DnOpen);
				intent.putExtra("nfcState", nfcState);
				intent.putExtra("maxDnNum", maxDnNum);
				intent.putExtra("dnNum", dnNum);
				Log.d("日志上传", propertyInfo.toString());

				intent.setClass(activity, OtherActivity.class);
				// Started for a result with request code 0, so the screen receives whatever the
				// other-functions screen returns.
				activity.startActivityForResult(intent, 0);
				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		btnKeyImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These buttons require isAdmin to be exactly "1", while isAdmin() accepts
				// anything but "0". With "2", for example, the row is shown but these buttons
				// reply with a no-permission toast.
				if (propertyInfo.get("isAdmin").toString().equals("1")) {
					Intent intent = new Intent();
					intent.putExtra("number", number);
					intent.putExtra("mac", mac);
					intent.setClass(activity, KeyManageActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				} else {
					CustomToast.showToast(activity, "您没有该物业的管理权限");
				}
			}
		});
		btnPwdImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (propertyInfo.get("isAdmin").toString().equals("1")) {
					Intent intent = new Intent();
					intent.putExtra("number", number);
					intent.putExtra("mac", mac);
					intent.putExtra("logidx", logidx);
					intent.putExtra("status", status);
					intent.setClass(activity, PwdManageActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				} else {
					CustomToast.showToast(activity, "您没有该物业的管理权限");
				}
			}
		});
		btnOpenImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				if(!MyUtil.bleCheck(activity)){
					return;
				}

				// Proceeds only when no attempt is running (spinner hidden) and the label is not
				// still showing a success or failure result, which lasts 3 s. This stops repeated
				// taps from starting a second connection.
				if ((circleImg.getVisibility() == View.GONE)
						&& !btnOpenTv.getText().toString().contains("成功")
						&& !btnOpenTv.getText().toString().contains("失败")) {
					MyUtil.startAnima(circleImg, activity);

					pendingTaskView = tasks;
					// A cached key that has not expired skips the server request. An empty string
					// means a new key must be requested.
					String bleKeyInfo = getCachedKey(mac);
					if (bleKeyInfo.equals("")) {
						// 需要蓝牙申请
						Log.d("直接开门", "需要申请");
						createBelTask(logidx, number, mac, circleImg, btnOpenImg,
								btnOpenTv);
					} else {
						Log.d("直接开门", "不需要申请了");
						startBleOpen(logidx, bleKeyInfo, mac, circleImg,
								btnOpenImg, btnOpenTv);
					}
					
				}
			}
		});
	}
	/**
	 * Shows the lock's online state: "1" is strong, "2" is weak, "0" is offline, and any other or
	 * missing value hides both views. A null taskObject means the gate lock, read from
	 * propertyInfo.
	 */
	private void updateOnlineStatus(View lockInfoContent,JSONObject taskObject){
		String onlineStatus="";
		try {
			if(taskObject == null){
				onlineStatus = propertyInfo.get("status").toString();
			}else{
				onlineStatus = taskObject.get("status").toString();
			}

		} catch (Exception e2) {
			e2.printStackTrace();
		}
		ImageView onLineImg = (ImageView)lockInfoContent.findViewById(R.id.isOnlineImg);
		TextView onLineTv = (TextView)lockInfoContent.findViewById(R.id.isOnlineTv);
		if(onlineStatus.equals("1")||onlineStatus.equals("2")){
			onLineImg.setBackgroundResource(R.drawable.icon_zaixian);
			
			if(onlineStatus.equals("1")){
				onLineTv.setText("在线(强)");
			}else{
				onLineTv.setText("在线(弱)");
				SpannableStringBuilder style=new SpannableStringBuilder(onLineTv.getText().toString());
				// Characters 3 to 4 of "在线(弱)" are the weak marker inside the brackets, so only
				// that character is recolored.
				style.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.weak_signal)),3,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				onLineTv.setText(style);
			}
			onLineImg.setVisibility(View.VISIBLE);
			onLineTv.setVisibility(View.VISIBLE);
		}else if(onlineStatus.equals("0")){
			onLineImg.setBackgroundResource(R.drawable.icon_lixian);
			onLineTv.setText("离线");
			onLineImg.setVisibility(View.VISIBLE);
			onLineTv.setVisibility(View.VISIBLE);
		}else{
			onLineImg.setVisibility(View.GONE);
			onLineTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the low-battery row when the battery is under 10, and treats an empty value as 100.
	 * For example, "7" shows "7%(请更换电池)" and "55" hides the row.
	 */
	private void updateBatteryStatus(View lockInfoContent,JSONObject taskObject){
		Log.d("taskObject", propertyInfo.toString());
		String battery = "";
		try {
			if(taskObject == null){
				battery = propertyInfo.get("battery").toString();
			}else{
				battery = taskObject.get("battery").toString();
			}
			RelativeLayout powerRel = (RelativeLayout)lockInfoContent.findViewById(R.id.powerRel);
			TextView lowPowerTv = (TextView)lockInfoContent.findViewById(R.id.lowPowerTv);

			
			if(battery.equals("")){
				battery="100";
			}
			// A non-numeric value throws here. The exception is printed and the row keeps its
			// inflated visibility.
			int num_bat = Integer.parseInt(battery);
			if(num_bat < 10){
				powerRel.setVisibility(View.VISIBLE);
				lowPowerTv.setText(battery+"%"+"(请更换电池)");
			}else{
				powerRel.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Fills the shared overlay when tapped, using the tapped lock's data. Empty battery, key count
	 * or password count values are shown blank without units. A field that fails to read stops the
	 * filling, so later fields keep the previous lock's values.
	 */
	private void setLockInfoClick(View lockInfoContent,final JSONObject taskObject){
		ImageButton lockInfoImg = (ImageButton)lockInfoContent.findViewById(R.id.lockInfoImg);
		lockInfoImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				lockInfoPanel.setVisibility(View.VISIBLE);
				
				String battery ="";
				String bleKeyNum = "";
				String pwdNum = "";
				String lockType = "";
				String firmwareVer = "";
			
				try {
					if(taskObject == null){
						battery = propertyInfo.get("battery").toString();
						bleKeyNum = propertyInfo.get("bleKeyNum").toString();
						pwdNum = propertyInfo.get("pwdNum").toString();
						// The lock type code is shown through LTypeEnums, and is blank when the
						// code is unknown.
						lockType = LTypeEnums.nameOfType(propertyInfo.get("ltype").toString());
						firmwareVer = propertyInfo.get("firmwarever").toString();
					}else{
						battery = taskObject.get("battery").toString();
						bleKeyNum = taskObject.get("bleKeyNum").toString();
						pwdNum = taskObject.get("pwdNum").toString();
						lockType =  LTypeEnums.nameOfType(taskObject.get("ltype").toString());
						firmwareVer = taskObject.get("firmwarever").toString();

					}
					if(battery.equals("")){
						powerText.setText(battery);
						
					}else{
						// Under 10 adds the replace-battery text and the low-power color; 10 or
						// more shows white. For example, "9" shows "9%(请更换电池)".
						int num = Integer.parseInt(battery);
						if(num<10){
							powerText.setText(battery +"%(请更换电池)");
							powerText.setTextColor(activity.getResources().getColor(R.color.low_power_color));

						}else{
							powerText.setText(battery +"%");
							powerText.setTextColor(activity.getResources().getColor(R.color.white));
						}
					}
					if(bleKeyNum.equals("")){
						keyNumText.setText(bleKeyNum);
					}else{
						keyNumText.setText(bleKeyNum+"把");
					}
					if(pwdNum.equals("")){
						pwdNumText.setText(pwdNum);
					}else{
						pwdNumText.setText(pwdNum+"个");
					}
					lockTypeText.setText(lockType);
					firmwareText.setText(firmwareVer);
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}	
		});
	}
	/**
	 * Adds a meter row. Only online "1" shows as online in green; anything else shows offline in
	 * red. A relay value of "1" is labelled power cut, and any other value power on. A failing
	 * field stops the row where it failed, leaving it partly filled, and is only printed.
	 */
	private void addAmmeterItem(LinearLayout tasks, final JSONObject ammeter, final String propertyId){
		try {
			View ammeterView = inflater.inflate(R.layout.part_ammeter_info_task, null);
			tasks.addView(ammeterView);
			TextView ammeterName = (TextView) ammeterView
					.findViewById(R.id.ammeterName);
			ammeterName.setText("电表(" + ammeter.getString("emname")
					+ " - " + ammeter.getString("emcode") + ")");
			
			ImageView onlineImg = (ImageView)ammeterView.findViewById(R.id.isAmmeterOnlineImg);
			TextView onlineTv = (TextView)ammeterView.findViewById(R.id.isAmmeterOnlineTv);
			if(ammeter.getString("online").equals("1")){
				onlineImg.setBackgroundResource(R.drawable.icon_zaixian);
				if(ammeter.getString("relay").equals("1")){
					onlineTv.setText("在线(断电)");
				}else{
					onlineTv.setText("在线(通电)");
				}
				onlineTv.setTextColor(activity.getResources().getColor(R.color.succtv));
			}else{
				onlineImg.setBackgroundResource(R.drawable.icon_lixian);
				if(ammeter.getString("relay").equals("1")){
					onlineTv.setText("离线(断电)");
				}else{
					onlineTv.setText("离线(通电)");
				}
				onlineTv.setTextColor(Color.RED);
			}
			
			TextView power = (TextView)ammeterView.findViewById(R.id.ampowerTv);
			RelativeLayout powerRel = (RelativeLayout)ammeterView.findViewById(R.id.ampowerRel);
			power.setText(ammeter.getString("enablekwh")+"度");
			// A balance under 10 shows the warning row: "8.5" shows it and "12" hides it. A
			// non-numeric value throws and is caught below.
			float enablekwh = Float.parseFloat(ammeter.getString("enablekwh"));
			if(enablekwh<10){
				powerRel.setVisibility(View.VISIBLE);
			}else{
				powerRel.setVisibility(View.GONE);
			}

			ImageView btnMoreImg = (ImageView) ammeterView.findViewById(R.id.btnMoreImg);
			btnMoreImg.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Records this meter and its room or gate as the target of the shared meter
					// menu. It then shows only the switch that changes the relay: power-on when
					// cut (relay "1"), cut-power otherwise.
					luId = propertyId;
					ammeterInfo = ammeter;
					greyBg.setVisibility(View.VISIBLE);
					activity.findViewById(R.id.ammeFunContent).setVisibility(
							View.VISIBLE);
					try {
						if(ammeter.getString("relay").equals("1")){
							activity.findViewById(R.id.btnTongdian).setVisibility(
									View.VISIBLE);
							activity.findViewById(R.id.btnDuandian).setVisibility(
									View.GONE);
						}else{
							activity.findViewById(R.id.btnTongdian).setVisibility(
									View.GONE);
							activity.findViewById(R.id.btnDuandian).setVisibility(
									View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
			// Makes the menu body consume taps so they do not fall through to the backdrop.
			activity.findViewById(R.id.ammeFunContent).setOnClickListener(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a detector row. Online "1" is shown in green, anything else in red, and the battery
	 * percentage is always shown.
	 */
	private void addSmokeItem(LinearLayout tasks, final JSONObject smoke, final String propertyId){
		try {
			View smokeItem = inflater.inflate(R.layout.part_smoke_info_task, null);
			tasks.addView(smokeItem);
			TextView ammeterName = (TextView) smokeItem.findViewById(R.id.ammeterName);
			ammeterName.setText("烟雾报警器(" + smoke.getString("name") + ")");
			
			ImageView onlineImg = (ImageView)smokeItem.findViewById(R.id.isAmmeterOnlineImg);
			TextView onlineTv = (TextView)smokeItem.findViewById(R.id.isAmmeterOnlineTv);
			TextView power = (TextView)smokeItem.findViewById(R.id.ampowerTv);
			RelativeLayout powerRel = (RelativeLayout)smokeItem.findViewById(R.id.ampowerRel);
			
			ImageView powerImg = (ImageView) smokeItem.findViewById(R.id.ampowerImg);

			if(smoke.getString("online").equals("1")){
				onlineImg.setBackgroundResource(R.drawable.icon_zaixian);
				onlineTv.setText("在线");
				onlineTv.setTextColor(activity.getResources().getColor(R.color.succtv));
			}else{
				onlineImg.setBackgroundResource(R.drawable.icon_lixian);
				onlineTv.setText("离线");
				onlineTv.setTextColor(Color.RED);
			}

			powerRel.setVisibility(View.VISIBLE);
			power.setText(smoke.getString("battery") + "%");

			// Battery 30 or below gets the low icon and red text, above 30 and under 100 gets the
			// half icon, and exactly 100 gets the full icon. For example, 30 is low and 31 is
			// half; values above 100 keep the layout's icon.
			if (Float.parseFloat(smoke.getString("battery")) <= 30) {
				powerImg.setBackgroundResource(R.drawable.icon_dianliangdi);
				power.setTextColor(Color.RED);
			} else if ((Float.parseFloat(smoke.getString("battery")) < 100) 
			&& (Float.parseFloat(smoke.getString("battery")) > 30)) {
				powerImg.setBackgroundResource(R.drawable.icon_dianliang50);
			} else if (Float.parseFloat(smoke.getString("battery")) == 100) {
				powerImg.setBackgroundResource(R.drawable.icon_dianliang100);
			}		

			ImageView btnMoreImg = (ImageView) smokeItem.findViewById(R.id.btnMoreImg);
			btnMoreImg.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Records this detector and its room or gate as the target of the shared
					// detector menu.
					luId = propertyId;
					smokeInfo = smoke;
					greyBg.setVisibility(View.VISIBLE);
					activity.findViewById(R.id.addSmokeLayout).setVisibility(
							View.VISIBLE);
					try {
						if(smoke.getString("online").equals("1")){
						}else{
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
			activity.findViewById(R.id.addSmokeLayout).setOnClickListener(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adds the lock summary row with the MAC, online state, battery warning and the tap handler
	 * for the detail overlay. A null taskObject means the gate lock from propertyInfo; otherwise
	 * it is a room's JSON. If a room's JSON has no mac, all three helpers are skipped.
	 */
	private void addLockInfoItem(LinearLayout tasks,final JSONObject taskObject){

		View lockInfoContent = inflater.inflate(R.layout.part_lockinfo_jalsavel_task,
				null);
		tasks.addView(lockInfoContent);
		
		TextView macText = (TextView)lockInfoContent.findViewById(R.id.tvMac);
		String mac =""; 
		try {
			if(taskObject == null){
				mac = propertyInfo.get("mac").toString();
			}else{
				mac = taskObject.get("mac").toString();
			}
			macText.setText("锁MAC："+mac);
			updateOnlineStatus(lockInfoContent,taskObject);
			updateBatteryStatus(lockInfoContent,taskObject);
			setLockInfoClick(lockInfoContent,taskObject);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		
	}
	
	/**
	 * Any value other than "0" counts as admin. A missing isAdmin entry throws instead.
	 */
	private boolean isAdmin(){
		String isAdmin = propertyInfo.get("isAdmin").toString();
		Log.d("isAdmin", isAdmin);
		if(!isAdmin.equals("0")){
			return true;
		}
		return false;
	}

	/**
	 * Builds the gate section: header, add button (admins only), then either bind buttons when
	 * there is no MAC or, for admins, the lock summary and management row. After that come one
	 * divider and row per gate task, then meters and detectors for admins.
	 */
	private void loadPropertyView(final Map<String, Object> propertyInfo)
			throws JSONException {
		inflater = LayoutInflater.from(activity);
		taskRelLayout = (LinearLayout) rootView.findViewById(R.id.taskRel);
		View taskContent = inflater.inflate(R.layout.task_jalsavel_content, null);
		taskRelLayout.addView(taskContent);
		LinearLayout tasks = (LinearLayout) rootView.findViewById(R.id.tasks);
		ImageView btnAdd = (ImageView) rootView.findViewById(R.id.btnAdd);
		if(!isAdmin()){
			btnAdd.setVisibility(View.GONE);
		}

		TextView propertyNumber = (TextView) rootView
				.findViewById(R.id.propertyNumber);
		propertyNumber.setText(propertyInfo.get("propertyNumber").toString());

		rootView.findViewById(R.id.btnAdd).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						luId = propertyInfo.get("propertyId").toString();
						toggleTypeList(addFunctionsLayout);
					}
				});
		// An empty MAC means no lock is bound to the gate yet; the type passed on to binding is
		// "gate".
		if (propertyInfo.get("mac").toString().equals("")) {
			addBindPart(tasks, taskContent,propertyInfo.get("propertyId").toString(),"gate");
		} else{
			if(isAdmin()){
				addLockInfoItem(tasks, null);
				View manageContent = inflater.inflate(R.layout.part_manage_jalsavel_task,
						null);
				tasks.addView(manageContent);
				addManageButtons(propertyInfo.get("logidx").toString(), propertyInfo
						.get("propertyId").toString(), propertyInfo.get(
						"maxDnNum").toString(), propertyInfo.get("DnOpen")
						.toString(), propertyInfo.get("dnNum").toString(),
						propertyInfo.get("nfcState").toString(), propertyInfo
								.get("mac").toString(), propertyInfo.get(
								"propertyNumber").toString(), propertyInfo
								.get("status").toString(),manageContent, tasks);
			}
		}


		// Gate tasks are bound without the lock fields that room tasks receive.
		JSONArray taskArray = new JSONArray(propertyInfo.get("gateTaskList").toString());  
		for (int i = 0; i < taskArray.length(); i++) {
			tasks.addView(createDividerView());
			JSONObject taskJson = taskArray.getJSONObject(i);
			View taskItemView = inflater.inflate(R.layout.part_execut_jalsavel_task,
					null);
			tasks.addView(taskItemView);
			Log.d("gateTask....", taskJson.toString());
			bindTaskItem(taskJson, taskItemView);
		}
		// These visibility rules run in order and later ones win. The section is hidden for
		// non-admins when a lock exists but has no tasks, shown whenever there is at least one
		// task, and hidden when hasHall is "0". For example, hasHall "0" with three tasks ends
		// hidden.
		if(!isAdmin() && taskArray.length()==0 && !propertyInfo.get("mac").toString().equals("")){
			taskContent.setVisibility(View.GONE);
		}

		if (taskArray.length() > 0) {
			taskContent.setVisibility(View.VISIBLE);
		}
		
		if (propertyInfo.containsKey("hasHall")) {
			if (propertyInfo.get("hasHall").toString().equals("0")) {
				taskContent.setVisibility(View.GONE);
			}
		}
		
		if(isAdmin()){
			try {
				// Each device list is parsed in its own try block, so a bad meter list does not
				// stop the detectors from being added.
				JSONArray ammeterJson = new JSONArray(propertyInfo.get("lemeters").toString());
				for(int i=0;i<ammeterJson.length();i++){
					JSONObject ammeter = ammeterJson.getJSONObject(i);
					addAmmeterItem(tasks, ammeter, propertyInfo.get("propertyId").toString());
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				JSONArray smokeJson = new JSONArray(propertyInfo.get("sdetectors").toString());
				for(int i=0;i<smokeJson.length();i++){
					JSONObject smoke = smokeJson.getJSONObject(i);
					addSmokeItem(tasks, smoke, propertyInfo.get("propertyId").toString());
					Log.e("sdetectors", smokeJson.toString());
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Adds one section per room from roomTaskList, with a different header image. It follows the
	 * same layout rules as the gate section, except that there is no hasHall check.
	 */
	private void loadRoomTasks(Map<String, Object> propertyInfo)
			throws JSONException {
		String roomTaskList = propertyInfo.get("roomTaskList").toString();
		JSONArray propertyJsonArray = new JSONArray(roomTaskList);

		for (int j = 0; j < propertyJsonArray.length(); j++) {
			final JSONObject property = propertyJsonArray.getJSONObject(j);
			// Normally already set by loadPropertyView; it is looked up here only if still null.
			if (taskRelLayout == null) {
				taskRelLayout = (LinearLayout) rootView.findViewById(R.id.taskRel);
			}
			View taskContent = inflater.inflate(R.layout.task_jalsavel_content, null);
			taskRelLayout.addView(taskContent);
			taskContent.findViewById(R.id.titleImg).setBackgroundResource(
					R.drawable.btn_lvsetaitou);

			TextView propertyNumber = (TextView) taskContent
					.findViewById(R.id.propertyNumber);
			propertyNumber.setText(property.get("roomNumber").toString());

			final LinearLayout tasks = (LinearLayout) taskContent.findViewById(R.id.tasks);
			taskContent.findViewById(R.id.btnAdd).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								luId = property.get("roomId").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							toggleTypeList(addFunctionsLayout);
						}
					});


			if(!isAdmin()){
				ImageView btnAdd = (ImageView) taskContent.findViewById(R.id.btnAdd);
				btnAdd.setVisibility(View.GONE);
			}

			if (property.get("mac").toString().equals("")) {
				addBindPart(tasks, taskContent,property.get("roomId").toString(),"room");
			} else{
				if(isAdmin()){
					addLockInfoItem(tasks,property);
					View manageContent = inflater.inflate(R.layout.part_manage_jalsavel_task,
							null);
					tasks.addView(manageContent);
					addManageButtons(property.get("logidx").toString(), property
							.get("roomId").toString(), property.get("maxDnNum")
							.toString(), property.get("DnOpen").toString(),
							property.get("dnNum").toString(), property.get(
									"nfcState").toString(), property.get("mac")
									.toString(), property.get("roomNumber")
									.toString(), property.get("status")
									.toString(), manageContent, tasks);					
				}
			}
			// A room without a tasks array throws here, which ends the whole room loop.
			JSONArray taskArray = property.getJSONArray("tasks");
			for (int i = 0; i < taskArray.length(); i++) {
				tasks.addView(createDividerView());
				JSONObject taskJson = taskArray.getJSONObject(i);
				LayoutInflater layoutInflater = LayoutInflater.from(activity);
				View taskItemView = layoutInflater.inflate(
						R.layout.part_execut_jalsavel_task, null);
				tasks.addView(taskItemView);
				// Room tasks get the room's MAC, log index, room id, lock type and property number
				// before binding, so the row's click listener can reach the lock.
				taskJson.put("mac", property.getString("mac"));
				taskJson.put("logidx", property.getString("logidx"));
				taskJson.put("number", property.getString("roomId"));
				taskJson.put("lockType", "room");
				taskJson.put("propertyNumber", propertyInfo.get("propertyNumber").toString());

				Log.d("roomTask....", taskJson.toString());
				bindTaskItem(taskJson, taskItemView);
			}
			if(!isAdmin() && taskArray.length()==0 && !property.get("mac").toString().equals("")){
				taskContent.setVisibility(View.GONE);
			}

			if (taskArray.length() > 0) {
				taskContent.setVisibility(View.VISIBLE);
			}
			
			if(isAdmin()){
				try {
					JSONArray ammeterJson = new JSONArray(property.get("lemeters").toString());
					for(int i=0;i<ammeterJson.length();i++){
						JSONObject ammeter = ammeterJson.getJSONObject(i);
						addAmmeterItem(tasks, ammeter, property.get("roomId").toString());
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					JSONArray smokeJson = new JSONArray(property.get("sdetectors").toString());
					for(int i=0;i<smokeJson.length();i++){
						JSONObject smoke = smokeJson.getJSONObject(i);
						addSmokeItem(tasks, smoke, property.get("roomId").toString());
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces any earlier key for this MAC; commit writes synchronously.
	 */
	private void saveBleKey(String mac, JSONObject bleKeyInfo) {
		Editor e = bleKeyPrefs.edit();
		e.putString(mac, bleKeyInfo.toString());
		e.commit();

	}

	/**
	 * Returns the cached key for this MAC only while its endtime sorts after the current time. The
	 * comparison is done on strings, so both values must share one sortable format. A missing,
	 * expired or unreadable entry returns "", which makes the caller request a new key.
	 */
	private String getCachedKey(String mac) {
		String bleKeyInfo = bleKeyPrefs.getString(mac, "");
		if (bleKeyInfo.equals("")) {
			return "";
		} else {
			try {
				JSONObject jObject = new JSONObject(bleKeyInfo);
				String now = BriefDate.fromNature(Calendar.getInstance()
						.getTime()).toString();
				if (jObject.getString("endtime").compareTo(now) > 0) {
					return jObject.getString("key");
				} else {
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * Runs the open on a new single-thread executor so the blocking Bluetooth exchange stays off
	 * the UI thread. If MyEntity.isReading is set, it clears that flag and then polls isReady
	 * every 200 ms, with no limit, before opening.
	 */
	private void startBleOpen(final String logidx, final String bleKeyInfo,
			final String mac, final ImageView circleImg,
			final ImageButton btnOpenImg, final TextView btnOpenTv) {

		final ZkLogGet zkLogGet = new ZkLogGet(mac, activity, null);

		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				if (MyEntity.isReading) {
					MyEntity.isReading = false;
					while (true) {
						if (MyEntity.isReady) {
							break;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					openDoorByBle(zkLogGet, logidx, bleKeyInfo, mac,
							btnOpenImg, btnOpenTv, circleImg);
				} else {
					openDoorByBle(zkLogGet, logidx, bleKeyInfo, mac,
							btnOpenImg, btnOpenTv, circleImg);
				}
			}
		});
	}

	/**
	 * Requests a new Bluetooth key for the lock number. On 200 it caches the returned data under
	 * the MAC and starts the open with its key. Other statuses, unparsable replies and network
	 * errors stop the spinner and show a message, and 410 also clears the token and opens login.
	 * The timeout is 10 s with no retries.
	 */
	public void createBelTask(final String logidx, final String number,
			final String mac, final ImageView circleImg,
			final ImageButton btnOpenImg, final TextView btnOpenTv) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(activity);
		}
		Listener<String> listener = new Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(final String ret) {
				try {
					Log.d("蓝牙获取结果", ret);
					JSONObject jObject = new JSONObject(ret);
					int status = jObject.getInt("status");

					if (status == 200) {
						JSONObject dataJson = jObject.getJSONObject("data");
						String key = dataJson.getString("key");

						// 将蓝牙钥匙信息，保存到缓存中
						saveBleKey(mac, dataJson);
						startBleOpen(logidx, key, mac, circleImg, btnOpenImg,
								btnOpenTv);

					} else {
						MyUtil.stopAnima(circleImg);

						CustomToast.showToast(activity, jObject.getString("message"));
						if (status == 410) {
							Editor e = userPrefs.edit();
							e.putString("token", "");
							e.commit();
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(activity, LoginActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.enter,
									R.anim.exit);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					MyUtil.stopAnima(circleImg);
				}
			}
		};
		ErrorListener errorListener = new ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				CustomToast.showToast( activity, "获取钥匙失败");
				MyUtil.stopAnima(circleImg);
			}
		};
		StringRequest request = new StringRequest(Method.POST, jalsavelUrl,
				listener, errorListener) {
			protected Map<String, String> getParams() throws AuthFailureError {
				return getBleKeyParams(number);
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);

	}

	/**
	 * Asks for an inner key assigned to the current user, valid from now for one minute, with
	 * openNum "0" and isNowOpen "1". For example, a request made at 10:00 covers 10:00 to 10:01.
	 */
	private Map<String, String> getBleKeyParams(String number) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("op", "YGetBleKey");
			map.put("number", number);
			map.put("userId", userPrefs.getString("userId", ""));
			map.put("token", userPrefs.getString("token", ""));
			Calendar now = Calendar.getInstance();
			map.put("startDate", MyUtil.getTime(now.getTime()));
			now.add(Calendar.MINUTE, 1);
			map.put("endDate", MyUtil.getTime(now.getTime()));
			map.put("isInner", String.valueOf(1));
			map.put("assignUserId", userPrefs.getString("userId", ""));
			map.put("openNum", "0");
			map.put("isNowOpen", "1");
			Log.d("fafangMap", map.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Connects to the lock by MAC and sends one open command built from the device id bytes and
	 * the key. The key string is taken from index 48 onward and Base64-decoded. Result code 0
	 * means success; any other code shows the WrongCode text for that code. Each outcome shows its
	 * result on the button and resets it 3000 ms later, with UI work posted via runOnUiThread.
	 */
	private void openDoorByBle(ZkLogGet zkLogGet, final String logidx,
			String bleKeyInfo, String mac, final ImageButton openImg,
			final TextView openTv, final ImageView circleImg) {
		final BleLockConnector bleLockConnector = BleLockConnector.create(activity,
				mac);
		try {
			Log.d("macAddress", mac);
			byte[] key = MyUtil.decodeBase64(bleKeyInfo.substring(48));
			LockCommOpenResponse resp = (LockCommOpenResponse) bleLockConnector
					.send(new LockCommOpen(BitConverter.fromHexString(deviceId),
							key));
			final byte resultCode = resp.getResultCode();
			if (resultCode == 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtil.stopAnima(circleImg);
						openImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
						openTv.setText(R.string.open_succ);
						openTv.setTextColor(activity.getResources().getColor(R.color.succtv));
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
									openTv.setText(R.string.open_nor);
									openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
								}
							}, 3000);

					}
				});
				// After a success, lock logs are read starting from this lock's log index. This
				// runs on the worker thread once the UI update has been posted.
				zkLogGet.getLockLogs(Long.parseLong(logidx), null);

			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtil.stopAnima(circleImg);
						CustomToast.showToast(activity, wrongCode.get(String.valueOf(resultCode)));
						openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
						openTv.setText(R.string.open_fail);
						openTv.setTextColor(activity.getResources().getColor(R.color.failtv));
						
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
								openTv.setText(R.string.open_nor);
								openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
							}
						}, 3000);
						
					}
				});
			}
		} catch (LockTimeoutException e) {
			e.printStackTrace();
			// A connection timeout disconnects the connector on the UI thread before showing the
			// failure.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(circleImg);

					bleLockConnector.disconnect();
					CustomToast.showToast(activity, "蓝牙连接超时");
					openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
					openTv.setText(R.string.open_fail);
					openTv.setTextColor(activity.getResources().getColor(R.color.failtv));

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);
				}
			});
		} catch (LockException e) {
			e.printStackTrace();
			// Other lock errors show the communication-timeout message and the failure state,
			// without calling disconnect.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(circleImg);
					CustomToast.showToast( activity, "蓝牙通讯超时");
					openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
					openTv.setText(R.string.open_fail);
					openTv.setTextColor(activity.getResources().getColor(R.color.failtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);
				}
			});

		} catch (ClassCastException e) {
			e.printStackTrace();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(circleImg);
					bleLockConnector.disconnect();
					
					openImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
					openTv.setText(R.string.open_succ);
					openTv.setTextColor(activity.getResources().getColor(R.color.succtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);

				}
			});
		} catch (Exception e) {
			Log.d("bbbbb", "1111");
			// Any other failure only stops the spinner and shows a toast, leaving the button's
			// image and label as they were.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(circleImg);
					CustomToast.showToast(activity, activity.getString(R.string.open_fail));
				}
			});
		}
	}

	/**
	 * Clears the saved token and opens login flagged as expired. Several handlers in this view
	 * repeat these same steps inline.
	 */
	public void tokenOverduWork() {
		Editor e = userPrefs.edit();
		e.putString("token", "");
		e.commit();

		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	/**
	 * Unbinds meter emCode from the picked luId. With no network it shows a toast and sends
	 * nothing. The loading dialog closes with either a success or a failure message, and success
	 * reloads the list. The timeout is 30 s with no retries.
	 */
	public void unbindAmmeter(final String emCode) {
		if (!MyUtil.isNetworkAvailable(activity)) {
			CustomToast.showToast(activity, "网络异常，请确保网络通畅");
			return;
		}
		
		final LoadingDialog loadingDialog = new LoadingDialog(activity, "正在解绑");
		loadingDialog.show();
		try {
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(activity);
			}
			Listener<String> listener = new Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleResponse(response);
				}

				public void handleResponse(final String ret) {
					try {
						JSONObject jObject = new JSONObject(ret);
						int status = jObject.getInt("status");
						if (status == 200) {
							loadingDialog.dimissSuc("解绑成功");
							refreshTaskList();
						} else {
							loadingDialog.dimissFail(jObject.getString("message"));
							if (status == 410) {
								tokenOverduWork();
								return;
							}
						}
					} catch (JSONException e1) {
						loadingDialog.dimissFail("服务器返回数据异常");
						e1.printStackTrace();
					}
				}
			};
			ErrorListener errorListener = new ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					Log.e("YQueryGwLockList", error.getMessage(), error);
					loadingDialog.dimissFail("接口请求失败");
				}
			};
			StringRequest request = new StringRequest(Method.POST, jalsavelUrl,
					listener, errorListener) {
				protected Map<String, String> getParams() {
					return getUnbidnAmmeterParam(emCode);
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(
					30000, 0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the list's refresh animation and replaces its adapter with a new one, then asks the
	 * loader to fetch the task list again.
	 */
	private void refreshTaskList(){
		MyListView taskListView = (MyListView) activity
				.findViewById(R.id.listView);
		taskListView.beginToRefresh(activity);
		TaskJalsavelAdapter adapter = new TaskJalsavelAdapter(
				activity);
		taskListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		taskStatusHelper.loadTaskList();
	}
	
	/**
	 * Read when Volley builds the body, so luId is whatever was picked at send time.
	 */
	public Map<String, String> getUnbidnAmmeterParam(String emCode){
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YUnBindEmeter");
		map.put("luId", luId);
		map.put("userId", userPrefs.getString("userId", ""));
		map.put("token", userPrefs.getString("token", ""));
		map.put("emCode", emCode);
		Log.d("mapppp",map.toString());
		return map;
	}
	
	/**
	 * Switches the picked meter's relay: operate "1" cuts power and "2" restores it. A non-200
	 * reply shows the server message, handles 410, and still closes the dialog with the failure
	 * text for that operation.
	 */
	public void ammeterRelayControl(final String operate){
		if (!MyUtil.isNetworkAvailable(activity)) {
			CustomToast.showToast(activity, "网络异常，请确保网络通畅");
			return;
		}
		
		final LoadingDialog loadingDialog = new LoadingDialog(activity, "进行中");
		loadingDialog.show();
		try {
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(activity);
			}
			Listener<String> listener = new Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleResponse(response);
				}

				public void handleResponse(final String ret) {
					try {
						JSONObject jObject = new JSONObject(ret);
						int status = jObject.getInt("status");
						if (status == 200) {
							if(operate.equals("1")){
								loadingDialog.dimissSuc("断电成功");
							}else{
								loadingDialog.dimissSuc("通电成功");
							}
							refreshTaskList();
						} else {
							CustomToast.showToast(activity, jObject.getString("message"));
							if (status == 410) {
								tokenOverduWork();
							}
							if(operate.equals("1")){
								loadingDialog.dimissFail("断电失败");
							}else{
								loadingDialog.dimissFail("通电失败");
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						if(operate.equals("1")){
							loadingDialog.dimissFail("断电失败");
						}else{
							loadingDialog.dimissFail("通电失败");
						}
					}
				}
			};
			ErrorListener errorListener = new ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					Log.e("YQueryGwLockList", error.getMessage(), error);
			
					if(operate.equals("1")){
						loadingDialog.dimissFail("断电失败");
					}else{
						loadingDialog.dimissFail("通电失败");
					}
				}
			};
			StringRequest request = new StringRequest(Method.POST, jalsavelUrl,
					listener, errorListener) {
				protected Map<String, String> getParams() {
					return getRelayControlParam(operate);
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(
					30000, 0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The meter code comes from ammeterInfo at send time. If it cannot be read, the field is left
	 * out.
	 */
	public Map<String, String> getRelayControlParam(String operate){
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YRelayControl");
		map.put("operate", operate);
		map.put("userId", userPrefs.getString("userId", ""));
		map.put("token", userPrefs.getString("token", ""));
		try {
			map.put("emCode", ammeterInfo.getString("emcode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("mapppp",map.toString());
		return map;
	}
	
	/**
	 * Clears the remaining energy of the picked meter. The flow matches ammeterRelayControl, with
	 * one generic failure text, and success reloads the list.
	 */
	public void ammeterClearEnrgy(){
		if (!MyUtil.isNetworkAvailable(activity)) {
			CustomToast.showToast(activity, "网络异常，请确保网络通畅");
			return;
		}
		
		final LoadingDialog loadingDialog = new LoadingDialog(activity, "正在清空");
		loadingDialog.show();
		try {
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(activity);
			}
			Listener<String> listener = new Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleResponse(response);
				}

				public void handleResponse(final String ret) {
					try {
						JSONObject jObject = new JSONObject(ret);
						int status = jObject.getInt("status");
						if (status == 200) {
							loadingDialog.dimissSuc("电量已清空");
							refreshTaskList();
						} else {
							CustomToast.showToast(activity, jObject.getString("message"));
							if (status == 410) {
								tokenOverduWork();
							}
							loadingDialog.dimissFail("操作失败");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						loadingDialog.dimissFail("操作失败");
					}
				}
			};
			ErrorListener errorListener = new ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					loadingDialog.dimissFail("操作失败");
				}
			};
			StringRequest request = new StringRequest(Method.POST, jalsavelUrl,
					listener, errorListener) {
				protected Map<String, String> getParams() {
					return getAmmeterClearParam();
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(
					30000, 0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Map<String, String> getAmmeterClearParam(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeterClearEnergy");
		map.put("userId", userPrefs.getString("userId", ""));
		map.put("token", userPrefs.getString("token", ""));
		try {
			map.put("emCode", ammeterInfo.getString("emcode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("mapppp",map.toString());
		return map;
	}
	/**
	 * Maps a lock's ltype code to a display name: type is matched against the code and name is
	 * what is shown.
	 */
	public enum LTypeEnums{
		GATE("Z2plus","gate"),
		EFFECT("ROOM","room"),
		CANCELING("Z3plus","z3plus"),
		INVALID("Z3mini","z3mini");
		private String name;
		private String type;
		private LTypeEnums(String tname,String ttype){
			this.name=tname;
			this.type=ttype;
		}
		public String getName(){
			return this.name;
		}
		public String getType(){
			return  this.type;
		}
		
		// 按锁类型查找显示名称，找不到时返回空串
		private static String nameOfType(String type){
			// Linear search that stops at the first match. An unknown or null code returns "",
			// because equals against null is false.
			String str = "";
			for(LTypeEnums l:LTypeEnums.values()){
				if(l.getType().equals(type)){
					str = l.getName();
					break;
				}
			}
			return str;
		}
	}
	
}
