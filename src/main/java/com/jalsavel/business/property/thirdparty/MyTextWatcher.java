/*
 * Re-filters a fixed list of property maps on every edit of the search box. The typed text must
 * appear as a substring of propertyNumber followed by propertyAddress, and a fresh adapter and
 * click listener are installed for the matches. The list is captured at construction, so when the
 * source data changes, a new watcher must replace this one.
 */
package com.jalsavel.business.property.thirdparty;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTextWatcher implements TextWatcher {
    private List<Map<String, Object>> items;
    private Context context;
    private MyListView listView;
    private MyEditText editText;

    public MyTextWatcher(Context context, List<Map<String, Object>> items, MyListView listView, MyEditText editText) {
        this.items = items;
        this.context = context;
        this.listView = listView;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        List<Map<String, Object>> list = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        // If the box lacks focus, this change only focuses the box and raises the keyboard; the
        // list is not filtered for it.
        if (!editText.hasFocus()) {
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if ((items.get(i).get("propertyNumber").toString() + items.get(i).get("propertyAddress").toString()).contains(s)) {
                list.add(items.get(i));
            }
        }
        PropertyAdapter homeListAdapter = new PropertyAdapter(context, list);
        listView.setPropertyAdapter(homeListAdapter);
        homeListAdapter.notifyDataSetChanged();
        // The click listener gets the same filtered list, so tapped positions index the rows that
        // are actually shown.
        listView.setOnItemClickListener(new MyItemClickListener(list, context));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
