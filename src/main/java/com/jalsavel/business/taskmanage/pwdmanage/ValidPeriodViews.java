/*
 * Holds the two validity-period fields, looked up once from the given context, which must be an
 * Activity already showing a layout that contains them.
 */
package com.jalsavel.business.taskmanage.pwdmanage;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.jalsavel.business.R;

class ValidPeriodViews {

	Context context;

	EditText validStartEt, validEndEt;

	public ValidPeriodViews(Context context) {
		this.context = context;
		Activity act = (Activity) context;

		validStartEt = (EditText) act.findViewById(R.id.validStart);
		validEndEt = (EditText) act.findViewById(R.id.validEnd);

	}

}
