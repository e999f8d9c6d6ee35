/*
 * Filters a property list as the user types into a search field and shows the matches in an
 * XListView. Each text change forces the soft keyboard up. When the field already has focus, every
 * entry whose number and address, joined together, contain the typed text is copied into a new
 * list. That list gets a fresh PropertyJalsavelAdapter and a click listener built on the same
 * filtered list.
 */
package com.jalsavel.business.property.jalsavel;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTextWatcherJalsavel implements TextWatcher {
    private Context context;
    private List<Map<String, Object>> propertyList;
    private XListView listView;
    private MyEditText searchEditText;

    public MyTextWatcherJalsavel(Context context, List<Map<String, Object>> propertyList, XListView listView, MyEditText view) {
        this.propertyList = propertyList;
        this.context = context;
        this.listView = listView;
        this.searchEditText = view;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        final List<Map<String, Object>> matchList = new ArrayList<Map<String, Object>>();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        //设置软键盘的状态和 EditText 获取焦点无关
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
        // Without focus, this change only takes focus and reopens the keyboard. The list is not
        // filtered until the next change.
        if (!searchEditText.hasFocus()) {
            searchEditText.requestFocus();
            // 设置软键盘的状态和 EditText 获取焦点无关
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
        } else {
            String numberAndAddress = "";
            for (int i = 0; i < propertyList.size(); i++) {
                // Number and address are joined with no separator, so a query can span both: "A12"
                // and "Park Rd" give "A12Park Rd", which contains "2Pa". A missing key makes
                // toString throw. Empty text matches every entry.
                numberAndAddress = propertyList.get(i).get("propertyNumber")
                        .toString() + propertyList.get(i).get("propertyAddress").toString();
                if (numberAndAddress.contains(s)) {
                    matchList.add(propertyList.get(i));
                }
            }
            PropertyJalsavelAdapter matchAdapter = new PropertyJalsavelAdapter(context,
                    matchList);
            listView.setPropertyJalsavelAdapter(matchAdapter);
            matchAdapter.notifyDataSetChanged();
            // The listener gets matchList, so a tapped row maps to the filtered entries and not to
            // the full propertyList.
            listView.setOnItemClickListener(new MyItemClickListenerJalsavel(matchList,context));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
