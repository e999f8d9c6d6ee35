/*
 * Caches one sent-password row's views: type, four corner texts, validity start and end, the
 * details button, and the send-message area.
 */
package com.jalsavel.business.taskmanage.pwdmanage.fasongjilu;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class FasongjiluHolder {
    public TextView pwdType, pwdTopRight, pwdMiddleRight, pwdBottomLeft, pwdBottomRight, validStart, validEnd;
    public ImageButton btnXiangqing;
    public RelativeLayout btnSendMsg;
}
