/*
 * Fills a list of password send records, each a map of string fields, and a shared detail panel on
 * the hosting Activity. getView chooses one of four row layouts by the record's opType: OPWD,
 * ACTC, DPWD, or any other value, which is shown as a synced password. It writes the matching
 * labels into recycled row views. A resend-by-SMS button appears only for records whose endTime is
 * still ahead; ACTC and synced records also need a displayStatus of effect or success. Each row's
 * details button makes the panel visible and calls showDetail, which sets the panel's text and
 * line visibility from the same map.
 */
package com.jalsavel.business.taskmanage.pwdmanage.fasongjilu;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BriefDate;

import com.valteto.MyUtil;
import com.jalsavel.business.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class FasongjiluAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference, and the row listeners look records up by index when clicked, so a click
     * reads whatever the list holds at that position at that moment.
     */
    List<Map<String, String>> items;
    /**
     * Looked up once from the Activity layout, so the context passed in must be the Activity
     * containing xiangqingRel.
     */
    RelativeLayout detailLayout;

    public FasongjiluAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = list;
        detailLayout = (RelativeLayout) ((Activity) context).findViewById(R.id.xiangqingRel);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows a list slot rather than a particular
        // record.
        return position;
    }

    /**
     * Compares strings, not parsed times. The result follows character order, so it matches time
     * order only when date and the BriefDate text share the same zero-padded,
     * most-significant-first layout. Equal strings count as expired.
     */
    private boolean isStillValid(String date) {
        String nowStr = BriefDate.fromNature(Calendar.getInstance().getTime()).toString();
        if (date.compareTo(nowStr) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FasongjiluHolder holder;
        // Rows are recycled. A new row is inflated and its views are cached in a FasongjiluHolder
        // set as the tag; a reused row takes its cached views back from that tag.
        if (convertView == null) {
            holder = new FasongjiluHolder();
            convertView = inflater.inflate(R.layout.fasong_jilu_item,null);
            holder.pwdBottomLeft = (TextView) convertView.findViewById(R.id.pwdBottomLeft);
            holder.pwdBottomRight = (TextView) convertView.findViewById(R.id.pwdBottomRight);
            holder.pwdMiddleRight = (TextView) convertView.findViewById(R.id.pwdMiddleRight);
            holder.pwdTopRight = (TextView) convertView.findViewById(R.id.pwdTopRight);
            holder.validStart = (TextView) convertView.findViewById(R.id.validStart);
            holder.validEnd = (TextView) convertView.findViewById(R.id.validEnd);
            holder.pwdType = (TextView) convertView.findViewById(R.id.pwdType);
            holder.btnXiangqing = (ImageButton) convertView.findViewById(R.id.btnXiangqing);
            holder.btnSendMsg = (RelativeLayout) convertView.findViewById(R.id.btnSendMsg);
            convertView.setTag(holder);
        } else {
            holder = (FasongjiluHolder) convertView.getTag();
        }
        // opType must be present. Every branch below sets all seven text views and the visibility
        // of btnSendMsg, so a recycled row never keeps text or a send button from the record it
        // showed before.
        String opType = items.get(position).get("opType");
        if (opType.equals("OPWD")) {
            holder.pwdType.setText("类型 ："+"一次性密码");
            holder.validStart.setText("密码生效时间 : "+items.get(position).get("startTime"));
            holder.pwdTopRight.setText("密码 : "+items.get(position).get("password"));
            holder.validEnd.setText("密码失效时间 : "+items.get(position).get("endTime"));
            holder.pwdMiddleRight.setText("使用人员 : "+items.get(position).get("usedman"));
            holder.pwdBottomLeft.setText("");
            holder.pwdBottomRight.setText("");
            // One-time passwords need only the expiry check; the SMS text names no date because it
            // states the password ends at 24:00 tonight.
            if (isStillValid(items.get(position).get("endTime"))) {
                holder.btnSendMsg.setVisibility(View.VISIBLE);
                holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = "您的一次性密码为"+items.get(position).get("password")+"，密码于今晚24时失效。";
                        MyUtil.sendSMS(context,msg,"");
                    }
                });
            } else {
                holder.btnSendMsg.setVisibility(View.GONE);
            }
        } else if (opType.equals("ACTC")) {
            holder.pwdType.setText("类型 ："+"密码激活码");
            holder.validStart.setText("密码生效时间 : "+items.get(position).get("startTime"));
            holder.pwdTopRight.setText("激活码 : "+items.get(position).get("activateCode"));
            holder.validEnd.setText("密码失效时间 : "+items.get(position).get("endTime"));
            holder.pwdMiddleRight.setText("密码 : "+items.get(position).get("password"));
            holder.pwdBottomLeft.setText("使用人员 : "+items.get(position).get("usedman"));
            holder.pwdBottomRight.setText("状态 : "+items.get(position).get("displayStatusName"));
            if (isStillValid(items.get(position).get("endTime"))) {
                // Besides being unexpired, an activation-code record needs displayStatus effect or
                // success before it can be resent; any other status hides the button.
                if (items.get(position).get("displayStatus").equals("effect") ||
                        items.get(position).get("displayStatus").equals("success")) {
                    holder.btnSendMsg.setVisibility(View.VISIBLE);
                    holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Slices endTime by position and expects a yyyy-MM-dd HH layout:
                            // characters 2 to 4 give the two-digit year, 5 to 7 the month, 8 to 10
                            // the day and 11 to 13 the hour. A shorter string makes substring
                            // throw when the button is clicked.
                            String msg = "您的激活码为"+items.get(position).get("activateCode")+"，密码为"+items.get(position).get("password")+
                                    "，激活码于今晚24时失效，密码于"+items.get(position).get("endTime").substring(2,4)+"年"+
                                    items.get(position).get("endTime").substring(5,7)+"月"+items.get(position).get("endTime").substring(8,10)+
                                    "日"+items.get(position).get("endTime").substring(11,13)+"时失效，首次使用密码时 ，请先输入激活码将密码激活。";
                            MyUtil.sendSMS(context, msg, "");
                        }
                    });
                } else {
                    holder.btnSendMsg.setVisibility(View.GONE);
                }
            } else {
                holder.btnSendMsg.setVisibility(View.GONE);
            }
        } else if (opType.equals("DPWD")) {
            holder.pwdType.setText("类型 ："+"作废密码");
            // Voided passwords put the assignee in the start-time slot and the password in the
            // end-time slot, and never offer a resend.
            holder.validStart.setText("指派人员 : "+items.get(position).get("userName"));
            holder.pwdTopRight.setText("");
            holder.pwdMiddleRight.setText("");
            holder.validEnd.setText("密码 : "+items.get(position).get("password"));
            holder.pwdBottomLeft.setText("状态："+items.get(position).get("displayStatusName"));
            holder.pwdBottomRight.setText("");
            holder.btnSendMsg.setVisibility(View.GONE);
        } else {
            // Any opType other than the three above falls through to this synced-password layout.
            holder.pwdType.setText("类型 ："+"同步密码");
            holder.validStart.setText("密码生效时间 : "+items.get(position).get("startTime"));
            holder.pwdTopRight.setText("指派人员 : "+items.get(position).get("userName"));
            holder.validEnd.setText("密码失效时间 : "+items.get(position).get("endTime"));
            holder.pwdMiddleRight.setText("使用人员 : "+items.get(position).get("usedman"));
            holder.pwdBottomLeft.setText("密码 : "+items.get(position).get("password"));
            holder.pwdBottomRight.setText("状态："+items.get(position).get("displayStatusName"));
            if (isStillValid(items.get(position).get("endTime"))) {
                if (items.get(position).get("displayStatus").equals("effect") ||
                        items.get(position).get("displayStatus").equals("success")) {
                    holder.btnSendMsg.setVisibility(View.VISIBLE);
                    holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the same slicing as the ACTC message, except that the time part
                            // takes characters 11 to 16, giving hours and minutes (HH:mm) instead
                            // of just the hour.
                            String msg = "您的密码为"+items.get(position).get("password")+"，密码于"+
                                    items.get(position).get("endTime").substring(2,4)+"年"+
                                    items.get(position).get("endTime").substring(5,7)+"月"+items.get(position).get("endTime").substring(8,10)+
                                    "日"+items.get(position).get("endTime").substring(11,16)+"失效。";
                            MyUtil.sendSMS(context, msg, "");
                        }
                    });
                } else {
                    holder.btnSendMsg.setVisibility(View.GONE);
                }
            } else {
                holder.btnSendMsg.setVisibility(View.GONE);
            }
        }
        // Re-bound on every call, so a recycled row opens the details for its current position
        // rather than the position it was created for.
        holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailLayout.setVisibility(View.VISIBLE);
                showDetail(items.get(position));
            }
        });
        return convertView;
    }

    /**
     * Reads the panel views from the Activity on every call. One panel serves every record, so
     * each branch sets the visibility of all six type-dependent lines instead of relying on what
     * the previous record left.
     */
    private void showDetail(Map<String, String> map) {
        Log.d("ddeeedeed", map.keySet().toString());
        TextView typeXq = (TextView) ((Activity) context).findViewById(R.id.typeXq);
        TextView valueXq = (TextView) ((Activity) context).findViewById(R.id.valueXq);
        TextView creatorXq = (TextView) ((Activity) context).findViewById(R.id.creatorXq);
        TextView userXq = (TextView) ((Activity) context).findViewById(R.id.userXq);
        TextView usedmanXq = (TextView) ((Activity) context).findViewById(R.id.usedmanXq);
        TextView phoneXq = (TextView) ((Activity) context).findViewById(R.id.phoneXq);
        TextView usenumXq = (TextView) ((Activity) context).findViewById(R.id.usenumXq);
        TextView gainCodeXq = (TextView) ((Activity) context).findViewById(R.id.gainCodeXq);
        TextView activateCodeXq = (TextView) ((Activity) context).findViewById(R.id.activateCodeXq);
        TextView zhuangtaiXq = (TextView) ((Activity) context).findViewById(R.id.zhuangtaiXq);
        TextView taskStartXq = (TextView) ((Activity) context).findViewById(R.id.taskStartXq);
        TextView taskEndXq = (TextView) ((Activity) context).findViewById(R.id.taskEndXq);
        TextView startXq = (TextView) ((Activity) context).findViewById(R.id.startXq);
        TextView endXq = (TextView) ((Activity) context).findViewById(R.id.endXq);
        TextView sendXq = (TextView) ((Activity) context).findViewById(R.id.sendXq);
        TextView serialXq = (TextView) ((Activity) context).findViewById(R.id.serialXq);
        // Reset before branching. The use-count and gain-code lines are never shown here. The
        // start, end and used-by lines are shown by default and hidden further down only when
        // their value is empty.
        usenumXq.setVisibility(View.GONE);
        gainCodeXq.setVisibility(View.GONE);
        startXq.setVisibility(View.VISIBLE);
        endXq.setVisibility(View.VISIBLE);
        usedmanXq.setVisibility(View.VISIBLE);
        creatorXq.setText("创建人员："+map.get("createName"));

        String opType = map.get("opType");
        if (opType.equals("ACTC")) {
            typeXq.setText("类型：密码激活码");
            userXq.setVisibility(View.GONE);
            zhuangtaiXq.setVisibility(View.VISIBLE);
            activateCodeXq.setVisibility(View.VISIBLE);
            phoneXq.setVisibility(View.VISIBLE);
            taskStartXq.setVisibility(View.VISIBLE);
            taskEndXq.setVisibility(View.VISIBLE);
            // taskStartTime and taskEndTime must be present; an empty value hides the line instead
            // of showing a bare label.
            if (!map.get("taskStartTime").equals("")) {
                taskStartXq.setText("激活码生效时间："+map.get("taskStartTime"));
            } else {
                taskStartXq.setVisibility(View.GONE);
            }
            if (!map.get("taskEndTime").equals("")) {
                taskEndXq.setText("激活码失效时间："+map.get("taskEndTime"));
            } else {
                taskEndXq.setVisibility(View.GONE);
            }
        } else if (opType.equals("OPWD")) {
            typeXq.setText("类型：一次性密码");
            userXq.setVisibility(View.GONE);
            activateCodeXq.setVisibility(View.GONE);
            zhuangtaiXq.setVisibility(View.GONE);
            phoneXq.setVisibility(View.VISIBLE);
            taskStartXq.setVisibility(View.GONE);
            taskEndXq.setVisibility(View.GONE);
        } else {
            // DPWD and every unrecognised opType share this layout and differ only in the type
            // label.
            if (opType.equals("DPWD")) {
                typeXq.setText("类型：作废密码");
            } else
                typeXq.setText("类型：同步密码");
            userXq.setVisibility(View.VISIBLE);
            zhuangtaiXq.setVisibility(View.VISIBLE);
            phoneXq.setVisibility(View.GONE);
            activateCodeXq.setVisibility(View.GONE);
            taskStartXq.setVisibility(View.VISIBLE);
            taskEndXq.setVisibility(View.VISIBLE);
            if (!map.get("taskStartTime").equals("")) {
                taskStartXq.setText("任务生效时间："+map.get("taskStartTime"));
            } else {
                taskStartXq.setVisibility(View.GONE);
            }
            if (!map.get("taskEndTime").equals("")) {
                taskEndXq.setText("任务失效时间："+map.get("taskEndTime"));
            } else {
                taskEndXq.setVisibility(View.GONE);
            }
        }

        // These texts are set for every type; whether each line shows depends on the visibility
        // chosen in the branch above.
        valueXq.setText("密码："+map.get("password"));
        usedmanXq.setText("使用人员："+map.get("usedman"));
        // usedman, startTime and endTime must be present; an empty value hides its line.
        if (map.get("usedman").equals("")) {
            usedmanXq.setVisibility(View.GONE);
        }
        userXq.setText("指派人员："+map.get("userName"));
        phoneXq.setText("手机号："+map.get("phone"));
        activateCodeXq.setText("激活码："+map.get("activateCode"));

        String disStatus = map.get("displayStatus");
        String disStatusname = map.get("displayStatusName");
        // An exception status appends errMsg in parentheses: a status name X with errMsg Y is
        // shown as 状态：X(Y).
        if (disStatus.equals("exception")) {
            zhuangtaiXq.setText("状态："+disStatusname+"("+map.get("errMsg")+")");
        } else {
            zhuangtaiXq.setText("状态："+disStatusname);
        }
        startXq.setText("密码生效时间："+map.get("startTime"));
        endXq.setText("密码失效时间："+map.get("endTime"));
        if (map.get("startTime").equals("")) {
            startXq.setVisibility(View.GONE);
        }
        if (map.get("endTime").equals("")) {
            endXq.setVisibility(View.GONE);
        }
        sendXq.setText("发送时间："+map.get("createTime"));
        serialXq.setText("序列号："+map.get("taskId"));
    }
}
