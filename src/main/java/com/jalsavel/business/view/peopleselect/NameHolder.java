/*
 * Holds a row's name TextView so it is looked up once per row view rather than on every bind.
 */
package com.jalsavel.business.view.peopleselect;

import android.widget.TextView;

/**
 * Views of one list row, kept in the row view's tag.
 */
public class NameHolder {
    public TextView userName;
}
