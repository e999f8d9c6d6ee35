/*
 * Binds each SmokeEventItemInfo to an item_smoke_event row, with the event type in tv_name and the
 * time in tv_time. The header row passes through the same convert call, so its labels render as an
 * ordinary row.
 */
package com.jalsavel.business.smoke;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jalsavel.business.R;

import java.util.List;

public class SmokeEventItemAdapter extends BaseQuickAdapter<SmokeEventItemInfo, BaseViewHolder> {
    public SmokeEventItemAdapter(List<SmokeEventItemInfo> data) {
        super(R.layout.item_smoke_event, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SmokeEventItemInfo item) {
        helper.setText(R.id.tv_name, item.getEventType());
        helper.setText(R.id.tv_time, item.getEventTime());
    }


}
