/*
 * Edits the time of day of a date value with a TimePicker, keeping the date part of the original
 * value. _selectedDate starts as the current moment, or as the Date in _dataObject when there is
 * one. The picker's changes reach it through onTimeChanged, and a text view shows it in the
 * application's default time format. saveToDataObject turns the calendar back into a Date.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeEditor extends EditorBase
        implements TimePicker.OnTimeChangedListener {

    private TextView _displayValue;
    private TextView _editDescription;

    private TimePicker _timeSelector;
    /**
     * Seconds and milliseconds of the starting value carry into the saved Date, since
     * onTimeChanged sets only date, hour and minute.
     */
    private GregorianCalendar _selectedDate = new GregorianCalendar();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_time;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        // A value that is not a Date is ignored, and the current moment is used.
        if (_dataObject != null && _dataObject instanceof Date) {
            _selectedDate.setTime((Date) _dataObject);
        }

        _displayValue = (TextView) findViewById(R.id.display_value);
        _displayValue.setText(EMApplication.DefaultTimeFormat.format(_selectedDate.getTime()));

        _timeSelector = (TimePicker) findViewById(R.id.time_selector);
        // _displayValue must be set before this listener is registered, because
        // setCurrentHour/Minute below can call onTimeChanged. The minute is read first, as
        // setCurrentHour reports the picker's own minute.
        int minute = _selectedDate.get(Calendar.MINUTE);
        _timeSelector.setOnTimeChangedListener(this);
        _timeSelector.setCurrentHour(_selectedDate.get(Calendar.HOUR_OF_DAY));
        _timeSelector.setCurrentMinute(minute);

        _editDescription = (TextView) findViewById(R.id.element_description);
        assert _editDescription != null;
        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }
    }


    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int currentMinute) {
        // Year, month and day are read back and written unchanged, so only hour and minute move;
        // e.g. day 5, 09:15, with the picker at 14:40 becomes day 5, 14:40.
        int year = _selectedDate.get(Calendar.YEAR);
        int month = _selectedDate.get(Calendar.MONTH);
        int day = _selectedDate.get(Calendar.DAY_OF_MONTH);
        _selectedDate.set(year, month, day, hourOfDay, currentMinute);
        _displayValue.setText(EMApplication.DefaultTimeFormat.format(_selectedDate.getTime()));
    }

    @Override
    protected void saveToDataObject() {
        // Focus is cleared first so a value still being typed in the picker can reach
        // onTimeChanged before _selectedDate is read.
        _timeSelector.clearFocus();
        _dataObject = _selectedDate.getTime();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
