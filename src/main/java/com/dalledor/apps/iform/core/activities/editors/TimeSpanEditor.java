/*
 * Edits a full date and time with a DatePicker and a TimePicker that both write into one shared
 * calendar, _selectedDate, shown in the application's default date-time format. Buttons step the
 * date a week back or forward, or reset it to now, and move the pickers to match. The calendar is
 * saved in the instance state bundle and read back from it, after which the display and pickers
 * are set again. saveToDataObject returns the calendar's moment as a Date.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeSpanEditor extends EditorBase
        implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    private TextView _displayValue;
    private TextView _editDescription;

    DatePicker _dateSelector;
    private TimePicker _timeSelector;

    /**
     * Shared by every listener and button; the today button and onRestoreInstanceState replace the
     * object rather than change it.
     */
    GregorianCalendar _selectedDate = new GregorianCalendar();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_timespan;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        if (_dataObject != null && _dataObject instanceof Date) {
            _selectedDate.setTime((Date) _dataObject);
        }

        _displayValue = (TextView) findViewById(R.id.display_value);
        _dateSelector = (DatePicker) findViewById(R.id.date_selector);
        _timeSelector = (TimePicker) findViewById(R.id.time_selector);

        updateDisplayValue();

        // Both pickers must be looked up first. The time listener is registered only after this
        // call, so setting hour and minute here does not reach onTimeChanged.
        updateDateTime();

        _editDescription = (TextView) findViewById(R.id.element_description);
        assert _editDescription != null;
        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        _timeSelector.setOnTimeChangedListener(this);

        ((Button) findViewById(R.id.last_week)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding -1 to WEEK_OF_MONTH moves seven days back across month and year ends; the
                // time of day is kept.
                _selectedDate.add(Calendar.WEEK_OF_MONTH, -1);
                _dateSelector.updateDate(_selectedDate.get(Calendar.YEAR),
                        _selectedDate.get(Calendar.MONTH),
                        _selectedDate.get(Calendar.DAY_OF_MONTH));
                updateDisplayValue();
            }
        });

        ((Button) findViewById(R.id.next_week)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _selectedDate.add(Calendar.WEEK_OF_MONTH, 1);
                _dateSelector.updateDate(_selectedDate.get(Calendar.YEAR),
                        _selectedDate.get(Calendar.MONTH),
                        _selectedDate.get(Calendar.DAY_OF_MONTH));
                updateDisplayValue();
            }
        });

        ((Button) findViewById(R.id.today)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the current moment, time of day included, and moves both pickers to
                // it. The minute is read first, as setCurrentHour reports the picker's own minute.
                _selectedDate = new GregorianCalendar();
                int minute = _selectedDate.get(Calendar.MINUTE);
                _dateSelector.updateDate(_selectedDate.get(Calendar.YEAR),
                        _selectedDate.get(Calendar.MONTH),
                        _selectedDate.get(Calendar.DAY_OF_MONTH));
                _timeSelector.setCurrentHour(_selectedDate.get(Calendar.HOUR_OF_DAY));
                _timeSelector.setCurrentMinute(minute);
                updateDisplayValue();
            }
        });
    }

    @Override
    public void onDateChanged(DatePicker dateSelector, int newYear, int newMonth, int newDay) {
        // newMonth is zero-based like Calendar.MONTH, so it passes straight through; this set
        // leaves hour and minute unchanged, so a date change keeps the chosen time.
        _selectedDate.set( newYear, newMonth, newDay);
        updateDisplayValue();
    }


    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int currentMinute) {
        int year = _selectedDate.get(Calendar.YEAR);
        int month = _selectedDate.get(Calendar.MONTH);
        int day = _selectedDate.get(Calendar.DAY_OF_MONTH);
        // Keeps the date and replaces only hour and minute; seconds stay as they were.
        _selectedDate.set(year, month, day, hourOfDay, currentMinute);
        updateDisplayValue();
    }

    @Override
    protected void saveToDataObject() {
        // Both pickers lose focus first so a value still being typed can reach the listeners
        // before _selectedDate is read.
        _dateSelector.clearFocus();
        _timeSelector.clearFocus();
        _dataObject = _selectedDate.getTime();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved calendar replaces whatever _selectedDate held, and the display and both
        // pickers are then set to it.
        _selectedDate = (GregorianCalendar) savedInstanceState.getSerializable("selectedDate");
        updateDisplayValue();
        updateDateTime();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GregorianCalendar is Serializable, so the whole calendar, time zone included, goes into
        // the bundle under "selectedDate".
        outState.putSerializable("selectedDate", _selectedDate);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    final void updateDisplayValue() {
        _displayValue.setText(EMApplication.DefaultDateTimeFormat.format(_selectedDate.getTime()));
    }

    private void updateDateTime() {
        // init both sets the date and registers this class as the date listener.
        _dateSelector.init(_selectedDate.get(Calendar.YEAR),
                _selectedDate.get(Calendar.MONTH),
                _selectedDate.get(Calendar.DAY_OF_MONTH),
                this);

        _timeSelector.setCurrentHour(_selectedDate.get(Calendar.HOUR_OF_DAY));
        _timeSelector.setCurrentMinute(_selectedDate.get(Calendar.MINUTE));
    }
}
