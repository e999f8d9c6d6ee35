/*
 * On a row tap, reads that device's MAC address, passes it as the "deviceMac" extra to the
 * lock-info screen, and plays the enter/exit transition.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.jalsavel.business.R;
import com.jalsavel.business.fujinmensuo.lockinfo.LockInfoActivity;

import java.util.List;
import java.util.Map;

class DeviceItemClickListener implements  AdapterView.OnItemClickListener {

    /**
     * The same list instance the scanning screen fills, so taps look up current results.
     */
    List<Map<String, Object>> deviceList;
    Context context;


    public DeviceItemClickListener(List<Map<String, Object>> deviceList, Context context) {
        this.deviceList=deviceList;
        this.context=context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is one ahead of the list index, because one row comes before the
        // data rows in the list view.
        String deviceMac=deviceList.get(position-1).get("deviceMac").toString();
        Log.d("deviceMac" ,deviceMac);

        Intent intent=new Intent();
       intent.putExtra("deviceMac",deviceMac);
        intent.setClass(context, LockInfoActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);

    }
}
