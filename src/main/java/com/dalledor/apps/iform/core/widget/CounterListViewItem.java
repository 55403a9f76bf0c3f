/*
 * Shows a numeric counter in a list row. Plus and minus buttons change it by a step read from the
 * element's reference string, and a long press on the value offers to reset it to zero after a
 * confirmation dialog. onFinishInflate must run first so the views exist; setElementAndDataObject
 * then binds the element and sets the step, the starting value and the read-only state. Each
 * change goes through setCounter, which updates the text and mDataObject, and the new value is
 * then saved through the controller under the element's primary key.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CounterListViewItem extends ZCInlineEditListViewItem implements View.OnClickListener, View.OnLongClickListener {

	private TextView mCounterTextView;
	private ImageButton mCounterPlusButton;
	private ImageButton mCounterMinusButton;
	/**
	 * Amount added or subtracted per button press; it defaults to 1.
	 */
	private double mStepValue = 1;

	public CounterListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		mCounterTextView = (TextView) findViewById(R.id.element_details);
		mCounterTextView.setTextSize(ZCFont.defaultFontSize());
		mCounterTextView.setTypeface(ZCFont.defaultFontType());
		mCounterTextView.setOnLongClickListener(this);
		
		mCounterPlusButton = (ImageButton) findViewById(R.id.counter_button_plus);
		mCounterPlusButton.setOnClickListener(this);				
		
		mCounterMinusButton = (ImageButton) findViewById(R.id.counter_button_minus);
		mCounterMinusButton.setOnClickListener(this);
	}
	
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);

		// Reset on each bind so a recycled row does not keep the previous element's step.
		mStepValue = 1;
		// Extract stepvalue information from elements referenceId1.
		if (element != null) {
			String refId1 = element.getReferenceId1();
			if (refId1 != null && refId1.length() > 0) {
				// Only an unsigned decimal is matched: "COUNTER_STEPVALUE=2.5" in the reference
				// string gives a step of 2.5, and with no match the step stays 1.
				Matcher m = Pattern.compile("COUNTER_STEPVALUE=([0-9]+(\\.[0-9]+)?)").matcher(refId1);
				try {
					if (m.find())
						mStepValue = Double.parseDouble(m.group(1));
				} catch (NumberFormatException e) {}
			}
		}
		
		// Null or non-numeric data starts the counter at 0.
		setCounter(dataObject instanceof Number ? ((Number) dataObject).doubleValue() : 0);
		mCounterPlusButton.setEnabled(!isReadOnly());
		mCounterMinusButton.setEnabled(!isReadOnly());
		// Read-only rows show the buttons half transparent as well as disabled.
		float opacity = (this.isReadOnly() ? 0.5f : 1.0f);
		mCounterPlusButton.setAlpha(opacity);
		mCounterMinusButton.setAlpha(opacity);
	}

	/**
	 * Stores the value as a boxed Double, which the casts in onClick rely on; the text uses the
	 * element's number format.
	 */
	final void setCounter(double value) {
		mCounterTextView.setText(mElement.getNumberDecimalFormat().format(value));
		mDataObject = value;
	}
	
	@Override
	public void onClick(View v) {
		// A value of 3 with a step of 2.5 becomes 5.5 on plus and 0.5 on minus; no lower bound is
		// applied.
		if (v == mCounterPlusButton) {
			setCounter((Double)mDataObject + mStepValue);
		} else if (v == mCounterMinusButton) {
			setCounter((Double)mDataObject - mStepValue);
		}
		
		// Save the property
		mController.saveObject(mDataObject, mElement.getPrimaryKey());
	}

	@Override
	public boolean onLongClick(View view) {
		// Only the value text opens the reset dialog, and only when the row is editable; returning
		// true consumes the long press.
		if (view == mCounterTextView && !isReadOnly()) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			alertDialog.setCancelable(true);

			String title = getResources().getString(R.string.widget_counter_reset_confirmation_title);
			alertDialog.setTitle(title);

			// The placeholder is replaced with the element's label, or with "counter" when no
			// element is bound.
			String message = getResources().getString(R.string.widget_counter_reset_confirmation_message)
					.replace("{{element_label}}", mElement != null ? mElement.getLabel() : "counter");
			alertDialog.setMessage(message);
			
			String strYes = getResources().getString(R.string.widget_counter_reset_confirm);
			alertDialog.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setCounter(0);
					// Save the property
					mController.saveObject(mDataObject, mElement.getPrimaryKey());
				}
			});

			String strNo = getResources().getString(R.string.cancel_button);
			alertDialog.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alertDialog.show();
			
			return true;
		}
		
		return false;
	}
}
