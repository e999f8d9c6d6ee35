/*
 * Renders one row per timed power-off task. For rows whose status is the pending label, it wires
 * Modify to open the task setting screen and Cancel to a confirmation dialog that asks the helper
 * to cancel the task on the server. Row data is a list of string maps that the helper fills and
 * then refreshes through notifyDataSetChanged, so both share the same list object. The context
 * must be an Activity, because the click handlers cast it to read the launching intent and to set
 * transitions.
 */
package com.jalsavel.business.ammeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmmeterTimingAdapter extends BaseAdapter {
    public List<Map<String , String>> mList;//表项列表，每个表项为Map，[taskNum,任务编号][taskType,定时控制类型][taskTime,任务时间][taskStatus,执行状态]
    Context context;
    private LayoutInflater inflater;
    AmmeterTimingHelper helper;

    public AmmeterTimingAdapter(Context context,List<Map<String,String>> list) {
        this.context = context;
        // The helper built here looks up views in the context's layout and may finish the activity
        // when no login flag is stored. Its own task list and adapter are separate from the ones
        // that created this adapter, so after a cancel succeeds it reloads the first page and
        // installs a fresh adapter on the same list view.
        helper=new AmmeterTimingHelper(context);
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one owned by this adapter. A non-null list is kept by
        // reference, so rows the caller adds to it appear after notifyDataSetChanged.
        if(list!=null){
            mList=list;
        }else{
            mList=new ArrayList<>();
        }
    }

    public List<Map<String , String>> getAmeterTaskList(){
        return mList;
    }

    @Override
    public int getCount() {
        if(mList==null){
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
        // Ids are just positions, so they change when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String taskId = mList.get(position).get("taskNum");
        AmmeterTimingHolder holder=null;

        // Rows are recycled, and a view is inflated with its six text views cached in a holder tag
        // only when no view is handed in.
        if(convertView==null){
            holder=new AmmeterTimingHolder();
            convertView=inflater.inflate(R.layout.ammeter_timing_item, null);

            holder.taskNum=(TextView)convertView.findViewById(R.id.taskNum);
            holder.taskType=(TextView)convertView.findViewById(R.id.taskType);
            holder.taskTime=(TextView)convertView.findViewById(R.id.taskTime);
            holder.taskStatus=(TextView)convertView.findViewById(R.id.taskStatus);
            holder.taskModify=(TextView)convertView.findViewById(R.id.taskModify);
            holder.taskCancel=(TextView)convertView.findViewById(R.id.taskCancel);

            convertView.setTag(holder);
        }else {
            holder = (AmmeterTimingHolder)convertView.getTag();
        }
        //任务时间只显示到分钟
        holder.taskNum.setText(taskId);
        holder.taskType.setText(mList.get(position).get("taskType"));
        // Only the first 16 characters of the task time are kept, so the stored value must be at
        // least that long; the modify intent sends it cut the same way.
        holder.taskTime.setText(mList.get(position).get("taskTime").substring(0,16));
        holder.taskStatus.setText(mList.get(position).get("taskStatus"));

        // The pending label is TaskStatusEnums.INIT's label as produced by the helper, so only
        // tasks not yet run get primary-coloured actions with listeners, and every other status
        // gets grey text and no listeners.
        if(mList.get(position).get("taskStatus").equals("待执行")){
            holder.taskModify.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.taskCancel.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.taskModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.putExtra("taskId",taskId);
                    // emCode is passed on from the intent that started the hosting activity, so
                    // that intent must carry it.
                    intent.putExtra("emCode", ((Activity)AmmeterTimingAdapter.this.context).getIntent()
                            .getStringExtra("emCode"));
                    intent.putExtra("taskTime",mList.get(position).get("taskTime").substring(0,16));
                    intent.setClass(AmmeterTimingAdapter.this.context,AmmeterTimingSetActivity.class);
                    AmmeterTimingAdapter.this.context.startActivity(intent);
                    ((Activity)AmmeterTimingAdapter.this.context).overridePendingTransition(R.anim.enter,R.anim.exit);
                }
            });
            holder.taskCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(AmmeterTimingAdapter.this.context)
                            .setTitle("取消自动断电")
                            .setMessage(R.string.ammeter_task_cancel)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button triggers the server call, and the
                                    // negative button just closes the dialog.
                                    helper.cancelOutageTask(taskId);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
        }else {
            holder.taskModify.setTextColor(context.getResources().getColor(R.color.valuetv));
            holder.taskCancel.setTextColor(context.getResources().getColor(R.color.valuetv));
            //复用的视图不能保留其它任务的点击事件
            holder.taskModify.setOnClickListener(null);
            holder.taskCancel.setOnClickListener(null);
        }
        return convertView;
    }
}
