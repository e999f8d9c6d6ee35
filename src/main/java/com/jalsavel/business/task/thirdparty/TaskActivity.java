/*
 * Shows the task list screen, a pull-to-refresh MyListView backed by TaskAdapter. Each onResume
 * starts the refresh indicator, installs a fresh adapter and asks TaskListManager for the task
 * list. A pull gesture starts DataUploadService and requests the list again from a background
 * task. When the response arrives, TaskListManager installs its own new adapter and ends the
 * refresh.
 */
package com.jalsavel.business.task.thirdparty;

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

public class TaskActivity extends BaseActivity implements View.OnClickListener {

    private MyListView listView;
    private String logTag = "TaskActivity";
    TaskListManager taskManager;

    RelativeLayout backBtn;
    RelativeLayout lockXqLayout;
    ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task);
        initViews();
    }

    /**
     * Resets the global CanClickFlag to true whenever the screen is created, before anything else
     * is set up.
     */
    private void initViews() {

        MyEntity.CanClickFlag = true;
        ButterKnife.bind(this);

        // TaskListManager looks up R.id.listView in this activity, so it must be created after
        // setContentView.
        taskManager = new TaskListManager(this);
        ActionBarUtil.initTaskActionBar(getSupportActionBar());
        backBtn = (RelativeLayout) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        lockXqLayout = (RelativeLayout) findViewById(R.id.lockXq);
        closeButton = (ImageButton) findViewById(R.id.btnXqClose);
        closeButton.setOnClickListener(this);

        listView = (MyListView) findViewById(R.id.listView);
        setupRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.btnXqClose:
                lockXqLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void setupRefresh() {
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The service start and the request run off the UI thread; errors are only
                // printed, and TaskListManager itself ends the refresh indicator.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Log.d(logTag, "refresh....");
                            Intent serviceIntent = new Intent(TaskActivity.this,
                                    DataUploadService.class);
                            startService(serviceIntent);

                            MyEntity.CanClickFlag = true;

                            taskManager.requestTaskList();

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
        // The adapter is replaced and the list requested on every resume, so returning to this
        // screen always reloads from the server.
        listView.beginToRefresh(this);
        TaskAdapter adapter = new TaskAdapter(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        taskManager.requestTaskList();
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue only if a request has ever created it.
        if (taskManager.requestQueue != null) taskManager.requestQueue.stop();
    }
}
