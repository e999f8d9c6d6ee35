/*
 * Collects a password-send form (user name, optional password, task and key validity date ranges,
 * and either a chosen assignee or gateway mode) and posts it to the server as a "YSyncPwd"
 * request. Clicking send validates the fields, then disables the button and calls postSyncPwd,
 * which queues a Volley POST whose body comes from buildSyncParams. The response and error
 * listeners both restore the button, so it is only re-enabled once a reply or failure arrives. A
 * 410 status clears the stored token and opens the login screen.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DatePickerView;
import com.jalsavel.business.view.peopleselect.MyPeopleSelect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PwdSendController implements View.OnClickListener
{
	Context context;
	SharedPreferences prefs;
	String serverUrl;
	ImageButton sendButton;
	
	EditText userNameEdit,pwdEdit,assignEdit;//使用人、密码、指派人
	
	TextView peopleIdView;
	
	DatePickerView taskValidDateView,keyValidDateView;
	
	RequestQueue requestQueue;
	MyPeopleSelect peopleSelect;

	RadioGroup peopleGroup;
	RadioButton innerRadio,gatewayRadio;

	/**
	 * The constructor must run with an Activity as context, since it casts it to look up views;
	 * the radio setup runs last because it reads assignEdit, which must already be found.
	 */
	public PwdSendController(Context context)
	{
		this.context=context;
		prefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		serverUrl=prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		Activity activity=(Activity)context;
		assignEdit=(EditText)activity.findViewById(R.id.zhipaiEt);
		assignEdit.setOnClickListener(this);
		
		userNameEdit=(EditText)activity.findViewById(R.id.usePeopleEt);		
		pwdEdit=(EditText)activity.findViewById(R.id.pwdSetEt);
		
		taskValidDateView=(DatePickerView)activity.findViewById(R.id.renwuyxqDpv);
		taskValidDateView.showRenwuView();
		keyValidDateView=(DatePickerView)activity.findViewById(R.id.mimayxqDpv2);
		keyValidDateView.showKeyView();
		
		sendButton=(ImageButton)activity.findViewById(R.id.fasongTongbumima);
		sendButton.setOnClickListener(this);			
		
		peopleSelect=new MyPeopleSelect(context);
		peopleSelect.initUserData();
		
		peopleIdView=(TextView)activity.findViewById(R.id.peopleIdTv);
		initPeopleRadio();
	}
	private void initPeopleRadio() {
		peopleGroup=(RadioGroup)((Activity)context).findViewById(R.id.rgPeo);
		innerRadio=(RadioButton)((Activity)context).findViewById(R.id.neibuPeoRadio);
		gatewayRadio=(RadioButton)((Activity)context).findViewById(R.id.gateWayRadio);
		peopleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the inner-person choice shows the assignee field, matching onClick and
				// buildSyncParams, which require and send an assignee only when gateway mode is
				// not checked.
				if(checkedId==innerRadio.getId())
				{
					assignEdit.setVisibility(TextView.VISIBLE);
				}else {
					assignEdit.setVisibility(TextView.GONE);
				}
			}
		});
		// Only intent status "1" or "2" shows the inner/gateway choice; any other status hides the
		// group.
		String status=((Activity)context).getIntent().getStringExtra("status");
		if(status.equals("1") || status.equals("2"))
		{
			peopleGroup.setVisibility(RadioGroup.VISIBLE);
		}
		else {
			peopleGroup.setVisibility(RadioGroup.GONE);
		}
		
	}
	/**
	 * Applies the same date type to both pickers so the task and key ranges are chosen the same
	 * way.
	 */
	public void setDateType(int datetype) {
		keyValidDateView.setType(datetype);
		taskValidDateView.setType(datetype);
		
	}
	
	public void postSyncPwd()
	{
		// The queue is created lazily on the first send and reused for later sends.
		if(requestQueue==null)
			requestQueue=Volley.newRequestQueue(context);		
		Response.Listener<String> listener=new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
			public void handleResponse(String s)
			{
				try {
					Log.d("发放结果", s);
					JSONObject jsonObject = new JSONObject(s);
					int status=jsonObject.getInt("status");
					// Any status other than 200 shows the server's message; 410 additionally
					// forces a fresh login.
					if(status != 200){
						CustomToast.showToast(context, jsonObject.getString("message"));
						if(status == 410)
						{
							// Blanking the token first means buildSyncParams sends an empty token
							// rather than the stale one until the user logs in again.
							SharedPreferences.Editor editor=prefs.edit();
							editor.putString("token", "");
							editor.commit();
							Intent intent=new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					}
					else
					{
					  // On success the input fields are cleared, but the date ranges are left as
					  // they were.
					  CustomToast.showToast(context, "发送成功");
					  assignEdit.setText("");
					  userNameEdit.setText("");
					  pwdEdit.setText("");
					}
					// Restores the normal look and listener removed in onClick, even after a
					// non-200 status; a JSONException skips this and leaves the button disabled.
					sendButton.setBackgroundResource(R.drawable.fasong_selector);
					sendButton.setOnClickListener(PwdSendController.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A timeout gets its own message; every other Volley error shows the generic
				// failure text.
				if(error instanceof TimeoutError)
				{
					CustomToast.showToast(context, "请求超时");
				}
				else {
					CustomToast.showToast(context, "任务生成失败");
				}
				sendButton.setBackgroundResource(R.drawable.fasong_selector);
				sendButton.setOnClickListener(PwdSendController.this);
			}
		};
		// getParams is overridden so the form values are read when Volley builds the body, not
		// when the request is created; the policy allows 15000 ms with 0 retries, so a slow server
		// fails once after 15 seconds.
		StringRequest stringRequest=(StringRequest)new StringRequest(Request.Method.POST, serverUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				return buildSyncParams();
			}
		}.setRetryPolicy(new DefaultRetryPolicy(15000, 0
				,1.0f));		
		requestQueue.add(stringRequest);
	}
	/**
	 * Every exception is swallowed, so the map returned holds whichever entries were added before
	 * the failure.
	 */
	private Map<String, String> buildSyncParams()
	{
		Map<String, String> map=new HashMap<String, String>();
		try {
			map.put("op","YSyncPwd");
			map.put("number", ((Activity)context).getIntent().getStringExtra("number"));//工单编号
			map.put("userId",prefs.getString("userId", ""));
			map.put("token", prefs.getString("token", ""));
			map.put("taskStartDate", taskValidDateView.getStartTime());  //任务开始时间
			map.put("taskEndDate",taskValidDateView.getEndTime()); //任务结束时间
			map.put("startDate",keyValidDateView.getStartTime()); //钥匙开始时间
			map.put("endDate", keyValidDateView.getEndTime());  //钥匙结束时间
			map.put("outerUserName", userNameEdit.getText().toString().trim());  //使用人名称
			
			// Gateway mode sends isGwWay=1 and no assignUserId; otherwise the id is read from
			// peopleIdView.
			if(gatewayRadio.isChecked())
				map.put("isGwWay", "1");
			else {
				map.put("assignUserId", peopleIdView.getText().toString());  //指派人id
			}
			// An empty password field omits the key entirely rather than sending an empty value.
			if(!pwdEdit.getText().toString().isEmpty())
				map.put("password", pwdEdit.getText().toString());           //设置密码
			
			// keep the token and the password out of the log
			Map<String, String> logMap=new HashMap<String, String>(map);
			logMap.remove("token");
			logMap.remove("password");
			Log.d("fafangMap", logMap.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhipaiEt:
			// The selector is given both the visible assignee field and the id view that
			// buildSyncParams later reads.
			peopleSelect.showUserSelView(assignEdit, peopleIdView);
		
			break;
		case R.id.fasongTongbumima:
			// The checks run in order and stop at the first failure, so only one message shows per
			// click.
			if(!gatewayRadio.isChecked())
			{
				if(assignEdit.getText().toString().equals(""))
				{
					CustomToast.showToast(context, "请选择指派人员");
					return;
				}
			}
			if(userNameEdit.getText().toString().equals(""))
			{
				CustomToast.showToast(context, "请填写使用人员");
				return;
			}
			if(!MyUtil.isNetworkAvailable(context))
			{
				CustomToast.showToast(context, "请求失败，请检查网络是否正常");
				return;
			}
			// A password is optional, but if present it must be exactly 6 characters: "12345" or
			// "1234567" is rejected, an empty field passes.
			if(!pwdEdit.getText().toString().isEmpty()&&pwdEdit.getText().toString().length()!=6)
			{
				CustomToast.showToast(context, "设置的密码必须为6位");
				return;
			}
			
			// Removing the listener blocks repeat taps while the request is in flight; the
			// response or error listener puts it back.
			sendButton.setBackgroundResource(R.drawable.btn_fasong_pre);
			sendButton.setOnClickListener(null);
			
			postSyncPwd();
			break;

		default:
			break;
		}
		
	}
	
}
