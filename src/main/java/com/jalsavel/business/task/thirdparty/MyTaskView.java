/*
 * Builds the property task screen from locally stored property data: initTaskView loads the
 * property named by the intent's propertyId, then adds one gate section and one section per room,
 * each holding a row for every task. Each row is inflated from part_execut_task and filled by
 * bindTaskItem, which attaches a MyTaskClickListener. bindTaskOpType then sets the labels and
 * button look for the task's opType, and applyTaskStatusIcon decides from TaskListManager's time
 * window and LoadData's completion record whether the row stays clickable. addGateTasks must run
 * before addRoomTasks because it assigns the shared inflater and taskContainer fields.
 */
package com.jalsavel.business.task.thirdparty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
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

import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.manager.LoadData;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskView {

    Map<String, Object> propertyInfo;
    String deviceId;
    String jalsavelUrl;

    Activity activity;
    View rootView;
    SharedPreferences userPrefs;
    SharedPreferences strengthPrefs;

    SharedPreferences bleKeyPrefs;

    SharedPreferences taskPrefs;
    SharedPreferences remainOpenPrefs;
    SharedPreferences powerPrefs;
    SharedPreferences timePrefs;

    LayoutInflater inflater;

    WrongCode wrongCode;
    TaskListManager taskManager;

    RelativeLayout lockXqLayout;
    LinearLayout lockXqContentLayout;
    LinearLayout taskContainer;
    TextView powerView;
    TextView keyNumView;
    TextView pwdNumView;
    TextView lockTypeView;
    TextView romVersionView;

    /**
     * Each constant pairs a display name with a lowercase type string; "room" matches the lockType
     * that addRoomTasks writes into room task JSON.
     */
    public enum LTypeEnums {

        GATE("Z2plus", "gate"),
        EFFECT("ROOM", "room"),
        CANCELING("Z3plus", "z3plus"),
        INVALID("Z3mini", "z3mini");
        private String name;
        private String type;

        LTypeEnums(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

    }

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}; 

    /**
     * All SharedPreferences files are opened here in private mode before initLockView runs, so the
     * fields are ready before any task row is built.
     */
    public MyTaskView(Activity act, View view) {
        this.activity = act;
        userPrefs = activity.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        strengthPrefs = activity.getSharedPreferences(MyEntity.StrengthFile, Context.MODE_PRIVATE);
        jalsavelUrl = userPrefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
        deviceId = userPrefs.getString("deviceId", MyEntity.jalsavelUrl);
        rootView = view;
        bleKeyPrefs = activity.getSharedPreferences(MyEntity.BleKeyFile, Context.MODE_PRIVATE);
        taskPrefs = activity.getSharedPreferences(MyEntity.TaskFile, Context.MODE_PRIVATE);
        remainOpenPrefs = activity.getSharedPreferences(MyEntity.RemainOpenCount, Context.MODE_PRIVATE);
        powerPrefs = activity.getSharedPreferences(MyEntity.PowerFile, Context.MODE_PRIVATE);
        timePrefs = activity.getSharedPreferences(MyEntity.TimeFile, Context.MODE_PRIVATE);
        taskManager = new TaskListManager(activity);
        wrongCode = new WrongCode();

        initLockView();
    }

    /**
     * Wires the lock detail overlay: a tap on the dimmed outer layout hides it, while the content
     * area has its own empty listener so taps inside it are consumed.
     */
    private void initLockView() {
        lockXqLayout = (RelativeLayout) activity.findViewById(R.id.lockXq);
        lockXqContentLayout = (LinearLayout) activity.findViewById(R.id.lockXqContent);
        lockXqLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockXqLayout.setVisibility(View.GONE);
            }
        });
        // 拦截内容区域的点击，避免关闭详情
        lockXqContentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        powerView = (TextView) lockXqLayout.findViewById(R.id.powerXq);
        keyNumView = (TextView) lockXqLayout.findViewById(R.id.keyNumXq);
        pwdNumView = (TextView) lockXqLayout.findViewById(R.id.pwdnumXq);
        lockTypeView = (TextView) lockXqLayout.findViewById(R.id.lockTypeXq);
        romVersionView = (TextView) lockXqLayout.findViewById(R.id.romverXq);
    }

    private View createDivider() {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.divider_task, null);
    }

    /**
     * Returns whether the row's action button should stay enabled, and sets the status icon to
     * match.
     */
    @SuppressLint("ResourceAsColor")
    private boolean applyTaskStatusIcon(JSONObject taskJson, View partView) throws JSONException {
        ImageView taskStatusIconView = (ImageView) partView.findViewById(R.id.taskStatus);
        boolean canClick = true;

        // BIND tasks always skip status handling: the icon is hidden and the method returns true.
        if (!taskJson.getString("opType").equals("BIND")) {
            // 状态处理，针对非BIND
            if (taskManager.getTaskStatus(taskJson) == TaskStatus.YI_GUO_QI) {
                //应用已过期图标
                taskStatusIconView.setBackgroundResource(R.drawable.icon_yiguoqi);
                canClick = false;
            } else if (taskManager.getTaskStatus(taskJson) == TaskStatus.WEI_KAI_SHI) {
            	//应用未开始图标
                taskStatusIconView.setBackgroundResource(R.drawable.icon_weikaishi);
                canClick = false;
            } else if (LoadData.checkTaskStatus(activity, taskJson.getString("taskId"))) {
                taskStatusIconView.setBackgroundResource(R.drawable.icon_yiwancheng);
                canClick = false;
            } else {
                // 隐藏 taskStatusIconView
            	taskStatusIconView.setVisibility(View.GONE);
            }
        } else {
            // 隐藏 taskStatusIconView
        	taskStatusIconView.setVisibility(View.GONE);
        }
        return canClick;
    }

    /**
     * The variable taskResultView refers to the taskTitle widget and taskTitleView to
     * taskResultTv; the code below uses them by these variable names.
     */
    private void bindTaskItem(JSONObject taskJson, final View partView) throws JSONException {
        TextView taskResultView = (TextView) partView.findViewById(R.id.taskTitle);
        TextView taskTitleView = (TextView) partView.findViewById(R.id.taskResultTv);
        // 任务操作
        ImageButton taskBtn = (ImageButton) partView.findViewById(R.id.taskImg);
        // 绑定钥匙
        ImageButton bindKeyBtn = (ImageButton) partView.findViewById(R.id.bindImg);
        // The same JSONObject is passed to the listener, so the bindType put here, and any keys
        // addRoomTasks added earlier, are visible to it.
        taskJson.put("bindType", String.valueOf(MyEntity.NORMALBANGDING));
        // One listener instance serves both the task button and the bind-key button.
        MyTaskClickListener mt = new MyTaskClickListener(taskJson, this.activity, partView);
        taskBtn.setOnClickListener(mt);
        bindKeyBtn.setOnClickListener(mt);
        // This must run after the listener is attached, because setButtonState clears taskBtn's
        // listener when the task is not clickable; reversing the order would leave disabled
        // buttons active.
        bindTaskOpType(taskJson, taskResultView, taskTitleView, taskBtn, partView);
        // 开始执行时间
        ((TextView) partView.findViewById(R.id.taskStartTime)).setText(taskJson.getString("startTime") + "起");
        // 结束执行时间
        ((TextView) partView.findViewById(R.id.taskEndTime)).setText(taskJson.getString("endTime") + "止");
    }

    /**
     * When enabled, the button gets the selector drawable; when disabled, it gets the static
     * disabled drawable, the title turns grey, and the click listener is removed.
     */
    @SuppressLint("ResourceAsColor")
	private void setButtonState(boolean taskClickFlag, TextView taskTitleView, ImageButton taskBtn, int trueResId, int falseResId) {
        if (taskClickFlag) {
            taskBtn.setBackground(this.activity.getResources().getDrawable(trueResId));
        } else {
            taskBtn.setBackground(this.activity.getResources().getDrawable(falseResId));
            taskTitleView.setTextColor(activity.getResources().getColor(R.color.weikaishi));
            taskBtn.setOnClickListener(null);
        }
    }

    /**
     * Uses a separate if for each opType, so an opType that matches none leaves the row exactly as
     * it was inflated and the button keeps its listener.
     */
    @SuppressLint("ResourceAsColor")
	private void bindTaskOpType(JSONObject taskJson, TextView taskResultView, TextView taskTitleView,
                                ImageButton taskBtn, View partView) throws JSONException {
        String opType = taskJson.getString("opType");
        //OPEN表示开锁
        boolean taskClickFlag = applyTaskStatusIcon(taskJson, partView);
        if (opType.equals("OPEN")) {
            if (taskJson.has("useNum")) {
                String useNum = taskJson.getString("useNum");
                // A locally stored remaining count for this taskId overrides the server's useNum.
                // For example, useNum "5" with "3" stored shows "剩余次数 : 3次". The default is never
                // used, because contains is checked first.
                if (remainOpenPrefs.contains(taskJson.getString("taskId"))) {
                    useNum = remainOpenPrefs.getString(taskJson.getString("taskId"), "不限次数");
                }
                //开锁任务显示剩余次数
                taskResultView.setText("剩余次数 : " + useNum + "次");
            } else {
	             //不限次数
	            taskResultView.setText("不限次数");
	        }
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.kaisuo_btn_selector, R.drawable.btn_kaisuo_dis);
            taskTitleView.setText("开锁");
        }
        if (opType.equals("SPWD")) {
            if (taskJson.has("pwd")) {
                taskResultView.setText("密码 : " + taskJson.getString("pwd"));
                taskResultView.setVisibility(View.VISIBLE);

            } else {
                taskResultView.setVisibility(View.GONE);
            }
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.tongbumima_btn_selector, R.drawable.btn_tongbumima_dis);
            taskTitleView.setText("同步密码");
        }
        if (opType.equals("TIME")) {
            taskResultView.setVisibility(View.GONE);
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.shoushi_btn_selector, R.drawable.btn_shoushi_dis);
            taskTitleView.setText("授时");
            taskResultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.x10));
        }
        if (opType.equals("DKEY")) {
            taskResultView.setVisibility(View.GONE);
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.dkey_btn_selector, R.drawable.btn_zuofeiyaoshi_dis);
            taskTitleView.setText("作废钥匙");
        }
        // BIND rows show the bind button and hide the execute area without calling setButtonState,
        // so nothing is disabled; applyTaskStatusIcon returns true for BIND anyway.
        if (opType.equals("BIND")) {
            taskResultView.setVisibility(View.GONE);
            partView.findViewById(R.id.bindBtn).setVisibility(View.VISIBLE);
            partView.findViewById(R.id.excuteRel).setVisibility(View.GONE);
        }
        if (opType.equals("DPWD")) {
            taskResultView.setVisibility(View.GONE);
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.zuofeimima_btn_selector, R.drawable.btn_zuofeimima_dis);
            taskTitleView.setText("作废密码");
        }
        if (opType.equals("EPWD")) {
            taskResultView.setVisibility(View.GONE);
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.qingkongmima_btn_selector, R.drawable.btn_qingkongmima_dis);
            taskTitleView.setText("清空密码");
        }
        if (opType.equals("RSET")) {
            taskResultView.setVisibility(View.GONE);
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.reset_btn_selector, R.drawable.btn_chongzhi_dis);
            taskTitleView.setText("重置");
        }
        if (opType.equals("SLOG")) {
            taskResultView.setVisibility(View.GONE);
            setButtonState(taskClickFlag, taskTitleView, taskBtn, R.drawable.shangchuanrizhi_btn_selector, R.drawable.btn_shangchuanrizhi_dis);
            taskTitleView.setText("上传日志");
        }

    }


    /**
     * Any exception, including a missing propertyId or a missing map key, is printed and
     * swallowed, which can leave the screen partly built.
     */
    public void initTaskView() {
        Intent intent = this.activity.getIntent();
        try {
            String propertyId = intent.getStringExtra("propertyId");
            propertyInfo = LoadData.loadPropertyListById(this.activity, propertyId);
            // An empty property map closes the activity instead of showing an empty screen.
            if (!propertyInfo.isEmpty()) {
                TextView propertyNameView = (TextView) rootView.findViewById(R.id.propertyAddress);
                propertyNameView.setText(propertyInfo.get("propertyAddress").toString());
                // 添加门禁任务区域
                addGateTasks(propertyInfo);
                // 添加房间任务区域
                addRoomTasks(propertyInfo);
            } else {
                this.activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one task_content section into taskRel and fills it with the gate tasks parsed from
     * the JSON string stored under gateTaskList.
     */
    private void addGateTasks(Map<String, Object> propertyInfo) throws JSONException {
        inflater = LayoutInflater.from(this.activity);
        //获得LinearLayout对象taskRel
        taskContainer = (LinearLayout) rootView.findViewById(R.id.taskRel);
        View taskContentView = inflater.inflate(R.layout.task_content, null);
        taskContainer.addView(taskContentView);
        // The list and the propertyNumber are found through rootView, so they resolve to the first
        // matching ids in the hierarchy, which is the section just added.
        LinearLayout gateTaskList = (LinearLayout) rootView.findViewById(R.id.tasks);

        ((TextView) rootView.findViewById(R.id.propertyNumber)).setText(propertyInfo.get("propertyNumber").toString());
        String gateTaskListStr = propertyInfo.get("gateTaskList").toString();
        JSONArray gateTaskArr = new JSONArray(gateTaskListStr);

        JSONObject gateTaskJson;
        for (int j = 0; j < gateTaskArr.length(); j++) {
            // Each task row is preceded by a divider, so n tasks add 2n children.
            gateTaskList.addView(createDivider());
            gateTaskJson = gateTaskArr.getJSONObject(j);
            View partView = inflater.inflate(R.layout.part_execut_task, null);
            gateTaskList.addView(partView);
            Log.d("MyTaskView_Gate", gateTaskJson.toString());
            bindTaskItem(gateTaskJson, partView);
        }
        // A property with no gate tasks keeps its section inflated but hidden.
        if (0 == gateTaskArr.length()) {
            taskContentView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Adds one section per entry in roomTaskList, reusing the inflater assigned by addGateTasks.
     */
    private void addRoomTasks(Map<String, Object> propertyInfo) throws JSONException {
        //添加房间任务列表
        String roomListStr = propertyInfo.get("roomTaskList").toString();
        JSONArray roomList = new JSONArray(roomListStr);
        JSONObject roomJson;
        for (int i = 0; i < roomList.length(); i++) {
            roomJson = roomList.getJSONObject(i);
            // Looks up taskRel again if it has not been found yet.
            if (null == taskContainer) {
	            //获得LinearLayout对象taskRel
	            taskContainer = (LinearLayout) rootView.findViewById(R.id.taskRel);
            }
            View taskContentView = inflater.inflate(R.layout.task_content, null);
            taskContainer.addView(taskContentView);
            //显示符号
            taskContentView.findViewById(R.id.titleImg).setBackgroundResource(R.drawable.btn_lvsetaitou);
            //设置房间号
            ((TextView) taskContentView.findViewById(R.id.propertyNumber)).setText(roomJson.get("roomNumber").toString());
            LinearLayout roomTaskList = (LinearLayout) taskContentView.findViewById(R.id.tasks);
            JSONArray roomTaskArr = roomJson.getJSONArray("tasks");

            JSONObject roomTaskJson;
            for (int j = 0; j < roomTaskArr.length(); j++) {
                roomTaskList.addView(createDivider());
                roomTaskJson = roomTaskArr.getJSONObject(j);
                View partView = inflater.inflate(R.layout.part_execut_task, null);
                roomTaskList.addView(partView);
                // Copies the room's mac, logidx and roomId (stored as number), a fixed lockType of
                // room, and the property number into each task JSON, so the row's listener
                // receives everything it needs from a single object.
                roomTaskJson.put("mac", roomJson.getString("mac"));
                roomTaskJson.put("logidx", roomJson.getString("logidx"));
                roomTaskJson.put("number", roomJson.getString("roomId"));
                roomTaskJson.put("lockType", "room");
                roomTaskJson.put("propertyNumber", propertyInfo.get("propertyNumber").toString());
                Log.d("MyTaskView_Room", roomTaskJson.toString());
                bindTaskItem(roomTaskJson, partView);
            }
            // Rooms with no tasks keep their section hidden, as with the gate section.
            if (0 == roomTaskArr.length()) {
                taskContentView.setVisibility(View.GONE);
            }
        }
    }
    
}
