/*
 * An overlay asking for confirmation. show makes it visible. Confirm hides it and then calls the
 * registered callback, cancel only hides it, and taps on the overlay background land in onClick
 * and are ignored.
 */
package com.jalsavel.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.R;

public class DelView extends RelativeLayout implements View.OnClickListener {
    LinearLayout confirmBtn;
    LinearLayout cancelBtn;
    RelativeLayout rootLayout;
    TextView contentText;
    TextView titleText;


    /**
     * Must be set through setDelCallback before confirm is tapped, since onClick calls it with no
     * null check.
     */
    private DelCallback callback;

    public void setDelCallback(DelCallback callback) {
        this.callback = callback;
    }

    public DelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.del_include, this);
        confirmBtn = (LinearLayout) findViewById(R.id.delBtn);
        contentText = (TextView) findViewById(R.id.delTxt);
        titleText = (TextView) findViewById(R.id.delTitle);
        cancelBtn = (LinearLayout) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        rootLayout = (RelativeLayout) findViewById(R.id.delInclude);
        // Making the root clickable sends taps outside the buttons to onClick's default branch, so
        // they do nothing and do not reach views underneath.
        rootLayout.setOnClickListener(this);
    }

    public void show(){
        rootLayout.setVisibility(View.VISIBLE);
    }

    public void setDelTxt(String txt) {
        contentText.setText(txt);
    }

    public void setDelTitle(String title) {
        titleText.setText(title);
    }

    public void hideCancelBtn(){
        cancelBtn.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delBtn:
                // Hidden before the callback runs, so the callback may call show again to reopen
                // it.
                rootLayout.setVisibility(View.GONE);
                callback.doConfirm();
                break;

            case R.id.cancelBtn:
                rootLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }
}
