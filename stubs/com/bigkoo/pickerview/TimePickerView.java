// Stand-in for Android-PickerView's TimePickerView (com.bigkoo, not served by any registry): a dialog with one wheel
// (a NumberPicker) per date/time field of the type, starting at the given date; "确定" hands the picked Date
// (seconds 0) to the listener.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    /**
     * The library offers more types than these two.
     */
    public enum Type {
        YEAR_MONTH_DAY_HOUR_MIN, HOURS_MINS
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder builder;

    private TimePickerView(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final Context context = builder.context;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(builder.date);
        final int[] fields = builder.type == Type.HOURS_MINS
                ? new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE}
                : new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
        final NumberPicker[] wheels = new NumberPicker[fields.length];
        final LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < fields.length; i++) {
            final int field = fields[i];
            NumberPicker wheel = wheels[i] = new NumberPicker(context);
            wheel.setMinValue(field == Calendar.YEAR ? 1900 : calendar.getMinimum(field));
            wheel.setMaxValue(field == Calendar.YEAR ? 2100 : calendar.getMaximum(field));
            wheel.setValue(calendar.get(field));
            // months count from 0 in Calendar
            wheel.setFormatter(v -> String.format("%02d", field == Calendar.MONTH ? v + 1 : v));
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentSize,
                    context.getResources().getDisplayMetrics()));
            row.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        new AlertDialog.Builder(context).setView(row).setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (fields.length > 2) {
                        // so that setting the month does not roll an old day of 31 into the next month
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                    for (int i = 0; i < fields.length; i++) {
                        int value = wheels[i].getValue();
                        // The day wheel here always runs from 1 to 31, while the library's wheel
                        // follows the chosen month; a day past the month's end becomes its last
                        // day, so picking 31 with April gives April 30.
                        calendar.set(fields[i], fields[i] == Calendar.DAY_OF_MONTH
                                ? Math.min(value, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) : value);
                    }
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    builder.listener.onTimeSelect(calendar.getTime(), row);
                }).show();
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Type type = Type.YEAR_MONTH_DAY_HOUR_MIN;
        private int contentSize = 18;
        private Date date = new Date();

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** A NumberPicker's dividers already span the whole wheel, as FILL asks. */
        public Builder setDividerType(WheelView.DividerType dividerType) {
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /** Text size of the wheels, in sp. */
        public Builder setContentSize(int contentSize) {
            this.contentSize = contentSize;
            return this;
        }

        public Builder setDate(Date date) {
            this.date = date;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
