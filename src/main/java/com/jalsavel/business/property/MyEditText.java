/*
 * An EditText with no behaviour of its own. The two constructors let it be created in code and
 * inflated from XML layouts.
 */
package com.jalsavel.business.property;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search and password fields of the property and password screens.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
