/*
 * Caches the six TextViews of one timing-task row: number, type, time, status, and the modify and
 * cancel actions.
 */
package com.jalsavel.business.ammeter;

import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class AmmeterTimingHolder {
    public TextView taskNum, taskType, taskTime, taskStatus, taskModify, taskCancel;
}
