/*
 * Builds a dialog with a platform DatePicker, and optionally a 24-hour TimePicker, limited to the
 * range given at construction, and returns the chosen moment as text. The constructor parses the
 * range bounds. show parses the starting value and clamps it into the range. The OK button reads
 * both pickers back into the same Calendar, clamps again and hands the formatted text to the
 * handler.
 */
package com.jalsavel.business.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog picking a date (and, with showSpecificTime, an hour and minute) between a start and an
 * end time. All times are "yyyy-MM-dd HH:mm" text; the pick goes to ResultHandler.handle.
 */
public class CustomDatePicker {
    public interface ResultHandler {
        void handle(String time);
    }

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private final Context context;
    private final ResultHandler handler;
    /**
     * Both bounds start as the current time; a bound whose text cannot be parsed keeps the moment
     * of construction.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    /**
     * Decides only whether the TimePicker is shown; its hour and minute are read on confirm in
     * either case.
     */
    private boolean specificTime;

    public CustomDatePicker(Context context, ResultHandler handler, String startTime, String endTime) {
        this.context = context;
        this.handler = handler;
        try {
            start.setTime(format.parse(startTime));
            end.setTime(format.parse(endTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void showSpecificTime(boolean show) {
        specificTime = show;
    }

    /**
     * Looped wheels do not apply: the plain pickers stop at the ends of the range.
     */
    public void setIsLoop(boolean isLoop) {
    }

    /**
     * Opens the dialog at the given time (kept within the range).
     */
    public void show(String time) {
        final Calendar picked = Calendar.getInstance();
        try {
            picked.setTime(format.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Clamping before the pickers are set keeps the DatePicker's initial date inside its min
        // and max.
        clamp(picked);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(context);
        datePicker.setMinDate(start.getTimeInMillis());
        datePicker.setMaxDate(end.getTimeInMillis());
        datePicker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        layout.addView(datePicker);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        // The TimePicker is filled even when it is not shown, so a date-only dialog keeps the
        // clamped starting hour and minute.
        timePicker.setHour(picked.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(picked.get(Calendar.MINUTE));
        if (specificTime) {
            layout.addView(timePicker);
        }
        new AlertDialog.Builder(context).setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute());
                        // The DatePicker limits only the day, so on the first or last day the hour
                        // and minute can still pass a bound. For example, with end "… 12:00",
                        // picking 18:30 on that day becomes 12:00.
                        clamp(picked);
                        handler.handle(format.format(picked.getTime()));
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Moves a time outside [start, end] onto the bound it passed; times inside the range, and the
     * bounds themselves, are left unchanged.
     */
    private void clamp(Calendar time) {
        if (time.before(start)) {
            time.setTime(start.getTime());
        } else if (time.after(end)) {
            time.setTime(end.getTime());
        }
    }
}
