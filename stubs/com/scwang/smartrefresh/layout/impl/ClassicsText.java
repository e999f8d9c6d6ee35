// Stand-in for the SmartRefreshLayout library's classic header and footer (not served by any registry): one line of
// text telling the state of the pull on its side (header: down and refresh; footer: up and load).
package com.scwang.smartrefresh.layout.impl;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

public class ClassicsText extends RefreshBottomWrapper implements RefreshHeader {

    /** Text per RefreshState ordinal; None keeps the text shown last. */
    private static final String[] TEXT = {null, "下拉可以刷新", "释放立即刷新", "正在刷新...", "上拉加载更多", "释放立即加载", "正在加载..."};
    private final boolean header;

    public ClassicsText(Context context, boolean header) {
        super(new TextView(context));
        this.header = header;
        TextView text = (TextView) getView();
        text.setGravity(Gravity.CENTER);
        text.setText(TEXT[header ? 1 : 4]);
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        int i = newState.ordinal();
        if (i > 0 && (i < 4) == header) {
            ((TextView) getView()).setText(TEXT[i]);
        }
    }
}
