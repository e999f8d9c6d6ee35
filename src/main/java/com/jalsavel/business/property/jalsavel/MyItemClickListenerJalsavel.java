/*
 * Click handler for the property list. It turns a tapped list position into an index into the
 * owner's row list, skips header and footer rows, and opens the task screen with that row's
 * propertyId and a slide transition.
 */
package com.jalsavel.business.property.jalsavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jalsavel.business.R;
import com.jalsavel.business.task.jalsavel.TaskJalsavelActivity;

import java.util.List;
import java.util.Map;

/**
 * Opens the task screen of the tapped property. The list holds the rows in shown order; the
 * list view's refresh header takes position 0, so row i is at position i + 1.
 */
public class MyItemClickListenerJalsavel implements AdapterView.OnItemClickListener {
    private List<Map<String, Object>> propertyList;
    private Context context;

    public MyItemClickListenerJalsavel(List<Map<String, Object>> propertyList, Context context) {
        // Shared by reference, so rows the owner adds or refreshes are seen without a new
        // listener.
        this.propertyList = propertyList;
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Undoes the header offset; tapping the first property gives position 1 and index 0.
        int index = position - 1;
        // Header or footer rows have no property.
        if (index < 0 || index >= propertyList.size()) {
            return;
        }
        Intent intent = new Intent(context, TaskJalsavelActivity.class);
        // propertyId may be stored as any object; toString turns it into the String extra the task
        // screen reads.
        intent.putExtra("propertyId", propertyList.get(index).get("propertyId").toString());
        // The context must be an Activity, since the transition override after the start casts it.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
