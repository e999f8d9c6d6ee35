/*
 * Caches one sent-key row's views: code, validity start and end, user, status, and the details
 * button.
 */
package com.jalsavel.business.taskmanage.keymanage.fasongjilu;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class FasongjiluHolder {
    public TextView gainCode, validStart, keyUser, validEnd, keyStatus;
    public ImageButton btnXiangqing;
}
