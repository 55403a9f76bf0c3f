package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.Calendar;
import java.util.GregorianCalendar;

class DateEditor$3 implements View.OnClickListener {
	final DateEditor	editor;


	DateEditor$3(DateEditor editor) {
		this.editor = editor;
	}


	public void onClick(View view) {
		// The field is replaced with a new calendar set to the current date and time, so no
		// reference to the old calendar stays current.
		editor._selectedDate = new GregorianCalendar();
		editor._dateSelector.updateDate(editor._selectedDate.get(Calendar.YEAR), editor._selectedDate.get(Calendar.MONTH), editor._selectedDate.get(Calendar.DATE));
		editor._displayValue.setText(EMApplication.DefaultDateFormat.format(editor._selectedDate.getTime()));
	}
}
