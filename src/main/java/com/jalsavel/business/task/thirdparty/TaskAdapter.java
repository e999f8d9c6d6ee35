/*
 * A one-row list adapter. On first request it inflates task_list_item and has MyTaskView fill it
 * from the activity. Any recycled row comes back unchanged.
 */
package com.jalsavel.business.task.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalsavel.business.R;

/**
 * Single-row adapter whose only row holds the whole task screen of the property named by the
 * activity's "propertyId" extra. A new adapter is set on every refresh, so the row is built once
 * per adapter.
 */
public class TaskAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;

    public TaskAdapter(Context context) {
        // The cast means only an Activity can be passed as the context.
        this.activity = (Activity) context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The count is fixed at one, independent of any data.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // There is no model item behind the single row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds its sections; building again would add them twice.
        if (convertView == null) {
            // A null parent means the root's layout params from XML are dropped.
            convertView = inflater.inflate(R.layout.task_list_item, null);
            // MyTaskView receives both the activity and the inflated row; this adapter only calls
            // its constructor and initTaskView.
            new MyTaskView(activity, convertView).initTaskView();
        }
        return convertView;
    }
}
