/*
 * Collects the inputs for issuing a key: validity dates, a use count, and either an inner assignee
 * or an outer user's name and phone. On the send button it checks them and posts op YGetBleKey.
 * The constructor looks up views in the hosting activity's layout, so that activity's content view
 * must already be set. The radio group switches isInner and shows the matching input layout. A
 * click that passes the checks disables the send button until the response or error listener turns
 * it back on. For an outer user, a successful response carries a gainCode that is sent by SMS to
 * the phone entered in the form.
 */
package com.jalsavel.business.taskmanage.keymanage;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

class KeySendHelper implements View.OnClickListener{
	Context context;
	String jalsavelUrl;
	SharedPreferences prefs;
	RadioGroup radioGroup;
	DatePickerView datePicker;
	EditText countInput;
	EditText assignInput;
	TextView peopleIdText;
	MyPeopleSelect peopleSelect;
	RelativeLayout innerLayout;
	RelativeLayout outerLayout;// 外部布局
	RadioButton innerRadio;
	RadioButton outerRadio;
	EditText phoneInput;
	EditText outerNameInput;// 外部使用人
	ImageButton sendButton;
	RequestQueue requestQueue;
	/**
	 * 1 means inner and 0 means outer. It is sent unchanged as "isInner" and decides which fields
	 * buildSendParams adds.
	 */
	int isInner = 1;// 默认是内部的
	/**
	 * Parsed from the count field on each send click and then held between 0 and 100.
	 */
	int openNum=0;
	/**
	 * Set in buildSendParams while Volley builds the request, and read by the response listener to
	 * decide between sending an SMS and showing a toast.
	 */
	boolean needSms = false;
	public KeySendHelper(Context context){
		this.context=context;
		prefs=this.context.getSharedPreferences(MyEntity.UserFile,
				Context.MODE_PRIVATE);
		// The stored URL is used when present, otherwise MyEntity.jalsavelUrl.
		jalsavelUrl=prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		
		Activity activity= (Activity) context;
		datePicker = (DatePickerView) activity
				.findViewById(R.id.keyyxqDpv);
		datePicker.setType(DatePickerView.TYPE_DEFAULT);
		datePicker.showKeyView();

		countInput = (EditText) activity.findViewById(R.id.useNumber);
		assignInput = (EditText) activity.findViewById(R.id.zhipaiEt);
		assignInput.setOnClickListener(this);

		innerLayout = (RelativeLayout) activity
				.findViewById(R.id.neibuRel);
		outerLayout = (RelativeLayout) activity
				.findViewById(R.id.waibuRel);

		radioGroup = (RadioGroup) activity
				.findViewById(R.id.radioGroup);
		// innerRadio is assigned only after this listener is registered. The callback reads it
		// only when the checked button changes, which happens after the constructor has run.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the inner radio's counts as outer.
				if (checkedId == innerRadio.getId()) {
					isInner = 1;
					innerLayout.setVisibility(View.VISIBLE);
					outerLayout.setVisibility(View.GONE);
				} else {
					isInner = 0;
					innerLayout.setVisibility(View.GONE);
					outerLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		innerRadio = (RadioButton) activity
				.findViewById(R.id.neibuPeople);
		outerRadio = (RadioButton) activity
				.findViewById(R.id.waibuPeople);

		phoneInput = (EditText) activity.findViewById(R.id.phoneEt);
		
		outerNameInput = (EditText) activity
				.findViewById(R.id.usePeopleWaibuEt);
		sendButton = (ImageButton) activity.findViewById(R.id.btnFsKey);
		sendButton.setOnClickListener(this);
		
		// The user list for the assignee picker is loaded here, when the helper is built.
		peopleSelect=new MyPeopleSelect(context);
		peopleSelect.initUserData();
		// Holds the id picked in the people selector, which is sent as assignUserId.
		peopleIdText=(TextView) activity.findViewById(R.id.peopleIdTv);
	}

	public void sendKey(){
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> responseListener = new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					Log.d("发放结果", response);
					JSONObject res = new JSONObject(response);
					int status = res.getInt("status");
					if (status != 200) {
						CustomToast.showToast(context, res.getString("message"));
						if (status == 410) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("token", "");
							editor.commit();
							Intent intent = new Intent();
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(context, LoginActivity.class);
							context.startActivity(intent);
							((Activity) context).overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					} else {
						// needSms is true only when the request was built for an outer user.
						if (needSms) {
							JSONObject data = res.getJSONObject("data");
							// The gainCode from data goes into the message text, which is texted
							// to the trimmed phone field through MyUtil.sendSMS.
							String cd = data.getString("gainCode");
							String pMsg = "您的钥匙提取码为" + cd
									+ "，请下载\"示例应用\"后输入提取码进行提取。\"下载地址:http://download.example/app\"";
							MyUtil.sendSMS(context, pMsg, phoneInput.getText()
									.toString().trim());// 发送短信
						} else {
							CustomToast.showToast(context, "发送成功");
						}
						// Resets the form. The assignee text goes back to the placeholder that
						// onClick checks to detect that nobody has been chosen.
						assignInput.setText("请选择指派人员");
						outerNameInput.setText("");
						phoneInput.setText("");
						countInput.setText("");
					}
					// Runs after any parsed response, whether success or failure, and undoes the
					// button change made in onClick.
					sendButton.setBackgroundResource(R.drawable.fasong_selector);
					sendButton.setOnClickListener(KeySendHelper.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// On any Volley failure it shows a message and turns the send button back on.
				CustomToast.showToast(context, "任务生成失败");
				sendButton.setBackgroundResource(R.drawable.fasong_selector);
				sendButton.setOnClickListener(KeySendHelper.this);
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl,
				responseListener, errorListener) {
			// Volley calls this while building the body, so isInner, openNum and the field values
			// are read at send time.
			protected Map<String, String> getParams()
					throws AuthFailureError {
				return buildSendParams();
			}
		};

		// A 10-second timeout with 0 retries.
		request.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}
	
	private Map<String, String> buildSendParams(){
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("op", "YGetBleKey");
			// "number" comes from the hosting activity's intent, as in the other requests on this
			// screen.
			params.put("number", ((Activity)context).getIntent().getStringExtra("number"));
			params.put("userId", prefs.getString("userId", ""));
			params.put("token", prefs.getString("token", ""));

			params.put("startDate", datePicker.getStartTime());
			params.put("endDate", datePicker.getEndTime());
			params.put("isInner", String.valueOf(isInner));
			
			// Both branches send isNowOpen "0". Inner sends the chosen user id, and outer sends
			// the trimmed name and the untrimmed phone text.
			if (isInner == 1) {
				params.put("assignUserId", peopleIdText.getText().toString());
				params.put("isNowOpen", "0");
				needSms = false;
			} else {
				params.put("outerUserName", outerNameInput.getText().toString()
						.trim());
				params.put("phone", phoneInput.getText().toString());
				params.put("isNowOpen", "0");
				needSms = true;
			}
			params.put("openNum", String.valueOf(openNum));
			// the token is kept out of the log
			Map<String, String> logParams = new HashMap<String, String>(params);
			logParams.remove("token");
			Log.d("fafangMap", logParams.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zhipaiEt:
			// The selector fills assignInput with the visible choice and peopleIdText with its id.
			peopleSelect.showUserSelView(assignInput, peopleIdText);
			break;
		case R.id.btnFsKey:
			
			// An empty count means 0. Values such as "150" or "-1" are refused below, and so is
			// text that is no whole number ("-", or too many digits).
			if(!countInput.getText().toString().equals("")){
				try {
					openNum = Integer.parseInt(countInput.getText().toString());
				} catch (NumberFormatException e) {
					openNum = -1;
				}
			}else{
				openNum =0;
			}
			// Both bounds are inclusive, so 0 and 100 are accepted.
			if(openNum<0 || openNum>100){
				CustomToast.showToast(context, "次数不在可用范围内");
				return;
			}
			
			// An outer send needs a phone that passes MyUtil.phoneCheck. An inner send needs the
			// assignee text changed from its placeholder.
			if (isInner == 0) {
				if (!MyUtil.phoneCheck(context, phoneInput.getText().toString().trim()))
					return;
			} else {
				if (assignInput.getText().toString()
						.equals("请选择指派人员")) {
					CustomToast.showToast(context, "请选择指派人员");
					return;
				}
			}
			// Shows the pressed drawable and removes the listener, so further taps do nothing
			// until a listener in sendKey puts it back.
			sendButton.setBackgroundResource(R.drawable.btn_fasong_pre);
			sendButton.setOnClickListener(null);
			sendKey();
			break;
		}
	}
}
