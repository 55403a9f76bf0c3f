/*
 * Turns the multiselect editor into a single-select pick list. Here _dataObject holds the chosen
 * key itself, a String, instead of a map, and a click toggles that one value. The adapter is
 * switched to single-select after the base set-up, and each click redraws every visible row so
 * that the old choice is unchecked.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PicklistEditor extends MultiselectEditor {

	private final static String TAG = "PicklistEditor";
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_picklist;
	}
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {
		super.onLayoutInflated(stub, inflated);
		mPicklistAdapter.setIsSingleSelect(true);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		Object previousSelectedKeyValue = _dataObject;
		
		HashMap adapterItem = (HashMap) mPicklistAdapter.getItem(position);
		Object currentSelectedKeyValue = adapterItem.get("key_value");
		// Clicking the chosen row clears the choice. Clicking another row replaces it, and the
		// adapter drops the old key on its own in single-select mode.
		if (currentSelectedKeyValue.equals(previousSelectedKeyValue)) {
			mPicklistAdapter.removeSelectedKeyValue(currentSelectedKeyValue);
			_dataObject = null;
		}
		else {
			
			mPicklistAdapter.addSelectedKeyValue(currentSelectedKeyValue);
			_dataObject = currentSelectedKeyValue;
			
			
		}

		// Update all visible views (to modify the selection)
		int firstVisiblePosition = mPicklist.getFirstVisiblePosition();
		int lastVisiblePosition = mPicklist.getLastVisiblePosition();
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
			View currentView = mPicklist.getChildAt(i - firstVisiblePosition);
			mPicklistAdapter.getView(i, currentView, mPicklist);
		}
	
	}


	@Override
	protected void initializeDataObject() {
		// The data object holds a single selected key value (a String); anything else is cleared
		if (!(_dataObject instanceof String)) {
			_dataObject = null;
		}
	}
	
	@Override
	protected ArrayList<Object> getSelectedKeyValueList() {
		
		ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		
		if (_dataObject instanceof String) {
			selectedKeyValueList.add(_dataObject);
		}
		return selectedKeyValueList;
	}

}
