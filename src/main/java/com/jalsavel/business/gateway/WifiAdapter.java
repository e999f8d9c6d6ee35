/*
 * Adapter that shows Wi-Fi scan results as rows, each with the network SSID and one of three
 * signal icons. getView reuses recycled rows through a holder stored as the view tag, and picks
 * the icon from the absolute value of the scan level.
 */
package com.jalsavel.business.gateway;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
    LayoutInflater inflater; //布局装载器对象
    Context context;
    List<ScanResult> scanResults;

    public WifiAdapter(Context context, List<ScanResult> scanResults) {
        this.context = context;
        inflater = LayoutInflater.from(context); //布局装载器对象
        // The list is kept by reference, so changes to it show after the adapter is notified.
        this.scanResults=scanResults;
    }

    @Override
    public int getCount() {
        return scanResults.size();
    }


    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ScanResult.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiHolder wifiHolder;
        // A row is inflated only when no recycled view is passed in; otherwise the holder saved in
        // its tag is reused.
        if (convertView == null) {
            wifiHolder = new WifiHolder();
            convertView = inflater.inflate(R.layout.wifi_list_item, null);
            wifiHolder.wifiName = (TextView) convertView.findViewById(R.id.wifiName);
            wifiHolder.wifiStrength=(ImageView) convertView.findViewById(R.id.wifiStrength);
            convertView.setTag(wifiHolder);
        } else {
            wifiHolder = (WifiHolder) convertView.getTag();
        }
        wifiHolder.wifiName.setText(scanResults.get(position).SSID);
        // Levels are negative dBm, so the absolute value grows as the signal weakens: -85 gives 85
        // and wifi_3, -65 gives wifi_2, and -80 gives 80, which is not above 80, so also wifi_2.
        int wifiLevel=Math.abs(scanResults.get(position).level);
        if(wifiLevel>80){
            wifiHolder.wifiStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_3));
        }else if(wifiLevel>50){
            wifiHolder.wifiStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_2));
        }else{
            wifiHolder.wifiStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_1));
        }
        return convertView;
    }

}
