/*
 * A modal confirm dialog that inflates a fixed layout, reports which button was tapped through a
 * Callback (1 for confirm, 0 for cancel) and then closes itself. Every setter returns the dialog,
 * so text and visibility changes can be chained before it is shown. The setters work only because
 * initView runs in the constructor and binds each view first.
 */
package com.jalsavel.business.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalsavel.business.R;

/**
 * 自定义提交内容Dialog
 */
public class ConfirmDialog extends Dialog {

    private TextView sureButton;
    private TextView cancelButton;
    private TextView contentView;
    private TextView titleView;
    /**
     * Must be non-null before either button is tapped, since both click handlers call it directly.
     */
    Callback listener;
    private View centerLine;

    public ConfirmDialog(Context context, Callback listener) {
        super(context, R.style.CustomDialog);

        this.listener = listener;

        // initView has to run here, before any setter, because the setters write to the views it
        // looks up.
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null);

        sureButton = (TextView) view.findViewById(R.id.dialog_confirm_sure);
        cancelButton = (TextView) view.findViewById(R.id.dialog_confirm_cancel);
        // The body text goes to the view with id dialog_confirm_title, while the heading uses
        // dialog_tv_title.
        contentView = (TextView) view.findViewById(R.id.dialog_confirm_title);
        titleView = (TextView) view.findViewById(R.id.dialog_tv_title);
        centerLine = view.findViewById(R.id.center_line);

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before cancel(), so it sees the choice while the dialog
                // is still on screen.
                listener.callback(1);
                cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.callback(0);
                cancel();
            }
        });

        super.setContentView(view);
    }

    public ConfirmDialog setConfirmText(String confirmText) {
        sureButton.setText(confirmText);
        return this;
    }

    public ConfirmDialog setCancelText(String cancelText) {
        cancelButton.setText(cancelText);
        return this;
    }

    public ConfirmDialog setContent(String content) {
        contentView.setText(content);
        return this;
    }

    public ConfirmDialog setTitle(String content) {
        titleView.setText(content);
        return this;
    }

    /**
     * With the cancel button and divider hidden, the buttons can only ever report code 1.
     */
    public ConfirmDialog setConfirmBtnCenter(){
        centerLine.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        return this;
    }

    public ConfirmDialog setTitileGone(){
        titleView.setVisibility(View.GONE);
        return this;
    }

    /**
     * Closing the dialog any other way, such as with the back key, does not call this.
     */
    public interface Callback {
        void callback(int code);
    }
}
