package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCOptionList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Choice list (data type 7) picked in place from the element's option list; the value is the
 * option key. The first entry is empty and clears the value.
 */
public class ChoiceListViewItem extends ZCInlineEditListViewItem implements AdapterView.OnItemSelectedListener {

	private Spinner mSpinner;
	private String[] mKeys = new String[0];

	public ChoiceListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSpinner = (Spinner) findViewById(R.id.element_picklist);
		mSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);

		// The option list is read again on every bind, so options narrowed by a condition show.
		element.initializeOptionList();
		ZCOptionList optionList = element.getOptionList();
		ArrayList<String> labels = new ArrayList<String>();
		labels.add("");
		mKeys = new String[0];
		if (optionList != null) {
			optionList.load();
			mKeys = optionList.getKeyValueArray();
			labels.addAll(Arrays.asList(optionList.getLabelArray()));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setSelection(Arrays.asList(mKeys).indexOf(dataObject) + 1);
		mSpinner.setEnabled(!isReadOnly());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String key = position > 0 ? mKeys[position - 1] : null;
		// The spinner also reports the selection set while binding; only a change made while
		// editing is saved.
		if (!isReadOnly() && (key == null ? mDataObject != null : !key.equals(mDataObject))) {
			mDataObject = key;
			mController.saveObject(key, mElement.getPrimaryKey());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
