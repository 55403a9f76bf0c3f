package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.Calendar;

class DateEditor$1 implements View.OnClickListener {
	final DateEditor	editor;


	DateEditor$1(DateEditor editor) {
		this.editor = editor;
	}


	public void onClick(View view) {
		// Subtracting one from WEEK_OF_MONTH moves back exactly seven days, across month and year
		// ends. For example, Jan 3 becomes Dec 27 of the previous year.
		editor._selectedDate.add(Calendar.WEEK_OF_MONTH, -1);
		editor._dateSelector.updateDate(editor._selectedDate.get(Calendar.YEAR), editor._selectedDate.get(Calendar.MONTH), editor._selectedDate.get(Calendar.DATE));
		editor._displayValue.setText(EMApplication.DefaultDateFormat.format(editor._selectedDate.getTime()));
	}
}
