/*
 * A screen with three tabs, send key, send record and delete key, that switches between three
 * content layouts in one layout by changing their visibility and swaps the tab icons and text
 * colours to mark the chosen tab. initViews builds MyKeyDel, MyKeyFsju and KeySendHelper over this
 * activity's views, so setContentView has to run first. The send-key tab starts out selected.
 * Choosing the record or delete tab calls queryKeyRecord on that tab's view each time it is
 * chosen. The back button hides the soft keyboard and finishes, and the close button hides the
 * detail layout.
 */
package com.jalsavel.business.taskmanage.keymanage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.taskmanage.keymanage.delkey.MyKeyDel;
import com.jalsavel.business.taskmanage.keymanage.fasongjilu.MyKeyFsju;

/**
 * Handles clicks on back, on the three tabs and on the detail close button itself, sorting them by
 * view id in onClick.
 */
public class KeyManageActivity extends BaseActivity implements
		View.OnClickListener {
	RelativeLayout backBtn;
	KeySendHelper sendHelper;
	RelativeLayout detailLayout;
	ImageButton closeButton;
	MyKeyFsju sendRecordView;
	MyKeyDel delKeyView;

	ImageView fskeyImg;
	ImageView fsjlImg;
	ImageView delkeyImg;
	TextView fskeyTabText;
	TextView fsjlTabText;
	TextView delkeyTabText;
	RelativeLayout keyContentLayout;
	RelativeLayout sendRecordLayout;
	RelativeLayout delKeyLayout;
	RelativeLayout fskeyTab;
	RelativeLayout fsjlTab;
	RelativeLayout delkeyTab;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, since every lookup and each helper it builds
		// search this content view.
		setContentView(R.layout.activity_key_manage);
		initViews();
	}

	private void initViews() {
		// Both views are built with this activity before any other lookup, and onClick and
		// onDestroy use them later.
		delKeyView=new MyKeyDel(this);
		sendRecordView=new MyKeyFsju(this);
		ActionBarUtil.initNormalActionbar(getSupportActionBar());
		backBtn = (RelativeLayout) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		TextView tv = (TextView) this.findViewById(R.id.titleTv);
		tv.setText("钥匙管理");

		keyContentLayout = (RelativeLayout) this
				.findViewById(R.id.keyContentRel);
		sendRecordLayout = (RelativeLayout) this
				.findViewById(R.id.fasongjiluRel);
		delKeyLayout = (RelativeLayout) this.findViewById(R.id.delKeyRel);

		fskeyImg = (ImageView) this.findViewById(R.id.imgFskey);
		fsjlImg = (ImageView) this.findViewById(R.id.imgFsjl);
		delkeyImg = (ImageView) this.findViewById(R.id.imgDelkey);

		fskeyTabText = (TextView) this.findViewById(R.id.tvFskey);
		fsjlTabText = (TextView) this.findViewById(R.id.tvFsjl);
		delkeyTabText = (TextView) this.findViewById(R.id.tvDelkey);

		fskeyTab = (RelativeLayout) this.findViewById(R.id.tabFskey);
		fsjlTab = (RelativeLayout) this.findViewById(R.id.tabFsjl);
		delkeyTab = (RelativeLayout) this.findViewById(R.id.tabDelkey);
		fskeyTab.setOnClickListener(this);
		fsjlTab.setOnClickListener(this);
		delkeyTab.setOnClickListener(this);
		// Starting state: the send-key tab is highlighted, and the other two keep the drawables
		// and colours their layout gives them.
		fskeyImg.setBackgroundResource(R.drawable.tab_fasongyaoshi_pre);// 发送钥匙选项卡
		fskeyTabText.setTextColor(getResources().getColor(
				R.color.tab_selected_color));

		
		TextView rightBtn=(TextView) this.findViewById(R.id.btnRight);
		// This screen has no right action button.
		rightBtn.setVisibility(View.GONE);
		// KeySendHelper finds the form views in this layout and registers its own click and radio
		// listeners.
		sendHelper = new KeySendHelper(this);
		detailLayout = (RelativeLayout) this
				.findViewById(R.id.xiangqingRel);
		closeButton = (ImageButton) this
				.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops delKeyView's request queue when the activity is destroyed.
		delKeyView.stopQueue();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			// The keyboard is hidden only when the input method is active and a view has focus,
			// since getCurrentFocus can be null.
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im.isActive()) {
				if (getCurrentFocus() != null) {
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			}
			this.finish();
			break;
		// Each tab case hides the detail layout, shows only its own content layout, gives its icon
		// the "_pre" drawable and the selected colour, and sets the other two tab texts to white.
		case R.id.tabFskey:
			detailLayout.setVisibility(View.GONE);
			keyContentLayout.setVisibility(View.VISIBLE);
			sendRecordLayout.setVisibility(View.GONE);
			delKeyLayout.setVisibility(View.GONE);

			fskeyImg.setBackgroundResource(R.drawable.tab_fasongyaoshi_pre);
			fskeyTabText.setTextColor(getResources().getColor(
					R.color.tab_selected_color));
			fsjlImg.setBackgroundResource(R.drawable.tab_fasongjilu_selector);
			fsjlTabText.setTextColor(getResources().getColor(R.color.white));
			delkeyImg.setBackgroundResource(R.drawable.tab_delkey_selector);
			delkeyTabText.setTextColor(getResources().getColor(R.color.white));
			break;
		case R.id.tabFsjl:
			detailLayout.setVisibility(View.GONE);
			keyContentLayout.setVisibility(View.GONE);
			sendRecordLayout.setVisibility(View.VISIBLE);
			delKeyLayout.setVisibility(View.GONE);

			fskeyImg.setBackgroundResource(R.drawable.tab_fasongkey_selector);
			fskeyTabText.setTextColor(getResources().getColor(R.color.white));
			fsjlImg.setBackgroundResource(R.drawable.tab_fasongjilu_pre);
			fsjlTabText.setTextColor(getResources().getColor(
					R.color.tab_selected_color));
			delkeyImg.setBackgroundResource(R.drawable.tab_delkey_selector);
			delkeyTabText.setTextColor(getResources().getColor(R.color.white));
			// The record list is queried again every time this tab is chosen, not only the first
			// time.
			sendRecordView.queryKeyRecord();
			break;
		case R.id.tabDelkey:
			detailLayout.setVisibility(View.GONE);
			keyContentLayout.setVisibility(View.GONE);
			sendRecordLayout.setVisibility(View.GONE);
			delKeyLayout.setVisibility(View.VISIBLE);

			fskeyImg.setBackgroundResource(R.drawable.tab_fasongkey_selector);
			fskeyTabText.setTextColor(getResources().getColor(R.color.white));
			fsjlImg.setBackgroundResource(R.drawable.tab_fasongjilu_nor);
			fsjlTabText.setTextColor(getResources().getColor(R.color.white));
			delkeyImg.setBackgroundResource(R.drawable.tab_shanchuyaoshi_pre);
			delkeyTabText.setTextColor(getResources().getColor(
					R.color.tab_selected_color));
			// As with the record tab, the delete list is queried on every selection.
			delKeyView.queryKeyRecord();
			break;
		// Closing the detail layout leaves the tab selection and content layouts unchanged.
		case R.id.btnClose:
			detailLayout.setVisibility(View.GONE);
			break;
		}
	}
}
