/*
 * Builds the tenant task list from a JSON array kept in shared preferences and drives lock opening
 * from it. refresh reads that array through loadGroupedTasks, which groups tasks by property
 * number and splits each group into gate and room sections. renderTasks then inflates headers and
 * rows, and bindTaskItem decides for each row whether its open button is live. A tap either opens
 * the lock over Bluetooth on a background thread with the row's key, or first fetches a new key
 * from the server, and results are posted back to the UI thread. Deleting a row and each
 * successful unlock of a counted task rewrite the stored array, which every path reads and writes.
 */
package com.jalsavel.business.tenant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommGetPower;
import cn.jalsavel.lockprotocol.LockCommGetPowerResponse;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.tenant.extract.ExtractTaskActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be built with an Activity as context. The constructor casts it and finds both buttons and
 * the delete dialog in the activity's own layout, not in the row view passed in.
 */
class TenantTaskPanel implements OnClickListener {

	/**
	 * Bound to the looper of the thread that builds the panel. Here it is only used to post the
	 * three-second reset of the open button after each attempt.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * One delete dialog is shared by all rows; the task it removes is whichever one selectedTaskId
	 * names when the user confirms.
	 */
	DelView delView;
	Context context;
	Activity activity;
	ImageButton btnAdd, btnLogin;
	SharedPreferences userSp;
	SharedPreferences taskSp;
	LinearLayout labelContent;
	/**
	 * url is the POST endpoint for key requests. deviceid is sent to the server and is also parsed
	 * from hex into the open command.
	 */
	String url, deviceid;
	/**
	 * Created lazily on the first key request and then reused by later requests.
	 */
	RequestQueue fafangQueue;
	String unlockkey;

	public TenantTaskPanel(Context context, View lay) {
		this.context = context;
		Activity mActivity = (Activity) context;
		btnAdd = (ImageButton) mActivity.findViewById(R.id.btnAdd);
		btnLogin = (ImageButton) mActivity.findViewById(R.id.btnToLogin);
		btnAdd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		this.activity = mActivity;
		userSp = context.getSharedPreferences(MyEntity.UserFile,
				context.MODE_PRIVATE);
		taskSp = context.getSharedPreferences(MyEntity.TenantTaskFile,
				context.MODE_PRIVATE);
		url = userSp.getString("jalsavelUrl", "");
		deviceid = userSp.getString("deviceId", url);
		labelContent = (LinearLayout) lay.findViewById(R.id.tenantTask);
		delView = (DelView) activity.findViewById(R.id.zuofeiDialog);
		delView.setDelTxt("删除");
		delView.setDelTitle("确定要删除吗？");
		delView.setDelCallback(new DelCallback() {
			@Override
			public void doConfirm() {
				// Removes the chosen task, redraws the list from the rewritten preferences, and
				// goes to ExtractTaskActivity if nothing is left.
				removeTask(selectedTaskId);
				refresh();
				String data = taskSp.getString("data", "");
				if (data.equals("") || data.equals("[]")) {
					activity.startActivity(new Intent(activity,
							ExtractTaskActivity.class));
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				}
			}	
		});
		// 如果本地没有数据，就直接跳到领取任务界面
		String data = taskSp.getString("data", "");
		// "[]" counts as empty as well, because removeTask writes an empty array back once the
		// last task has been deleted.
		if (data.equals("") || data.equals("[]")) {
			activity.startActivity(new Intent(activity,
					ExtractTaskActivity.class));
			activity.overridePendingTransition(R.anim.enter,
					R.anim.exit);
		}
	}

	public void refresh() {
		// renderTasks only appends views, so without this clear each refresh would stack a second
		// copy of every row.
		labelContent.removeAllViews();
		renderTasks(loadGroupedTasks());
	}

	/**
	 * Draws one block per property group: a property header, then gate rows under a gate header,
	 * then room rows under a room header. A section header is added only when its list has at
	 * least one task. The low-power banner of each section header is shared by all of that
	 * section's rows.
	 */
	public void renderTasks(
			Map<String, Map<String, List<Map<String, String>>>> map) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		View v = null;
		LayoutInflater factory = LayoutInflater.from(context);
		Iterator<Map<String, List<Map<String, String>>>> iter = map.values()
				.iterator();
		while (iter.hasNext()) {
			Map<String, List<Map<String, String>>> item = iter.next();
			// 填加标题
			View propertyHeaderView = factory.inflate(
					R.layout.part_property_header_item, null);
			propertyHeaderView.setLayoutParams(params);
			labelContent.addView(propertyHeaderView);
			List<Map<String, String>> gateTaskList = item
					.get("gateTaskList");
			List<Map<String, String>> roomTaskList = item
					.get("roomTaskList");
			TextView propertyName = (TextView) propertyHeaderView
					.findViewById(R.id.propertyNumber);
			// A group is never empty, because loadGroupedTasks creates a group only for a task it
			// has read. So when there are no gate tasks, the room list has at least one entry to
			// take the name from.
			if (gateTaskList.size() > 0) {
				propertyName.setText(gateTaskList.get(0).get("numberName"));
			} else {
				propertyName.setText(roomTaskList.get(0).get("numberName"));
			}
			RelativeLayout gateRelative = null;
			for (int i = 0; i < gateTaskList.size(); i++) {
				final Map<String, String> task = gateTaskList.get(i);
				// The first row of a section brings in the section header, and its divider is
				// hidden because it sits directly under that header. Later rows instead hide the
				// triangle image and show the translucent spacer.
				if (i == 0) {
					View gateHeaderView = factory.inflate(
							R.layout.part_gate_header_item, null);
					gateHeaderView.setLayoutParams(params);
					labelContent.addView(gateHeaderView);
					gateRelative = (RelativeLayout) gateHeaderView
							.findViewById(R.id.lowPowerGateRel);
					TextView gateName = (TextView) gateHeaderView
							.findViewById(R.id.numberName);
					gateName.setText(task.get("numberName"));
					v = factory
							.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(params);
					labelContent.addView(v);
					View lineView = v.findViewById(R.id.divider);
					lineView.setVisibility(View.GONE);
				} else {
					v = factory.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(params);
					labelContent.addView(v);
					View sanjiao = v.findViewById(R.id.sanjiaoImg);
					sanjiao.setVisibility(View.GONE);
					View toumingView = v.findViewById(R.id.toumingView);
					toumingView.setVisibility(View.VISIBLE);
				}
				TextView useCountView = (TextView) v
						.findViewById(R.id.usenumTv);
				// A usenum that is not numeric throws NumberFormatException out of renderTasks.
				int usenum = Integer.parseInt(task.get("usenum"));
				// Zero means the task has no use limit, so the count text is set but hidden.
				// bindTaskItem and unlockWithBle both look for this exact text later.
				if (usenum == 0) {
					useCountView.setText("剩余次数：不限次数");
					useCountView.setVisibility(View.GONE);
				} else if (usenum < 0) {
					useCountView.setText("剩余次数：0次");
				} else {
					useCountView.setText("剩余次数：" + usenum + "次");
				}
				ImageButton ibtn = (ImageButton) v.findViewById(R.id.btnDel);
				ibtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records which task the shared dialog should delete; the doConfirm
						// callback reads it back.
						selectedTaskId = task.get("taskId");
						delView.show();
					}
				});
				// This has to run after the count text is set, because bindTaskItem reads that
				// text to decide whether the button is disabled.
				bindTaskItem(task, v, gateRelative);
			}
			RelativeLayout roomRelative = null;
			for (int i = 0; i < roomTaskList.size(); i++) {
				final Map<String, String> task = roomTaskList.get(i);
				if (i == 0) {
					View roomHeaderView = factory.inflate(
							R.layout.part_room_header_item, null);
					roomHeaderView.setLayoutParams(params);
					roomRelative = (RelativeLayout) roomHeaderView
							.findViewById(R.id.lowPowerRoomRel);
					TextView roomName = (TextView) roomHeaderView
							.findViewById(R.id.numberName);
					// Room sections are titled by roomName, while gate sections use numberName.
					roomName.setText(task.get("roomName"));
					labelContent.addView(roomHeaderView);
					v = factory
							.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(params);
					labelContent.addView(v);
					View lineView = v.findViewById(R.id.divider);
					lineView.setVisibility(View.GONE);
				} else {
					v = factory.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(params);
					labelContent.addView(v);
					View sanjiao = v.findViewById(R.id.sanjiaoImg);
					sanjiao.setVisibility(View.GONE);
					View toumingView = v.findViewById(R.id.toumingView);
					toumingView.setVisibility(View.VISIBLE);
				}
				TextView useCountView = (TextView) v
						.findViewById(R.id.usenumTv);
				int usenum = Integer.parseInt(task.get("usenum"));
				if (usenum == 0) {
					useCountView.setText("剩余次数：不限次数");
					useCountView.setVisibility(View.GONE);
				} else if (usenum < 0) {
					useCountView.setText("剩余次数：0次");
				} else {
					useCountView.setText("剩余次数：" + usenum + "次");
				}
				ImageButton ibtn = (ImageButton) v.findViewById(R.id.btnDel);
				ibtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedTaskId = task.get("taskId");
						delView.show();
					}
				});
				bindTaskItem(task, v, roomRelative);
			}	
			// v is the last row added for this group, a room row if there are any and otherwise a
			// gate row. Only that row gets the rounded-corner background, which closes off the
			// group's block.
			v.findViewById(R.id.taskRoom).setBackgroundResource(
					R.drawable.corners_task);
		}
	}
	/**
	 * Written by each row's delete button and read by the delete dialog's confirm callback.
	 */
	String selectedTaskId;

	/**
	 * Opens the lock whose MAC address is stored in the task, using the task's key and this
	 * device's id. The exchange runs off the UI thread, and every outcome stops the spinner,
	 * colours the button for three seconds and then resets it. The count and the low-power banner
	 * are updated only when the lock reports success.
	 */
	private void unlockWithBle(final Map<String, String> item, final View v,
			final RelativeLayout relative) {
		final String keyStr = item.get("key");
		final String mac = item.get("mac");
		final String taskId = item.get("taskId");
		final TextView timeCountTv = (TextView) v
				.findViewById(R.id.usenumTv);
		final TextView openTv = (TextView) v
				.findViewById(R.id.btnOpenTv);
		final ImageView circleImg = (ImageView) v.findViewById(R.id.circleImg);
		final ImageButton openImg = (ImageButton) v
				.findViewById(R.id.btnOpenImg);
		// A new single-thread executor is created for each attempt, so the blocking Bluetooth
		// calls never run on the UI thread.
		ExecutorService singleThreadExecutor = Executors
				.newSingleThreadExecutor();
		final String myDeviceId = deviceid;
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final BleLockConnector connector = BleLockConnector.create(
							activity, mac);
					// keyStr must have at least 48 characters. Only the part after the first 48 is
					// Base64-decoded into the key bytes of the open command.
					byte[] inputKey = MyUtil
							.decodeBase64(keyStr.substring(48));
					LockCommOpenResponse openResp = (LockCommOpenResponse) connector
							.send(new LockCommOpen(BitConverter
									.fromHexString(myDeviceId), inputKey));
					final byte result = openResp.getResultCode();
					final byte remainOpenNum = openResp.getRemainOpenNum();
					if (result == 0x00) {// 成功
						// The battery is read here, off the UI thread. A failed read is only logged
						// and leaves the low-power banner as it is.
						LockCommGetPowerResponse powerResp = null;
						try {
							LockCommGetPower lockCommGetPower = new LockCommGetPower();
							powerResp = (LockCommGetPowerResponse) connector
									.send(lockCommGetPower);
						} catch (LockException e) {
							e.printStackTrace();
						}
						// Copied into a final local so the UI runnable can read it; it stays null
						// when the power read failed.
						final LockCommGetPowerResponse resp = powerResp;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtil.stopAnima(circleImg);
								openImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
								openTv.setText(R.string.open_succ);
								openTv.setTextColor(activity.getResources()
										.getColor(R.color.succtv));
								// After 3000 ms the button image, text and colour go back to their
								// normal state.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
										openTv.setText(R.string.open_nor);
										openTv.setTextColor(activity
												.getResources().getColor(
														R.color.nortv));
									}
								}, 3000);
								// Unlimited tasks keep their hidden text untouched. Counted tasks
								// show the number the lock reports and write it back to the stored
								// task.
								if (!timeCountTv.getText().toString()
										.contains("不限次数")) {
									timeCountTv.setText("剩余次数 ："
											+ remainOpenNum + "次");
									// Zero is stored as -1 so that the next render shows "0次" and
									// bindTaskItem disables the button. For example, remainOpenNum
									// 0 is stored as usenum -1, while remainOpenNum 4 is stored as
									// 4.
									if (remainOpenNum == 0) {
										updateUsenum(-1, taskId);
									} else {
										updateUsenum(remainOpenNum, taskId);
									}
								}
								if (resp == null) {
									return;
								}
								int batteryLevel = resp.getPower();
								// A battery reading below 10 shows the section's low-power banner
								// and anything else hides it. Since rows share the banner, the
								// latest unlock in a section decides it; for example, 8 shows it
								// and 10 hides it.
								if (batteryLevel < 10) {
									relative.setVisibility(View.VISIBLE);
								} else {
									relative.setVisibility(View.GONE);
								}
							}

						});
					} else {// 失败
						// A non-zero result code is turned into a message by MyUtil.getWrongCode,
						// and the button shows the failure state for three seconds.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtil.stopAnima(circleImg);
								CustomToast.showToast(activity,
										MyUtil.getWrongCode(result));
								openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
								openTv.setText(R.string.open_fail);
								openTv.setTextColor(activity.getResources()
										.getColor(R.color.failtv));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
										openTv.setText(R.string.open_nor);
										openTv.setTextColor(activity
												.getResources().getColor(
														R.color.nortv));
									}
								}, 3000);
							}
						});
					}
				} catch (LockTimeoutException e) {
					// A timeout while connecting or exchanging data shows a connection-timeout
					// toast. Other lock errors fall to the next catch and show a
					// communication-timeout toast.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyUtil.stopAnima(circleImg);
							CustomToast.showToast(activity, "蓝牙连接超时");
							openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
							openTv.setText(R.string.open_fail);
							openTv.setTextColor(activity.getResources()
									.getColor(R.color.failtv));
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
									openTv.setText(R.string.open_nor);
									openTv.setTextColor(activity.getResources()
											.getColor(R.color.nortv));
								}
							}, 3000);
						}
					});
					return;
				} catch (LockException e1) {
					e1.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyUtil.stopAnima(circleImg);
							CustomToast.showToast(activity, "蓝牙通讯超时");
							openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
							openTv.setText(R.string.open_fail);
							openTv.setTextColor(activity.getResources()
									.getColor(R.color.failtv));
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
									openTv.setText(R.string.open_nor);
									openTv.setTextColor(activity.getResources()
											.getColor(R.color.nortv));
								}
							}, 3000);
						}
					});
					return;
				}
			}
		});
	}

	/**
	 * Sets the row's time text and decides whether its open button gets a click listener. The
	 * button stays disabled when no uses are left, before the start time, after the end time, or
	 * when the time difference comes back empty.
	 */
	private void bindTaskItem(final Map<String, String> task, final View itemV,
			final RelativeLayout lowPowerRel) {
		Log.d("task", String.valueOf(task.get("taskId")));
		final TextView timeCountTv = (TextView) itemV
				.findViewById(R.id.timeDiffTv);
		final ImageView circleImg = (ImageView) itemV
				.findViewById(R.id.circleImg);
		final ImageButton openImg = (ImageButton) itemV
				.findViewById(R.id.btnOpenImg);
		// Captured once when the row is bound, so later clicks still compare the key expiry
		// against this moment and not the time of the click. The times are compared as strings, so
		// they only order correctly when stored times share the format of BriefDate's string.
		final String now = BriefDate.fromNature(Calendar.getInstance()
				.getTime()).toString();
		String beginTime = task.get("startTime");
		String expireTime = task.get("endTime");
		TextView usecount = (TextView) itemV.findViewById(R.id.usenumTv);
		// Matches the exact text renderTasks sets for a negative usenum.
		if (usecount.getText().equals("剩余次数：0次")) {
			openImg.setBackgroundResource(R.drawable.btn_kaisuo_dis);

		} else if (beginTime.compareTo(now) > 0) {
			// A start time still in the future shows how long until the task begins.
			timeCountTv.setText("距离生效时间: " + MyUtil.getTimeDiff(now, beginTime));
			openImg.setBackgroundResource(R.drawable.btn_kaisuo_dis);

		} else {
			if (expireTime.compareTo(now) < 0) {
				timeCountTv.setText("剩余时间: 0");
				openImg.setBackgroundResource(R.drawable.btn_kaisuo_dis);

			} else {
				String difftime = MyUtil.getTimeDiff(now, expireTime);
				timeCountTv.setText("剩余时间: " + difftime);
				// An empty difference from MyUtil.getTimeDiff is treated as no time left.
				if (difftime.equals("")) {
					openImg.setBackgroundResource(R.drawable.btn_kaisuo_dis);

				} else {
					openImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A hidden spinner is used as the idle test, so tapping while an
							// attempt is running does nothing.
							if (circleImg.getVisibility() == View.GONE) {
								MyUtil.startAnima(circleImg, activity);
								String keyExpireTime = task.get("keyEndTime");
								// An expired key is replaced by asking the server for a new one
								// before unlocking; otherwise the stored key is used directly.
								if (keyExpireTime.compareTo(now) < 0) {
									fetchUnlockKey(task, itemV, lowPowerRel);
								} else {
									unlockWithBle(task, itemV, lowPowerRel);
								}
							}
						}

					});
				}
			}

		}
	}

	/**
	 * POSTs to the stored url on a queue created once and reused. 200 stores data.key and starts
	 * the unlock. 410 blanks the token and opens login with isTokenOverdue. Other statuses, JSON
	 * errors and network errors stop the spinner and show a message.
	 */
	public void fetchUnlockKey(final Map<String, String> task, final View v,
			final RelativeLayout relative) {
		// The queue is kept in the field so that later taps reuse it instead of creating a new one
		// each time.
		if (fafangQueue == null) {
			fafangQueue = Volley.newRequestQueue(context);
		}
		Listener<String> fafangListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseResponse(response);
			}

			public void parseResponse(String response) {
				try {
					JSONObject resultObject = new JSONObject(response);
					int status = resultObject.getInt("status");
					Log.d("蓝牙获取结果", String.valueOf(status));
					switch (status) {
					case 200:
						JSONObject data = resultObject.getJSONObject("data");
						// The new key is put only into the in-memory task map that the row holds.
						// The stored JSON array keeps the old key and keyEndTime.
						task.put("key", data.getString("key"));
						unlockWithBle(task, v, relative);
						break;
					case 410:
						// commit writes the blank token synchronously before the login screen
						// starts.
						Editor editor = userSp.edit();
						editor.putString("token", "");
						editor.commit();
						Intent intent = new Intent();
						intent.putExtra("isTokenOverdue", true);
						intent.setClass(activity, LoginActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter,
								R.anim.exit);
						break;
					default:
						// Any other status stops the spinner and shows the server's message. If
						// that message is missing, a JSONException is thrown and the generic
						// failure toast is shown instead.
						MyUtil.stopAnima((ImageView) v.findViewById(R.id.circleImg));
						CustomToast.showToast(activity, resultObject.getString("message"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyUtil.stopAnima((ImageView) v.findViewById(R.id.circleImg));
					CustomToast.showToast(activity, "获取钥匙失败");
				}
			}
		};

		ErrorListener fafangErrorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyUtil.stopAnima((ImageView) v.findViewById(R.id.circleImg));
				CustomToast.showToast(activity, "获取钥匙失败");
			}
		};

		StringRequest getData = new StringRequest(Request.Method.POST, url,
				fafangListener, fafangErrorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return buildFetchParams(task);
			}
		};

		// 10000 ms timeout with zero retries, so a slow server fails once instead of sending the
		// request again.
		getData.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		fafangQueue.add(getData);
	}

	/**
	 * Form fields for the key request: the operation name, the task's gain code, the task id and
	 * this device's id. Fields missing from the task are sent as null values.
	 */
	private Map<String, String> buildFetchParams(Map<String, String> task) {
		// 构建参数
		Map<String, String> fafangMap = new HashMap<String, String>();
		try {
			fafangMap.put("op", "YGetTaskByCode");
			fafangMap.put("gainCode", task.get("gainCode"));// 获取任务密码
			fafangMap.put("taskId", task.get("taskId"));// 任务ID
			fafangMap.put("deviceId", deviceid);// 设备id
			Log.d("fafangMap", String.valueOf(fafangMap.get("taskId")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fafangMap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the task-claiming screen with request code 101; the login button opens
		// LoginActivity without expecting a result.
		case R.id.btnAdd:
			Intent i = new Intent();
			i.setClass(context, ExtractTaskActivity.class);
			((Activity) context).startActivityForResult(i, 101);
			((Activity) context).overridePendingTransition(R.anim.enter,
					R.anim.exit);
			break;
		case R.id.btnToLogin:
			context.startActivity(new Intent(context, LoginActivity.class));
			((Activity) context).overridePendingTransition(R.anim.enter,
					R.anim.exit);
			break;
		}
	}

	/**
	 * Returns a map keyed by property number, where each value holds a "gateTaskList" and a
	 * "roomTaskList". Within a group, tasks keep the order of the stored array, but group order
	 * follows the HashMap. For example, A(N1, roomId ""), B(N1, roomId "R2") and C(N2, roomId "")
	 * give N1 with gate [A] and room [B], and N2 with gate [C] and an empty room list.
	 */
	public Map<String, Map<String, List<Map<String, String>>>> loadGroupedTasks() {
		String data = taskSp.getString("data", "");
		Map<String, Map<String, List<Map<String, String>>>> resultMap = new HashMap<String, Map<String, List<Map<String, String>>>>();
		Map<String, List<Map<String, String>>> tempMap = new HashMap<String, List<Map<String, String>>>();
		if (!data.equals("")) {
			try {
				JSONArray dataArray = new JSONArray(data);
				try {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject taskObject = dataArray.getJSONObject(i);
						// Tasks are grouped by their "number" field. A task without that field
						// throws here, which skips the split loop as well, so the whole result is
						// empty.
						Log.d("numberrrrr", taskObject.optString("number"));
						// 解析任务
						Map<String, String> task = parseTask(taskObject);
						// 将数据按房产编号分组
						if (tempMap.containsKey(taskObject.getString("number"))) {
							tempMap.get(taskObject.getString("number")).add(
									task);
						} else {
							List<Map<String, String>> propertyList = new ArrayList<Map<String, String>>();
							propertyList.add(task);
							tempMap.put(taskObject.getString("number"),
									propertyList);
						}
					}
					Iterator<List<Map<String, String>>> iter = tempMap.values()
							.iterator();
					while (iter.hasNext()) {
						Map<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
						List<Map<String, String>> item = iter.next();
						List<Map<String, String>> gateList = new ArrayList<Map<String, String>>();
						List<Map<String, String>> roomList = new ArrayList<Map<String, String>>();
						String number = "";
						for (int i = 0; i < item.size(); i++) {
							Map<String, String> temp = item.get(i);
							number = temp.get("number");
							// An empty roomId marks a gate task, and anything else is a room task.
							// A task whose parse stopped before roomId has no entry, so calling
							// equals on it throws a NullPointerException.
							if (temp.get("roomId").equals("")) {
								gateList.add(temp);
							} else {
								roomList.add(temp);
							}
						}
						map.put("gateTaskList", gateList);
						map.put("roomTaskList", roomList);
						// Every task in a group shares the same number, so taking it from the last
						// one gives the group's key.
						resultMap.put(number, map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("resultMap", resultMap.keySet().toString());
		return resultMap;
	}

	/**
	 * Copies the listed fields into a map as strings in the order written. It stops at the first
	 * missing field, which is logged, and returns only the fields it had already put.
	 */
	private Map<String, String> parseTask(JSONObject taskObject) {
		Map<String, String> task = new HashMap<String, String>();
		try {
			task.put("taskId", taskObject.get("taskId").toString());
			task.put("keyEndTime", taskObject.get("keyEndTime").toString());
			task.put("numberName", taskObject.get("numberName").toString());
			task.put("opType", taskObject.get("opType").toString());
			task.put("roomId", taskObject.get("roomId").toString());
			task.put("number", taskObject.get("number").toString());
			task.put("mac", taskObject.get("mac").toString());
			task.put("endTime", taskObject.get("endTime").toString());
			task.put("startTime", taskObject.get("startTime").toString());
			task.put("keyid", taskObject.get("keyid").toString());
			task.put("sheetId", taskObject.get("sheetId").toString());
			task.put("address", taskObject.get("address").toString());
			task.put("usedman", taskObject.get("usedman").toString());
			task.put("usenum", taskObject.get("usenum").toString());
			task.put("keyStartTime", taskObject.get("keyStartTime").toString());
			task.put("roomName", taskObject.get("roomName").toString());
			task.put("userId", taskObject.get("userId").toString());
			task.put("userName", taskObject.get("userName").toString());
			task.put("gainCode", taskObject.get("gainCode").toString());
			task.put("key", taskObject.get("key").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * Keeps every task whose taskId differs, so duplicate ids are all removed. An empty or
	 * unparsable stored string throws before anything is written, which leaves the preferences
	 * unchanged.
	 */
	public void removeTask(String taskId) {
		JSONArray newArray = new JSONArray();
		String tasksStr = taskSp.getString("data", "");
		try {
			JSONArray tasksArray = new JSONArray(tasksStr);
			for (int i = 0; i < tasksArray.length(); i++) {
				JSONObject task = tasksArray.getJSONObject(i);
				if (!task.getString("taskId").equals(taskId)) {
					newArray.put(task);
				}
			}
			Editor edit = taskSp.edit();
			// The clear wipes every key in the task preferences file, so only "data" survives the
			// rewrite.
			edit.clear();
			edit.putString("data", newArray.toString());
			edit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets usenum on the first task whose id matches, then writes the whole array back. With no
	 * match, the array is rewritten unchanged.
	 */
	public void updateUsenum(int remainUsenum, String taskId) {
		String tasksStr = taskSp.getString("data", "");
		try {
			JSONArray tasks = new JSONArray(tasksStr);
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject task = tasks.getJSONObject(i);
				Map<String, String> parseTask = parseTask(task);
				if (parseTask.get("taskId").equals(taskId)) {
					// The value is stored as a JSON number, and parseTask turns it back into a
					// string on the next load.
					task.put("usenum", remainUsenum);
					break;
				}
			}
			Editor edit = taskSp.edit();
			edit.clear();
			edit.putString("data", tasks.toString());
			edit.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
