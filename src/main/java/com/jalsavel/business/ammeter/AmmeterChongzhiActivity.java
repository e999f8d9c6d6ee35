/*
 * Recharges a prepaid ammeter. On start it posts an "YEmeterInfo" request to read the remaining
 * kWh. Two text watchers then recompute the purchased kWh and the after-recharge total whenever
 * the money or unit price changes. The recharge button validates the three fields and posts
 * "YEMeterRecharge". remainingKwh is shared between the info response and the watchers. The
 * button's click listener is removed while a recharge is in flight and is restored 3 seconds after
 * the result; success also closes the screen. A status of 410 from either request clears the
 * stored token and opens the login screen.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valteto.MyUtil;
import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.toast.CustomToast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmmeterChongzhiActivity extends BaseActivity implements
		View.OnClickListener {
	
	TextView rechargeBeforeTv;
	TextView rechargeAfterTv;

	EditText unitPriceEdit; // 用电单价
	EditText moneyEdit; // 金额
	EditText kwhEdit; // 充值电量
	
	ImageView rechargeBtn; // 充值按钮
	ImageView animImg; // 旋转动画的图片
	TextView rechargeTv; // 充值按钮字
	
	/**
	 * Created lazily by whichever request runs first, then shared by the info and recharge
	 * requests.
	 */
	RequestQueue requestQueue;
	String url;
	
	SharedPreferences prefs;
	
	LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammeter_chongzhi);
		
		initPage();
	}
	
	
	private void initViews() {
		// ActionBar界面部分
		ActionBarUtil.initBindActionBar(getSupportActionBar());
		RelativeLayout back = (RelativeLayout) this.findViewById(R.id.backBtn);
		TextView propertyNumber = (TextView) this
				.findViewById(R.id.propertyNumber);
		rechargeBtn = (ImageView) this.findViewById(R.id.chongzhiBtn);
		
		animImg = (ImageView) this.findViewById(R.id.circleImg);
		rechargeTv = (TextView) this.findViewById(R.id.chongzhiTv);
		
		
		propertyNumber.setText("充值 ");
		back.setOnClickListener(this);
		rechargeBtn.setOnClickListener(this);
		
	}

	/**
	 * The watchers are attached before the network check, so kWh is still computed offline. In
	 * that case the method returns before the loading dialog and the info request, and
	 * remainingKwh stays 0.
	 */
	private void initPage() {
		
		initViews();
		
		url = MyUtil.getJalsavelUrl(this);
		
		rechargeBeforeTv = (TextView) this.findViewById(R.id.rechargeBeforTv);
		rechargeAfterTv = (TextView) this.findViewById(R.id.rechargeAfterTv);
		
		// 金额、用电单价、充值电量输入框
		moneyEdit = (EditText) this.findViewById(R.id.jineEdit);
		unitPriceEdit = (EditText) this.findViewById(R.id.yddjEdit);
		kwhEdit = (EditText) this.findViewById(R.id.czdlEdit);
		
		prefs = this.getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);
		
		// 检测输入金额，金额改变时重新计算充值电量
		moneyEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 当金额文本框发生变化，那就得计算充值电量
				
				try {
					// Empty or non-numeric price text makes parseFloat throw; the exception is
					// caught below, so the kWh field simply keeps its previous value.
					float unitPrice = Float.parseFloat(unitPriceEdit.getText().toString());
					
					// 低于0.02都无法计算电量
					if (unitPrice < 0.02) {
						
					} else {
						// 不空就计算,否则不需计算
						if (!moneyEdit.getText().toString().isEmpty() &&
								!unitPriceEdit.getText().toString().isEmpty()) {
							
							// The division is requested with scale 0 and ROUND_FLOOR. The
							// whole-number result is added to remainingKwh, which is still 0 until
							// the info request succeeds.
							int kwh = MyUtil.divide(moneyEdit.getText().toString(), unitPriceEdit.getText().toString(), 0, BigDecimal.ROUND_FLOOR);
							
							kwhEdit.setText(String.valueOf(kwh));
							rechargeAfterTv.setText("充值后电量：" + (remainingKwh + kwh) + "度");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// 检测输入电单价，单价改变时重新计算充值电量
		unitPriceEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 当用电单价文本框发生变化，那就得计算充值电量
				
				try {
					String unitPriceText = unitPriceEdit.getText().toString();
					// Mirrors the money watcher, so the kWh field follows whichever of the two
					// inputs was edited last.
					float unitPrice = Float.parseFloat(unitPriceText);
					
					// 低于0.02都无法计算电量
					if (unitPrice < 0.02) {
						
					} else {
						// 不空就计算,否则不需计算
						if (!moneyEdit.getText().toString().isEmpty() &&
								!unitPriceText.isEmpty()) {
							
							int kwh = MyUtil.divide(moneyEdit.getText().toString(), unitPriceEdit.getText().toString(), 0, BigDecimal.ROUND_FLOOR);
							
							kwhEdit.setText(String.valueOf(kwh));
							rechargeAfterTv.setText("充值后电量：" + (remainingKwh + kwh) + "度");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		// 网络是否连接
		if(!MyUtil.isNetworkAvailable(this)) {
			CustomToast.showToast(this, "网络异常，请确保网络通畅");
			return;
		}

		// 加载圈圈
		loadingDialog = new LoadingDialog(this, "读取剩余电量");
		loadingDialog.show();

		
		// 获取电表信息
		getAmmeterInfo();
	}

	/**
	 * 检测输入是否符合规则
	 */
	private boolean validateInput() {
		
		String unitPrice = unitPriceEdit.getText().toString();
		
		// 是否填了单价（单独一个"."不是单价）
		if (unitPriceEdit.getText().toString().equals("") || unitPrice.equals(".")) {
			CustomToast.showToast(this, "请填写用电单价");
			return false;
		}
		
		// 是否填了充值金额（单独一个"."不是金额，电量也就没有按它算过）
		if (moneyEdit.getText().toString().equals("") || moneyEdit.getText().toString().equals(".")) {
			CustomToast.showToast(this, "请填写用充值金额");
			return false;
		}
		
		// 单价大于2元检测
		if (Float.parseFloat(unitPrice) > 2) {
			CustomToast.showToast(this, "用电单价最大值为2元/度");
			return false;
		}
		
		// 小于0.2提示
		if (Float.parseFloat(unitPrice) < 0.2) {
			CustomToast.showToast(this, "用电单价最小值为0.2元/度");
			return false;
		}
		
		/* 充值电量检测 */
		String chongzhi = kwhEdit.getText().toString();
		
		// 金额不是数字时电量算不出，为空
		if (!chongzhi.matches("-?\\d+")) {
			CustomToast.showToast(this, "请填写用充值金额");
			return false;
		}
		
		// 小于0
		if (Integer.parseInt(chongzhi) < 0) {
			CustomToast.showToast(this, "充值电量不能小于0");
			return false;
		}
		
		// 大于2000
		if (Integer.parseInt(chongzhi) > 2000) {
			CustomToast.showToast(this, "充值电量不能大于2000");
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View clickView) {

		switch (clickView.getId()) {
		case R.id.chongzhiBtn:
			
			// 检测输入是否符合规则
			if (!validateInput()) {
				return;
			}
			
			// 网络是否连接
			if(!MyUtil.isNetworkAvailable(this)) {
				CustomToast.showToast(this, "网络异常，请确保网络通畅");
				return;
			}

			// Detaching the listener blocks repeat submissions until showRechargeFail or
			// showRechargeSuccess reattaches it after its 3-second delay.
			rechargeBtn.setOnClickListener(null);

			// 开始转动动画
			MyUtil.startAnima(animImg, this);
			
			// 发送充值请求
			ammeterRecharge();
			
			
			break;

        case R.id.backBtn:
        	
        	// 按下左上角的返回按钮，需要将输入法关闭
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// 如果输入法是活动的(也就是显示的)
			if (imm.isActive() && getCurrentFocus() != null) {

				// 按键盘隐藏
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
			
        	this.finish();
        	
			break;
		}
	}
	
	/**
	 * commit writes the cleared token synchronously before the login screen starts. The
	 * isTokenOverdue extra tells the login screen why it was opened. This screen is not finished
	 * here.
	 */
	public void tokenOverduWork() {
		// 登入信息置空
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("token", "");
		editor.commit();

		Intent it = new Intent();
		it.putExtra("isTokenOverdue", true);

		it.setClass(this, LoginActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}
	
	/**
	 * emCode comes from the starting intent; userId and token come from preferences, defaulting to
	 * "". Only a copy without the token is logged.
	 */
	public Map<String, String> getAmmeterInfoParam() {
		
		Map<String, String> map = new HashMap<String, String>();

		map.put("op", "YEmeterInfo");
		map.put("emCode", this.getIntent().getStringExtra("emCode"));
		map.put("userId", prefs.getString("userId", ""));
		map.put("token", prefs.getString("token", ""));
		
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("mapppp", logMap.toString());

		return map;
	}
	
	/**
	 * 电表之前的剩余电量
	 */
	int remainingKwh = 0;
	
	public void getAmmeterInfo() {
		try {

			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(this);
			}

			Response.Listener<String> rechargeListener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					parseInfo(response);
				}

				public void parseInfo(String result) {
					try {
						Log.d("response", result);

						JSONObject object = new JSONObject(result);

						int status = object.getInt("status");

						// Any non-200 status ends the dialog with the server's message. Status 410
						// additionally clears the token and opens login.
						if (status != 200) {
							
							loadingDialog.dimissFail(object
									.getString("message"));

							if (status == 410) {
								tokenOverduWork();
							}
							return;
						}
						
						loadingDialog.dimissSuc("读取成功");
						
						JSONObject data = object.getJSONObject("data");
						
						// Using get().toString() accepts enableKwh as either a JSON number or a
						// string. The cast truncates toward zero, so "12.7" becomes 12.
						remainingKwh = (int) Float.parseFloat(data.get("enableKwh").toString());
						
						rechargeBeforeTv.setText("剩余电量：" + remainingKwh + "度");
						// With nothing purchased yet, the after-recharge total starts equal to the
						// remaining amount.
						rechargeAfterTv.setText("充值后电量：" + remainingKwh + "度");

					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dimissFail("服务器数据异常");
					}
				}

			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					loadingDialog.dimissFail("读取失败");
				}

			};

			// Volley calls getParams when it builds the POST body, so the parameters are read at
			// send time.
			StringRequest stringRequest = new StringRequest(Method.POST, url,
					rechargeListener, errorListener) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {

					return getAmmeterInfoParam();
				}
			};

			// A 30-second timeout with zero retries, so a request that times out is not resent by
			// the queue.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 充值请求的参数
	 */
	public Map<String, String> getAmmeterRechargeParam() {
		Map<String, String> map = new HashMap<String, String>();

		map.put("op", "YEMeterRecharge");
		map.put("emCode", this.getIntent().getStringExtra("emCode"));
		map.put("userId", prefs.getString("userId", ""));
		map.put("token", prefs.getString("token", ""));
		// The raw field text is sent as validated. kwhnum is the value the watchers computed, not
		// one recalculated here.
		map.put("price", unitPriceEdit.getText().toString());
		map.put("money", moneyEdit.getText().toString());
		map.put("kwhnum", kwhEdit.getText().toString());
		
		// 日志中不输出token
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.remove("token");
		Log.d("mapppp", logMap.toString());

		return map;
	}

	public void ammeterRecharge() {
		try {

			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(this);
			}

			Response.Listener<String> rechargeListener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

					parseRecharge(response);
				}

				public void parseRecharge(String result) {
					try {
						Log.d("recharge", result);

						JSONObject object = new JSONObject(result);

						int status = object.getInt("status");

						if (status != 200) {

							// On 410 the login screen is opened, and the failure display below
							// still runs so the button is reset.
							if (status == 410) {
								tokenOverduWork();
							}

							showRechargeFail(object.getString("message"));

							return;
						}
						
						// 显示充值成功
						showRechargeSuccess();

					} catch (JSONException e) {
						e.printStackTrace();
						showRechargeFail("解析服务器数据出错");
					}
				}

			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					Log.e("YQueryGwLockList", error.getMessage(), error);

					showRechargeFail("接口访问出错");
				}

			};

			StringRequest stringRequest = new StringRequest(Method.POST, url,
					rechargeListener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {

					return getAmmeterRechargeParam();
				}
			};

			stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			requestQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on the UI thread and used only for postDelayed; messages are not handled.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
		}
		
	};
	
	/**
	 * 显示充值失败
	 */
	private void showRechargeFail(final String message) {

		// Posting through runOnUiThread makes the view updates valid whichever thread calls this
		// method.
		AmmeterChongzhiActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// 停止动画，显示失败
				MyUtil.stopAnima(animImg);

                // 充值失败提示
				CustomToast.showToast(AmmeterChongzhiActivity.this, message);
				
				rechargeBtn.setBackgroundResource(R.drawable.btn_jiazhishibai);
				rechargeTv.setText(R.string.ammeter_chongzhi_fail);
				rechargeTv.setTextColor(getResources()
						.getColor(R.color.failtv));
				
				// After 3 seconds the listener and the normal button look are restored, so the
				// user can retry.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						rechargeBtn.setOnClickListener(AmmeterChongzhiActivity.this);
						// 背景变回充值按钮背景
						rechargeBtn.setBackgroundResource(R.drawable.ammeter_jiazhi_selector);
						rechargeTv.setText(R.string.ammeter_chongzhi_nor);
						rechargeTv.setTextColor(getResources()
								.getColor(R.color.nortv));
					}

				}, 3000);

			}

		});

	}

	private void showRechargeSuccess() {

		AmmeterChongzhiActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// 停止动画，显示成功
				MyUtil.stopAnima(animImg);

				rechargeBtn.setBackgroundResource(R.drawable.btn_jiazhichenggong);
				rechargeTv.setText(R.string.ammeter_chongzhi_succ);
				rechargeTv.setTextColor(getResources()
						.getColor(R.color.succtv));

				// Same restore as the failure path; the screen then finishes, so a successful
				// recharge closes it 3 seconds after the result.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						rechargeBtn.setOnClickListener(AmmeterChongzhiActivity.this);
						// 背景变回充值按钮背景
						rechargeBtn.setBackgroundResource(R.drawable.ammeter_jiazhi_selector);
						rechargeTv.setText(R.string.ammeter_chongzhi_nor);
						rechargeTv.setTextColor(getResources()
								.getColor(R.color.nortv));
						
						AmmeterChongzhiActivity.this.finish();
					}

				}, 3000);

			}

		});

	
	}
}
