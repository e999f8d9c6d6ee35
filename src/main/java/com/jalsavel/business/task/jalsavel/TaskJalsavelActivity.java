/*
 * Shows the task list for one property and keeps it current. Each onResume shows the refresh
 * header, binds a fresh adapter and asks TaskJalsavelLoader to fetch. A pull gesture starts
 * DataUploadService and runs the same fetch on a worker thread. The loader finds the same list
 * view by id and ends the refresh header itself. The activity owns the loader, and stops the
 * loader's Volley queue when it is destroyed.
 */
package com.jalsavel.business.task.jalsavel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.jalsavel.business.BaseActivity;
import com.jalsavel.business.R;
import com.jalsavel.business.actionbar.ActionBarUtil;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.service.DataUploadService;
import com.jalsavel.business.view.MyListView;

/**
 * Task list screen. Both pull-to-refresh and every onResume reload the list through
 * TaskJalsavelLoader, which stores the response and rebinds the adapter.
 */
public class TaskJalsavelActivity extends BaseActivity implements View.OnClickListener {
	RelativeLayout backBtn;
	RelativeLayout lockLayout;
	ImageButton closeButton;
	private MyListView listView;
	TaskJalsavelLoader taskLoader;
	private String logTag = "TaskActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_jalsavel);
		initViews();
	}

	private void initViews() {
		// MyEntity.CanClickFlag is a static flag shared beyond this screen; it is set true here
		// and again on every pull refresh.
		MyEntity.CanClickFlag = true;
		ButterKnife.bind(this);
		// The loader's constructor looks up R.id.listView and reads this activity's intent, so it
		// must be built after setContentView.
		taskLoader = new TaskJalsavelLoader(this);
		ActionBarUtil.initTaskActionBar(getSupportActionBar());
		backBtn = (RelativeLayout) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		lockLayout = (RelativeLayout) findViewById(R.id.lockXq);
		closeButton = (ImageButton) findViewById(R.id.btnXqClose);
		closeButton.setOnClickListener(this);
		listView = (MyListView) findViewById(R.id.listView);
		initRefresh();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.btnXqClose:
			lockLayout.setVisibility(View.GONE);
			break;
		}

	}

	private void initRefresh() {
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// loadTaskList is called off the main thread here, which is why its no-network
				// branch posts its UI work through runOnUiThread; exceptions are only printed.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Log.d(logTag, "refresh....");
							Intent intent = new Intent(TaskJalsavelActivity.this,
									DataUploadService.class);
							startService(intent);
							MyEntity.CanClickFlag = true;
							taskLoader.loadTaskList();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
                     
				}.execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "onResume....");
		refreshTaskListView();
	}

	public void refreshTaskListView() {
		// Every outcome in the loader (no network, non-200 status, success, parse error, Volley
		// error) calls onRefreshComplete, which closes this header.
		listView.beginToRefresh(this);
		TaskJalsavelAdapter adapter = new TaskJalsavelAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		taskLoader.loadTaskList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue is created lazily, and only when the network was available, so it can still be
		// null here.
		if (taskLoader.requestQueue != null) taskLoader.requestQueue.stop();
	}

}
