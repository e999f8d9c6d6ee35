/*
 * Turns a list of scanned-device maps into list rows, each showing the device name, the raw RSSI
 * with a strength label, and a matching signal icon. Each map must hold "deviceName", shown
 * through toString, and "deviceRssi" as an Integer. Rows are recycled through a holder object kept
 * as the view's tag, so views are looked up once per inflated row.
 */
package com.jalsavel.business.fujinmensuo.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceAdapter  extends BaseAdapter {

    private LayoutInflater inflater;
    public List<Map<String, Object>> mList;
    Context context;



    /**
     * Keeps the caller's list instance rather than a copy. Items the caller adds appear after
     * notifyDataSetChanged. A null list becomes an empty one so the count starts at zero.
     */
    public DeviceAdapter(Context context, List<Map<String, Object>> list) {
        this.context=context;
        inflater = LayoutInflater.from(context);
        if(list !=null){
            mList = list;
        }else{
            mList = new ArrayList<Map<String, Object>>();
        }
    }

    public List<Map<String, Object>>  getPropertyList(){
        return  mList;
    }

    @Override
    public int getCount() {
        // mList is public and can be set to null from outside, so the count falls back to 0.
        if(mList == null){
            return 0;
        }
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceHolder holder = null;
        // A fresh row is inflated and its child views cached in the holder. A recycled row reuses
        // the holder from its tag.
        if(convertView == null){
            holder = new DeviceHolder();
            convertView = inflater.inflate(R.layout.list_item_device, null);
            holder.deviceName=(TextView) convertView.findViewById(R.id.deviceName);
            holder.deviceRssi=(TextView) convertView.findViewById(R.id.deviceRssi);
            holder.deviceStrength=(ImageView) convertView.findViewById(R.id.deviceStrength);
            convertView.setTag(holder);

        }else{
            holder = (DeviceHolder) convertView.getTag();
        }

        holder.deviceName.setText(mList.get(position).get("deviceName").toString());
       // The cast fails unless "deviceRssi" holds an Integer. RSSI is usually negative, so its
       // absolute value is used to compare strength.
       int num=(Integer)(mList.get(position).get("deviceRssi"));
        num=Math.abs(num);
        // Larger magnitude means a weaker signal. For example, -85 gives 85 and takes wifi_3 with
        // "(弱)", -60 gives 60 and takes wifi_2 with "(中)", and -45 takes wifi_1 with "(强)".
        // Exactly 80 falls in the middle band and exactly 50 in the strong band. The label shows
        // the original signed value.
        if(num>80) {
            holder.deviceStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_3));
            holder.deviceRssi.setText(mList.get(position).get("deviceRssi")+" (弱)");
        }
        else  if(num>50) {
            holder.deviceStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_2));
            holder.deviceRssi.setText(mList.get(position).get("deviceRssi")+" (中)");
        }
        else {
            holder.deviceStrength.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_1));
            holder.deviceRssi.setText(mList.get(position).get("deviceRssi")+" (强)");

        }
        return convertView;
    }

}
