/*
 * Caches one password-revocation row's views: validity, password, user, status, three revoke
 * buttons and a details button.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class ZuofeimimaHolder {
    public TextView validStart, validEnd, password, usedman, status;
    public ImageButton btnZjzf, btnZf, btnRtrzf, btnXiangqing;
}
