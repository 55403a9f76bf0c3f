/*
 * A single-select pick list whose options come from the element's action user list. Each user's
 * name is the label, its primary key is the key value, and its array index is the sort order. The
 * selection is kept as one Long key in _dataObject, so only a Long value survives loading and
 * seeds the checked row.
 */
package com.dalledor.apps.iform.core.activities.editors;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCUser;

import java.util.ArrayList;
import java.util.HashMap;

public class PickListUserEditor extends PicklistEditor {
	
	private final static String TAG = "PickListUserEditor";
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_picklist;
	}

	
	@Override
	protected void initializeOptionList() {
		
		// The list must be loaded before it is read. A null array leaves the picker empty.
		_element.loadActionOptionList();
		ZCUser[] userList = _element.getActionOptionList();
		
		mOptionList = new ArrayList<HashMap>();

		if (userList != null) {
			//-- get labels and values 
			int size = userList.length;
	
			// Create option list entries
			for (int i = 0; i < size; i++) {
				ZCUser user = userList[i];
				HashMap<String, Object> currentOption = new HashMap<String, Object>();
				currentOption.put("label", user.getUserName());
				currentOption.put("key_value", user.getPrimaryKey());
				currentOption.put("sort_order", i);
				mOptionList.add(currentOption);
			}		
		}
	}	

	@Override
	protected void initializeDataObject() {
		// The data object holds a single selected user key (a Long); anything else is cleared
		if (!(_dataObject instanceof Long)) {
			_dataObject = null;
		}
	}
	
	@Override
	protected ArrayList<Object> getSelectedKeyValueList() {
		
		ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		
		if (_dataObject instanceof Long) {
			selectedKeyValueList.add(_dataObject);
		}
		return selectedKeyValueList;
	}

}
