/*
 * A compound view that holds a start and an end time field and a row of preset buttons that fill
 * both fields from the start time. Tapping either field opens a wheel picker, built fresh on each
 * tap and seeded from that field's text. The chosen value is written back into the field. If the
 * end field is not empty, the two texts are then compared, and the end is cleared with a toast
 * when start sorts after it. The preset buttons and the start picker both work from the start
 * field, and setType decides which picker the start field opens.
 */
package com.jalsavel.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.valteto.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.toast.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerView extends RelativeLayout implements View.OnClickListener {
    EditText startEdit;
    EditText endEdit;
    /**
     * The field that the open picker writes into; it is set on each showDatePicker call and read
     * later by the selection listener.
     */
    EditText pickedEdit;

    ImageButton yitianBtn;
    ImageButton liangtianBtn;
    ImageButton santianBtn;
    ImageButton wutianBtn;
    ImageButton yizhouBtn;
    ImageButton yiyueBtn;
    ImageButton yinianBtn;
    RelativeLayout selRelLayout;

    Context context;
    public static final int TYPE_MIMAJIHUOMA = 0;//密码激活码类型
    public static final int TYPE_DEFAULT = 111;//默认类型

    /**
     * The picker type for the start field. As an int field it starts at 0, which equals
     * TYPE_MIMAJIHUOMA, so the start field opens the hour-only picker until setType passes another
     * value.
     */
    int pickerType;
    private TimePickerView timePicker;

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_date_picker, this);
        this.context = context;
        selRelLayout = (RelativeLayout) findViewById(R.id.btnSelRel);
        startEdit = (EditText) findViewById(R.id.validStart);
        endEdit = (EditText) findViewById(R.id.validEnd);
        // Both fields and all seven preset buttons route to onClick. initTimePicker runs last
        // because it writes into fields that must already be looked up.
        startEdit.setOnClickListener(this);
        endEdit.setOnClickListener(this);
        yitianBtn = (ImageButton) findViewById(R.id.btnYitian);
        yitianBtn.setOnClickListener(this);
        liangtianBtn = (ImageButton) findViewById(R.id.btnLiangtian);
        liangtianBtn.setOnClickListener(this);
        santianBtn = (ImageButton) findViewById(R.id.btnSantian);
        santianBtn.setOnClickListener(this);
        wutianBtn = (ImageButton) findViewById(R.id.btnWutian);
        wutianBtn.setOnClickListener(this);
        yizhouBtn = (ImageButton) findViewById(R.id.btnYizhou);
        yizhouBtn.setOnClickListener(this);
        yiyueBtn = (ImageButton) findViewById(R.id.btnYiyue);
        yiyueBtn.setOnClickListener(this);
        yinianBtn = (ImageButton) findViewById(R.id.btnYinian);
        yinianBtn.setOnClickListener(this);
        initTimePicker();
    }

    public String getStartTime() {
        return startEdit.getText().toString();
    }

    public String getEndTime() {
        return endEdit.getText().toString();
    }

    /**
     * Builds no picker: it fills start with the current time and end with the same time one day
     * later, so both fields begin non-empty.
     */
    protected void initTimePicker() {
        Calendar calendar = Calendar.getInstance();
        startEdit.setText(MyUtil.getTime(calendar.getTime()));

        calendar.add(Calendar.DATE, 1);
        endEdit.setText(MyUtil.getTime(calendar.getTime()));

    }

    /**
     * Seeds the picker from pickEdit's text parsed as "yyyy-MM-dd HH:mm". On a parse failure the
     * stack trace is printed and the picker opens at the current time.
     */
    protected void showDatePicker(EditText pickEdit, int tp) {
        this.pickedEdit = pickEdit;
        final Calendar selectedDate = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = df.parse(this.pickedEdit.getText().toString());
            selectedDate.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The logged fields come straight from Calendar, so the month is zero-based here while the
        // formatted prefix shows it one-based.
        String s = df.format(selectedDate.getTime()) + ":" +
                selectedDate.get(Calendar.YEAR) + "-" +
                selectedDate.get(Calendar.MONTH) + "-" +
                selectedDate.get(Calendar.DAY_OF_MONTH) + "-" +
                selectedDate.get(Calendar.HOUR_OF_DAY) + "-" +
                selectedDate.get(Calendar.MINUTE);
        Log.d("datee", s);


        // The hour-only picker is reached only through the start field, since the end field always
        // passes TYPE_DEFAULT.
        if (tp == TYPE_MIMAJIHUOMA) {

            timePicker = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    Calendar calendarT = Calendar.getInstance();
                    calendarT.setTime(date);

                    // 只取选中的小时，分和秒归零
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, calendarT.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    // The date part comes from today, not from the picker, so picking 15:40 yields
                    // today at 15:00.
                    Date minDate = calendar.getTime();


                    // The field is written before validation so the comparison sees the new value;
                    // if the start was just moved past the end, it is the end that gets cleared.
                    pickedEdit.setText(MyUtil.getTime(minDate));
                    String start = startEdit.getText().toString();
                    String end = endEdit.getText().toString();
                    //校验时间
                    if (!end.equals("")) {
                        // Compares the field texts with String.compareTo, not parsed dates, so the
                        // order is the character order of the formatted text.
                        if (start.compareTo(end) > 0) {
                            CustomToast.showToast(context, "失效时间不能小于生效时间");
                            endEdit.setText("");
                            return;
                        }
                    }

                }
            })
                    .setDividerType(WheelView.DividerType.FILL)
                    .setType(TimePickerView.Type.HOURS_MINS)
                    .setContentSize(20)
                    .setDate(selectedDate.getTime())
                    .build();
        } else {

            // The full year-to-minute picker stores the chosen date unchanged, and the same
            // start/end check follows.
            timePicker = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    pickedEdit.setText(MyUtil.getTime(date));
                    String start = startEdit.getText().toString();
                    String end = endEdit.getText().toString();
                    //校验时间
                    if (!end.equals("")) {
                        if (start.compareTo(end) > 0) {
                            CustomToast.showToast(context, "失效时间不能小于生效时间");
                            endEdit.setText("");
                            return;
                        }
                    }

                }
            })
                    .setDividerType(WheelView.DividerType.FILL)
                    .setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
                    .setContentSize(20)
                    .setDate(selectedDate.getTime())
                    .build();

        }

        timePicker.show();

    }

    /**
     * Read only when the start field is tapped; the end field ignores it.
     */
    public void setType(int type) {
        pickerType = type;
    }

    public void hideBtnSelRel() {
        selRelLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The start field is parsed first so every preset counts from its current value; if it
        // does not parse, the current time is used.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = df.parse(startEdit.getText().toString());
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        switch (v.getId()) {
            case R.id.validStart:
                showDatePicker(startEdit, pickerType);
                break;
            case R.id.validEnd:
                showDatePicker(endEdit, TYPE_DEFAULT);
                break;
            // Each preset rewrites start with the parsed value and sets end that far after it,
            // here one day. The month and year buttons use Calendar month and year arithmetic,
            // which clamps the day of month when the target month is shorter.
            case R.id.btnYitian:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.DATE, 1);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;

            case R.id.btnLiangtian:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.DATE, 2);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;
            case R.id.btnSantian:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.DATE, 3);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;
            case R.id.btnWutian:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.DATE, 5);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;
            case R.id.btnYizhou:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.DATE, 7);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;
            case R.id.btnYiyue:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.MONTH, 1);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;
            case R.id.btnYinian:
                startEdit.setText(MyUtil.getTime(calendar.getTime()));
                calendar.add(Calendar.YEAR, 1);
                endEdit.setText(MyUtil.getTime(calendar.getTime()));
                break;
            default:
                break;

        }
    }

    /**
     * Shows the buttons that add 5 and 7 days and hides the month and year ones; showKeyView does
     * the reverse.
     */
    public void showRenwuView() {
        yiyueBtn.setVisibility(View.GONE);
        yinianBtn.setVisibility(View.GONE);
        wutianBtn.setVisibility(View.VISIBLE);
        yizhouBtn.setVisibility(View.VISIBLE);
    }

    public void showKeyView() {
        yiyueBtn.setVisibility(View.VISIBLE);
        yinianBtn.setVisibility(View.VISIBLE);
        wutianBtn.setVisibility(View.GONE);
        yizhouBtn.setVisibility(View.GONE);
    }
}
