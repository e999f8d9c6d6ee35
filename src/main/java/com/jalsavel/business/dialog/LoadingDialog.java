/*
 * Loading dialog with a spinner, a result icon and a text line. The text is stored first and
 * applied when onCreate inflates the layout, and showNewMsg replaces it while the dialog is shown.
 * dimissSuc or dimissFail swap the spinner for a success or failure icon, then close the dialog
 * through a Handler 500 ms later.
 */
package com.jalsavel.business.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavel.business.R;

/**
 * 加载的自定义对话框
 */
public class LoadingDialog extends Dialog {

    /**
     * Static, so every LoadingDialog shares one message, and the latest constructor or setMsg call
     * sets the text of the next dialog created.
     */
    public static  String msg;
    private ImageView icon;//用来显示结果
    private TextView messageView;
    private ProgressBar progressBar;//加载进度条

    private final int successWhat=1;
    private final int failWhat=2;//显示结果
    public LoadingDialog(Context context) {
        super(context,R.style.myDialogTheme);
    }

    public LoadingDialog(Context context, String message){
        super(context,R.style.myDialogTheme);
        msg=message;
    }

    /**
     * Only updates the stored text; after onCreate the view is not refreshed, so showNewMsg is
     * needed for a visible change.
     */
    public void setMsg(String msg){
        this.msg=msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commom_loading_layout);
        initView();
    }

    public String getMsg(){
        return msg;
    }

    private void initView(){
        icon=(ImageView)findViewById(R.id.iv_load_result);
        messageView=(TextView)findViewById(R.id.tv_load);
        progressBar=(ProgressBar)findViewById(R.id.pb_loading);
        messageView.setText(msg);
    }

    public void showNewMsg(String msg){
        try {
            messageView.setText(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If this is called before onCreate, the views are still null, so the exception is caught and
     * printed and no dismissal is scheduled.
     */
    public void dimissSuc(String msg){
        try {
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            messageView.setText(msg);
            icon.setImageResource(R.drawable.load_suc_icon);
            handler.sendEmptyMessageDelayed(successWhat,500);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void dimissFail(String msg){
        try {
            progressBar.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            messageView.setText(msg);
            icon.setImageResource(R.drawable.load_fail_icon);
            handler.sendEmptyMessageDelayed(failWhat,500);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Created with no Looper argument, so it runs on the thread that built the dialog; both result
     * codes end in dismiss.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            try {
                switch (msg.what){
                    case successWhat:
                        LoadingDialog.this.dismiss();
                        break;
                    case failWhat:
                        LoadingDialog.this.dismiss();
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}
