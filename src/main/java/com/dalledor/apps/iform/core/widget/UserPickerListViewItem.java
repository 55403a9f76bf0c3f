/*
 * A list row where the user picks one of an element's users; the chosen user's name is saved
 * through the controller under the element's primary key. Both selection handlers use mController
 * and mElement, so setController and setElementAndDataObject must be called before any selection
 * event.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCUser;

public class UserPickerListViewItem extends ZCListViewItem implements AdapterView.OnItemSelectedListener {
	
	private String[] _userNames;
	
	public UserPickerListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setElementAndDataObject(ZCElement element, Object object) {
		super.setElementAndDataObject(element, object);
		
		// The names of the element's users, in the order of its user list.
		element.loadActionOptionList();
		ZCUser[] users = element.getActionOptionList();
		_userNames = new String[users.length];
		for (int i = 0; i < _userNames.length; i++)
			_userNames[i] = users[i].getUserName();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		
		// The selected position indexes the name array built above, so the adapter's positions are
		// taken to follow the element's user-list order.
		mController.saveObject(_userNames[position], mElement.getPrimaryKey());
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		mController.saveObject(null, mElement.getPrimaryKey());
	}
}
