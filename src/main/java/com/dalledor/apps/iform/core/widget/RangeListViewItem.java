/*
 * Binds a numeric element to an integer SeekBar by mapping values to step counts above the low
 * value. On each bind it reads the low and high values (0 and 100 when missing or not numbers) and
 * the step, and stores the low value and step that valueForProgress uses to map progress back.
 * Dragging only updates the value label; the value is saved when the finger lifts.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Range (data type 10) set in place with a seek bar from the element's low to high value, in
 * steps of RANGE_STEPVALUE from reference id 1 (default 1). The value is a Double.
 */
public class RangeListViewItem extends ZCInlineEditListViewItem implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private TextView mSeekValueTextView;
	private double mLowValue = 0;
	private double mStepValue = 1;

	public RangeListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSeekBar = (SeekBar) findViewById(R.id.element_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekValueTextView = (TextView) findViewById(R.id.element_seekvalue);
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);

		// Example: low "0", high "10" and RANGE_STEPVALUE=0.5 give a maximum of 20 steps; a stored
		// 3.2 becomes progress round(6.4) = 6, which maps back to 3.0.
		mLowValue = parseValue(element.getLowValue(), 0);
		double highValue = parseValue(element.getHighValue(), 100);
		mStepValue = 1;
		String refId1 = element.getReferenceId1();
		if (refId1 != null) {
			// Only plain digits with an optional fraction match, so a value such as "-1" or ".5"
			// leaves the step at 1.
			Matcher m = Pattern.compile("RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)").matcher(refId1);
			if (m.find())
				mStepValue = Double.parseDouble(m.group(1));
		}

		mSeekBar.setMax((int) Math.round((highValue - mLowValue) / mStepValue));
		// A value that is not a Number, null included, puts the bar at the low value, while the
		// label still shows getDisplayData of that value.
		if (dataObject instanceof Number) {
			mSeekBar.setProgress((int) Math.round((((Number) dataObject).doubleValue() - mLowValue) / mStepValue));
		} else {
			mSeekBar.setProgress(0);
		}
		mSeekValueTextView.setText(element.getDisplayData(dataObject));
		mSeekBar.setEnabled(!isReadOnly());
	}

	private static double parseValue(String value, double defaultValue) {
		try {
			return Double.parseDouble(value);
		} catch (NullPointerException | NumberFormatException e) {
			return defaultValue;
		}
	}

	private double valueForProgress(int progress) {
		return mLowValue + progress * mStepValue;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress during binding also calls this listener with fromUser false; skipping that
		// case keeps the bound label.
		if (fromUser)
			mSeekValueTextView.setText(mElement.getDisplayData(valueForProgress(progress)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saves on every release, even when the progress did not change; the value is stored as a
		// Double.
		mDataObject = valueForProgress(seekBar.getProgress());
		mController.saveObject(mDataObject, mElement.getPrimaryKey());
	}
}
