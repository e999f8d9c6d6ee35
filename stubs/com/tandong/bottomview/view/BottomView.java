// Stand-in for the BottomView library's BottomView (com.tandong, not served by any registry): a dialog in the given
// theme, at the bottom of the screen and as wide as it, showing one layout.
package com.tandong.bottomview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BottomView {
    private final Dialog dialog;
    private final View view;

    public BottomView(Context context, int theme, int layout) {
        dialog = new Dialog(context, theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = LayoutInflater.from(context).inflate(layout, null);
        dialog.setContentView(view);
    }

    /** animationStyle: a style of window enter/exit animations. */
    public void setAnimation(int animationStyle) {
        dialog.getWindow().setWindowAnimations(animationStyle);
    }

    /** cancelable: whether back or a touch outside closes it. */
    public void showBottomView(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public View getView() {
        return view;
    }

    public void dismissBottomView() {
        dialog.dismiss();
    }
}
