/*
 * Runs the password-management screen. Three bottom tabs switch among a send panel, a sent-records
 * list and a voided-records list, and inside the send panel four buttons switch among the
 * one-time, activation-code, set-password and sync-password sub-panels. onCreate inflates the
 * layout before initViews builds the helpers, because the helpers take this activity and look up
 * their own views in that layout. The user's stored privilege list decides which sub-panels can
 * appear at all. Each record list is re-queried whenever its tab is chosen, and the voided list is
 * also re-queried when a returning screen reports the deletion result code.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.taskmanage.pwdmanage.fasongjilu.MyPwdRecord;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.MyPwdZuofei;
import com.jalsavel.business.view.DatePickerView;

public class PwdManageActivity extends BaseActivity implements
		View.OnClickListener {

	RelativeLayout tabFsmmRel;
	RelativeLayout tabFsjlRel;
	RelativeLayout tabZfmmRel;
	ImageView imgFsmm, imgFsjl, imgZfmm;
	TextView tvFsmm, tvFsjl, tvZfmm;
	/**
	 * Detail overlay: every tab switch and btnClose hide it, and nothing in this class makes it
	 * visible.
	 */
	RelativeLayout xiangqingRel;

	RelativeLayout backBtnRel, pwdContentRel, fasongjiluRel, zuofeiRel;
	ScrollView yicixingScroll, jihuomaScroll, shezhiScroll, tongbuScroll;

	ImageButton btnYcx, btnMmjhm, btnSzmm, btnTbmmrw, btnClose;

	SharedPreferences prefs;

	MyPwdRecord pwdRecord;
	MyPwdZuofei zuofeiRecord;

	/**
	 * setPwdHelper holds a PwdSyncController and is reset on btnSzmm; syncPwdHelper holds a
	 * PwdSendController and is reset on btnTbmmrw. In both cases only the date type is set here.
	 */
	PwdSyncController setPwdHelper;
	PwdSendController syncPwdHelper;

	SendActivationHelper sendCodeHelper;
	OncePwdSender oncePwdSender;

	ValidPeriodViews validPeriodViews;

	private final int delPwdResultCode = MyEntity.DEL_PWD_SUCC_RESULT_CODE;
	private final int defaultTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_manage);

		initViews();
	}

	private void initViews() {
		oncePwdSender = new OncePwdSender(this);
		sendCodeHelper = new SendActivationHelper(this);
		setPwdHelper = new PwdSyncController(this);
		syncPwdHelper = new PwdSendController(this);
		pwdRecord = new MyPwdRecord(this);
		zuofeiRecord = new MyPwdZuofei(this);

		// prefs must be assigned before applyPrivilegeVisibility runs below. It is the same file
		// that SendActivationHelper reads for the token and the URL.
		prefs = getSharedPreferences(MyEntity.UserFile, MODE_PRIVATE);

		ActionBarUtil.initNormalActionbar(getSupportActionBar());

		backBtnRel = (RelativeLayout) findViewById(R.id.backBtn);
		backBtnRel.setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("密码管理");

		pwdContentRel = (RelativeLayout) findViewById(R.id.pwdContentRel);
		fasongjiluRel = (RelativeLayout) findViewById(R.id.fasongjiluRel);
		zuofeiRel = (RelativeLayout) findViewById(R.id.zuofeiRel);

		imgFsmm = (ImageView) findViewById(R.id.imgFsmm);
		imgFsjl = (ImageView) findViewById(R.id.imgFsjl);
		imgZfmm = (ImageView) findViewById(R.id.imgZfmm);

		tvFsmm = (TextView) findViewById(R.id.tvFsmm);
		tvFsjl = (TextView) findViewById(R.id.tvFsjl);
		tvZfmm = (TextView) findViewById(R.id.tvZfmm);

		tabFsmmRel = (RelativeLayout) findViewById(R.id.tabFsmm);
		tabFsjlRel = (RelativeLayout) findViewById(R.id.tabFsjl);
		tabZfmmRel = (RelativeLayout) findViewById(R.id.tabZfmm);

		tabFsmmRel.setOnClickListener(this);
		tabFsjlRel.setOnClickListener(this);
		tabZfmmRel.setOnClickListener(this);

		// 默认密码发送页面激活
		imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_pre);
		tvFsmm.setTextColor(getResources().getColor(R.color.tab_selected_color));

		// ==================================发送密码
		// tab==================================
		yicixingScroll = (ScrollView) findViewById(R.id.yicixingmimaRel);
		jihuomaScroll = (ScrollView) findViewById(R.id.mimajihuomaRel);
		shezhiScroll = (ScrollView) findViewById(R.id.shezhimimaRel);
		tongbuScroll = (ScrollView) findViewById(R.id.tongbumimaRel);

		TextView btnRight = (TextView) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);

		btnYcx = (ImageButton) findViewById(R.id.btnYcx);
		btnYcx.setOnClickListener(this);
		// The one-time button starts in its pressed image because that panel is the default. If
		// the once privilege is missing, this button is hidden below and another panel is shown,
		// but no other button is given the pressed image.
		btnYcx.setBackgroundResource(R.drawable.btn_yicixingmima_pre);

		btnMmjhm = (ImageButton) findViewById(R.id.btnMmjhm);
		btnMmjhm.setOnClickListener(this);

		btnSzmm = (ImageButton) findViewById(R.id.btnSzmm);
		btnSzmm.setOnClickListener(this);

		btnTbmmrw = (ImageButton) findViewById(R.id.btnTbmmrw);
		btnTbmmrw.setOnClickListener(this);

		// This must run after all four buttons and their scroll views are assigned, since it reads
		// and changes their visibility.
		applyPrivilegeVisibility();

		validPeriodViews = new ValidPeriodViews(this);

		xiangqingRel = (RelativeLayout) findViewById(R.id.xiangqingRel);

		xiangqingRel.setOnClickListener(this);

		btnClose = (ImageButton) findViewById(R.id.btnClose);

		btnClose.setOnClickListener(this);

	}

	/**
	 * Each privilege is tested with String.contains, so a key counts as granted if it appears
	 * anywhere in the stored string. A missing preference yields "", which hides all four
	 * sub-panels. The single "pwd" key gates both the set-password and sync-password buttons.
	 */
	private void applyPrivilegeVisibility() {

		String priv = prefs.getString("privilegeList", "");

		// 移除不拥有的权限页
		if (!priv.contains("once")) {
			btnYcx.setVisibility(View.GONE);
			yicixingScroll.setVisibility(View.GONE);
		}
		if (!priv.contains("activatecode")) {
			btnMmjhm.setVisibility(View.GONE);
			jihuomaScroll.setVisibility(View.GONE);
		}
		if (!priv.contains("pwd")) {
			btnSzmm.setVisibility(View.GONE);
			btnTbmmrw.setVisibility(View.GONE);

			shezhiScroll.setVisibility(View.GONE);
			tongbuScroll.setVisibility(View.GONE);
		}

		// 显示权限页
		if (btnYcx.getVisibility() == View.GONE) {
			if (btnMmjhm.getVisibility() == View.GONE) {
				if (btnSzmm.getVisibility() != View.GONE) {
					shezhiScroll.setVisibility(View.VISIBLE);
				}

			} else {
				jihuomaScroll.setVisibility(View.VISIBLE);
			}

		} else {
			yicixingScroll.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() is null when no view has focus, so the keyboard is hidden only
			// when there is a focused window token to pass.
			if (imm.isActive() && getCurrentFocus() != null) {

				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);
			}
			finish();
			break;

		// Each tab case resets all three icons and labels, so only the chosen tab shows the
		// selected color. Each case also hides the detail overlay.
		case R.id.tabFsmm:
			xiangqingRel.setVisibility(View.GONE);

			pwdContentRel.setVisibility(View.VISIBLE);
			fasongjiluRel.setVisibility(View.GONE);
			zuofeiRel.setVisibility(View.GONE);

			imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_pre);
			tvFsmm.setTextColor(getResources().getColor(
					R.color.tab_selected_color));

			imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_selector);
			tvFsjl.setTextColor(getResources().getColor(R.color.white));

			imgZfmm.setBackgroundResource(R.drawable.tab_zuofeimima_selector);
			tvZfmm.setTextColor(getResources().getColor(R.color.white));

			break;
		case R.id.tabFsjl:

			xiangqingRel.setVisibility(View.GONE);

			pwdContentRel.setVisibility(View.GONE);
			fasongjiluRel.setVisibility(View.VISIBLE);
			zuofeiRel.setVisibility(View.GONE);

			imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_selector);
			tvFsmm.setTextColor(getResources().getColor(R.color.white));

			imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_pre);
			tvFsjl.setTextColor(getResources().getColor(
					R.color.tab_selected_color));

			imgZfmm.setBackgroundResource(R.drawable.tab_zuofeimima_selector);
			tvZfmm.setTextColor(getResources().getColor(R.color.white));

			// The sent-record list is queried again on every visit to this tab, not kept from the
			// previous visit.
			pwdRecord.queryPwdRecord();
			break;
		case R.id.tabZfmm:
			xiangqingRel.setVisibility(View.GONE);

			pwdContentRel.setVisibility(View.GONE);
			fasongjiluRel.setVisibility(View.GONE);
			zuofeiRel.setVisibility(View.VISIBLE);

			imgFsmm.setBackgroundResource(R.drawable.tab_fasongmima_selector);
			tvFsmm.setTextColor(getResources().getColor(R.color.white));

			imgFsjl.setBackgroundResource(R.drawable.tab_fasongjilu_nor);
			tvFsjl.setTextColor(getResources().getColor(R.color.white));

			imgZfmm.setBackgroundResource(R.drawable.tab_zuofeimima_pre);
			tvZfmm.setTextColor(getResources().getColor(
					R.color.tab_selected_color));

			zuofeiRecord.queryPwdRecord();

			break;

		// Every sub-panel case gives one button its pressed image, puts selector images on the
		// other three and shows one scroll view. Privileges are not rechecked here, but buttons
		// hidden as GONE receive no clicks.
		case R.id.btnYcx:

			btnYcx.setBackgroundResource(R.drawable.btn_yicixingmima_pre);
			btnMmjhm.setBackgroundResource(R.drawable.mimajihuoma_selector);
			btnSzmm.setBackgroundResource(R.drawable.shezhimima_selector);
			btnTbmmrw.setBackgroundResource(R.drawable.tongbumima_selector);

			yicixingScroll.setVisibility(View.VISIBLE);
			jihuomaScroll.setVisibility(View.GONE);
			shezhiScroll.setVisibility(View.GONE);
			tongbuScroll.setVisibility(View.GONE);

			break;

		case R.id.btnMmjhm:

			// The date picker mode is set each time this button is pressed, before its panel is
			// shown.
			sendCodeHelper.setValidityType(DatePickerView.TYPE_MIMAJIHUOMA);

			btnYcx.setBackgroundResource(R.drawable.yicixingmima_selector);
			btnMmjhm.setBackgroundResource(R.drawable.btn_jihuoma_pre);
			btnSzmm.setBackgroundResource(R.drawable.shezhimima_selector);
			btnTbmmrw.setBackgroundResource(R.drawable.tongbumima_selector);

			yicixingScroll.setVisibility(View.GONE);
			jihuomaScroll.setVisibility(View.VISIBLE);
			shezhiScroll.setVisibility(View.GONE);
			tongbuScroll.setVisibility(View.GONE);

			break;

		case R.id.btnSzmm:

			setPwdHelper.setDateType(DatePickerView.TYPE_DEFAULT);

			btnYcx.setBackgroundResource(R.drawable.yicixingmima_selector);
			btnMmjhm.setBackgroundResource(R.drawable.mimajihuoma_selector);
			btnSzmm.setBackgroundResource(R.drawable.btn_shezhimima_pre);
			btnTbmmrw.setBackgroundResource(R.drawable.tongbumima_selector);

			yicixingScroll.setVisibility(View.GONE);
			jihuomaScroll.setVisibility(View.GONE);
			shezhiScroll.setVisibility(View.VISIBLE);
			tongbuScroll.setVisibility(View.GONE);

			break;
		case R.id.btnTbmmrw:

			syncPwdHelper.setDateType(DatePickerView.TYPE_DEFAULT);

			btnYcx.setBackgroundResource(R.drawable.yicixingmima_selector);
			btnMmjhm.setBackgroundResource(R.drawable.mimajihuoma_selector);
			btnSzmm.setBackgroundResource(R.drawable.shezhimima_selector);
			btnTbmmrw.setBackgroundResource(R.drawable.btn_tongbumimarenwu_pre);

			yicixingScroll.setVisibility(View.GONE);
			jihuomaScroll.setVisibility(View.GONE);
			shezhiScroll.setVisibility(View.GONE);
			tongbuScroll.setVisibility(View.VISIBLE);

			break;

		case R.id.btnClose:

			xiangqingRel.setVisibility(View.GONE);

			break;

		default:
			break;
		}
	}

	/**
	 * This compares the result code, not the request code, with delPwdResultCode (111). Any
	 * returning screen that sets result 111 reloads the zuofei list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == delPwdResultCode) {
			zuofeiRecord.queryPwdRecord();
		}

	}

}
