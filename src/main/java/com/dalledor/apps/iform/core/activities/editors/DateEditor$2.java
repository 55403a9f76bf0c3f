package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.Calendar;

class DateEditor$2 implements View.OnClickListener {
	final DateEditor	editor;


	DateEditor$2(DateEditor editor) {
		this.editor = editor;
	}


	public void onClick(View view) {
		// Adding one to WEEK_OF_MONTH moves forward seven days, across month ends. For example,
		// Jan 28 becomes Feb 4.
		editor._selectedDate.add(Calendar.WEEK_OF_MONTH, 1);
		editor._dateSelector.updateDate(editor._selectedDate.get(Calendar.YEAR), editor._selectedDate.get(Calendar.MONTH), editor._selectedDate.get(Calendar.DATE));
		editor._displayValue.setText(EMApplication.DefaultDateFormat.format(editor._selectedDate.getTime()));
	}
}
