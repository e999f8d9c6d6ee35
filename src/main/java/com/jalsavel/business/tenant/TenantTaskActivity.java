/*
 * Screen that lists tenant tasks. It creates a helper that handles loading and pull-to-refresh,
 * asks for dangerous permissions if they are missing, reloads tasks on every resume and stops the
 * helper's request queue when destroyed.
 */
package com.jalsavel.business.tenant;

import android.app.Activity;
import android.os.Bundle;

import com.jalsavel.business.R;
import com.jalsavel.business.permission.Constance;
import com.jalsavel.business.permission.PermissionManager;
import com.jalsavel.business.view.MyListView;

public class TenantTaskActivity extends Activity {
	MyListView listView;
	TenantTaskHelper taskHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tenant_task);
		listView = (MyListView) findViewById(R.id.tenantListView);
		// The helper must be created after setContentView because its constructor finds the list
		// view by id in this activity.
		taskHelper=new TenantTaskHelper(TenantTaskActivity.this);
		taskHelper.bindRefresh();
		if (!PermissionManager.checkPermission(this, Constance.PERMS_DANGER)) {
			PermissionManager.requestPermission(this, Constance.DANGER_PERMISSION_TIP, Constance.DANGER_PERMISSION_CODE, Constance.PERMS_DANGER);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so this covers the first load as well as each
		// return to the screen.
		taskHelper.loadTasks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskHelper.requestQueue != null) taskHelper.requestQueue.stop();
	}

}
