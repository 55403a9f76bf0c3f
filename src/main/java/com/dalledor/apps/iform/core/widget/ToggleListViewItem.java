/*
 * Binds a toggle element to a CheckBox that is checked for a Boolean true or a nonzero Number and
 * unchecked for any other value; each click saves the new Boolean through the controller.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

/**
 * Toggle (data type 6) checked in place; the value is a Boolean, read back from the database as a
 * number.
 */
public class ToggleListViewItem extends ZCInlineEditListViewItem implements View.OnClickListener {

	private CheckBox mCheckBox;

	public ToggleListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCheckBox = (CheckBox) findViewById(R.id.element_check_box);
		mCheckBox.setOnClickListener(this);
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);

		boolean checked = false;
		if (dataObject instanceof Boolean) {
			checked = (Boolean) dataObject;
		} else if (dataObject instanceof Number) {
			// A stored 1.0 is checked and 0 is unchecked; null or a String leaves it unchecked.
			checked = ((Number) dataObject).doubleValue() != 0;
		}
		mCheckBox.setChecked(checked);
		mCheckBox.setEnabled(!isReadOnly());
	}

	@Override
	public void onClick(View v) {
		// A CheckBox changes its checked state before calling its click listener, so this reads
		// the state after the click; read-only rows are disabled and receive no clicks.
		mDataObject = mCheckBox.isChecked();
		mController.saveObject(mDataObject, mElement.getPrimaryKey());
	}
}
