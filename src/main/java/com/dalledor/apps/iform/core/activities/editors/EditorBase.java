/*
 * Base activity for element editors. It loads the element, its current value and the controller
 * from PageEditController's shared editing info, and inflates the subclass layout into a ViewStub.
 * On save it validates, has the subclass store its value, and passes that value to the controller.
 * Subclasses supply the layout, onLayoutInflated and saveToDataObject, and may override validate
 * and the menu.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;

import java.util.HashMap;

/**
 * Base class of all editors
 */
public abstract class EditorBase extends Activity implements ViewStub.OnInflateListener {
	protected String				elementDescription;
	protected PageEditController	_controller;
	protected ViewStub				_viewStub;
	protected ZCElement				_element;
	/**
	 * Value being edited; subclasses read it when their layout inflates and replace it in
	 * saveToDataObject.
	 */
	protected Object				_dataObject;
	
	
	protected int getMenuResourceId() {
		return R.menu.activity_element_editor_action;
	}
	
	
	protected abstract int getLayoutResourceId();
	
	
	protected abstract void onLayoutInflated(ViewStub stub, View view);
	
	
	protected abstract void saveToDataObject();
	
	
	protected boolean validate() {
		return true;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor_base);
		
		elementDescription = getIntent().getStringExtra("description");
		PageEditController.EditingInfo info = PageEditController.getEditingInfo();
		_element = info.element;
		_dataObject = info.dataObject;
		_controller = info.controller;
		_viewStub = (ViewStub) findViewById(R.id.editor_stub);
		
		// Without an element or a stub there is nothing to edit, so the activity closes at once.
		if (_element != null && _viewStub != null) {
			_viewStub.setLayoutResource(getLayoutResourceId());
			// The listener is set before inflate, so onLayoutInflated runs during inflation,
			// before the action bar and background are prepared.
			_viewStub.setOnInflateListener(this);
			View view = _viewStub.inflate();
			Util.prepareActionBar(EditorBase.this, _element.getLabel());
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			
			Util.prepareViewBackground(EditorBase.this, view);
		} else {
			finish();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getMenuResourceId(), menu);
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<Integer, Integer> menuIconMap = new HashMap<Integer, Integer>();
		menuIconMap.put(R.id.activity_element_editor_action_done, R.drawable.action_bar_tick);
		Util.prepareActionBarMenuItems(EditorBase.this, menu, menuIconMap);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.activity_element_editor_action_done) {
			onSaveClick(null);
		}
		
		// Every item, including unrecognised ones, is reported as handled.
		return true;
	}
	
	
	public void onInflate(ViewStub stub, View view) {
		onLayoutInflated(stub, view);
	}
	
	
	public void onSaveClick(View view) {
		// When validate fails, nothing is saved and the editor stays open.
		if (validate()) {
			saveToDataObject();
			finish();
			_controller.saveObject(_dataObject, _element.getPrimaryKey());
		}
	}
	
}
