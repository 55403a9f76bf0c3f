/*
 * Edits a single date value for a form element. The incoming value seeds _selectedDate, or today
 * is used if the value is not a Date. The picker, the week buttons and the today button each
 * change _selectedDate, and the new date then shows in both the picker and the formatted label.
 * saveToDataObject writes the selected date back as a Date, which EditorBase passes to the
 * controller.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateEditor extends EditorBase implements DatePicker.OnDateChangedListener {
	/**
	 * Holds the current choice; it starts at the current date and time.
	 */
	GregorianCalendar	_selectedDate	= new GregorianCalendar();
	TextView			_displayValue;
	DatePicker			_dateSelector;
	private TextView	_editDescription;
	
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_date;
	}
	
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View view) {
		// A null or non-Date value keeps the default of now.
		if (_dataObject != null && (_dataObject instanceof Date)) {
			_selectedDate.setTime((Date) _dataObject);
		}
		
		_displayValue = (TextView) findViewById(R.id.display_value);
		_displayValue.setText(EMApplication.DefaultDateFormat.format(_selectedDate.getTime()));
		
		_dateSelector = (DatePicker) findViewById(R.id.date_selector);
		// Calendar months are zero-based like DatePicker's, so the values pass through unchanged;
		// passing this registers onDateChanged.
		_dateSelector.init(_selectedDate.get(Calendar.YEAR), _selectedDate.get(Calendar.MONTH), _selectedDate.get(Calendar.DATE), this);
		
		_editDescription = (TextView) findViewById(R.id.element_description);
		assert (_editDescription != null);
		if (elementDescription != null) {
			_editDescription.setText(elementDescription);
		}
		
		((Button) findViewById(R.id.last_week)).setOnClickListener(new LastWeekClickListener(this));
		
		((Button) findViewById(R.id.next_week)).setOnClickListener(new NextWeekClickListener(this));
		
		((Button) findViewById(R.id.today)).setOnClickListener(new TodayClickListener(this));
	}
	
	
	@Override
	protected void saveToDataObject() {
		// Clearing focus lets the picker commit a value still being typed, which reaches
		// _selectedDate through onDateChanged before the date is read.
		_dateSelector.clearFocus();
		_dataObject = _selectedDate.getTime();
	}
	
	
	public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
		// Only year, month and day are replaced; the time of day set earlier is kept.
		_selectedDate.set(year, monthOfYear, dayOfMonth);
		_displayValue.setText(EMApplication.DefaultDateFormat.format(_selectedDate.getTime()));
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	private static class LastWeekClickListener implements View.OnClickListener {
		final DateEditor	editor;


		LastWeekClickListener(DateEditor editor) {
			this.editor = editor;
		}


		public void onClick(View view) {
			// One WEEK_OF_MONTH step moves the date by seven days and rolls month and year as
			// needed, e.g. 3 March goes back to 24 February.
			editor._selectedDate.add(Calendar.WEEK_OF_MONTH, -1);
			editor._dateSelector.updateDate(editor._selectedDate.get(Calendar.YEAR), editor._selectedDate.get(Calendar.MONTH), editor._selectedDate.get(Calendar.DATE));
			editor._displayValue.setText(EMApplication.DefaultDateFormat.format(editor._selectedDate.getTime()));
		}
	}
	
	
	private static class NextWeekClickListener implements View.OnClickListener {
		final DateEditor	editor;


		NextWeekClickListener(DateEditor editor) {
			this.editor = editor;
		}


		public void onClick(View view) {
			editor._selectedDate.add(Calendar.WEEK_OF_MONTH, 1);
			editor._dateSelector.updateDate(editor._selectedDate.get(Calendar.YEAR), editor._selectedDate.get(Calendar.MONTH), editor._selectedDate.get(Calendar.DATE));
			editor._displayValue.setText(EMApplication.DefaultDateFormat.format(editor._selectedDate.getTime()));
		}
	}
	
	
	private static class TodayClickListener implements View.OnClickListener {
		final DateEditor	editor;


		TodayClickListener(DateEditor editor) {
			this.editor = editor;
		}


		public void onClick(View view) {
			// A fresh calendar replaces the old one, so the time of day also resets to now.
			editor._selectedDate = new GregorianCalendar();
			editor._dateSelector.updateDate(editor._selectedDate.get(Calendar.YEAR), editor._selectedDate.get(Calendar.MONTH), editor._selectedDate.get(Calendar.DATE));
			editor._displayValue.setText(EMApplication.DefaultDateFormat.format(editor._selectedDate.getTime()));
		}
	}
}
