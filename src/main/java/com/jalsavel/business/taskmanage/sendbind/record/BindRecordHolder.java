/*
 * Caches one bind-record row's name, creator, validity start and end, and send-time TextViews.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class BindRecordHolder {
    public TextView peopleName, creatorTv, validStart, validEnd, sendTime;
}
