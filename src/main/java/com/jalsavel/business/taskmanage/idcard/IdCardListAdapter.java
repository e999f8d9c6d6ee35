/*
 * Binds IdCardItemInfo records into item_idcard rows through BaseQuickAdapter. A tap on a row's
 * clear view is forwarded to the MyClickListener given at construction, with that row's dnId.
 */
package com.jalsavel.business.taskmanage.idcard;

import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jalsavel.business.R;

import java.util.List;

public class IdCardListAdapter extends BaseQuickAdapter<IdCardItemInfo, BaseViewHolder> {

    private MyClickListener listener;

    public IdCardListAdapter(@Nullable List<IdCardItemInfo> data, MyClickListener listener) {
        super(R.layout.item_idcard, data);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, final IdCardItemInfo item) {

        // Appending "" passes text, so the int is not read as a string resource id by the int
        // overload of setText.
        helper.setText(R.id.tv_yaoshi, item.getDnId() + "");
        helper.setText(R.id.tv_jihuo, item.getActivate() == 0 ? "未激活" : "已激活");
        helper.setText(R.id.tv_name, item.getName());
        helper.setText(R.id.tv_status, item.getStatusName());
        helper.setText(R.id.tv_idcard, item.getCardCode());
        // Start and end are joined by 至; a null time prints as "null".
        helper.setText(R.id.tv_time, item.getStartTime()+"至"+item.getEndTime());
        helper.setText(R.id.tv_content, item.getRemark());
        // The listener is set on every bind and captures the final item, so a recycled view
        // reports the row it now shows.
        helper.getView(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.clickListener(item.getDnId());
            }
        });
    }

    public interface MyClickListener {
        void clickListener(int dnId);
    }
}
