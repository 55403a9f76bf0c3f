/*
 * Lets the user pick any number of options from a searchable list, and keeps the picks in
 * _dataObject as a map from key value to true. When the layout is inflated, three overridable
 * hooks run in order (initializeDataObject, initializeOptionList, getSelectedKeyValueList), and
 * their results seed an OptionListAdapter. A row click toggles a key in both the map and the
 * adapter, so the two stay in step. The action bar search view narrows the list by passing its
 * text to the adapter as a query string.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiselectEditor extends EditorBase implements OnItemClickListener, OnQueryTextListener {

	private final static String TAG = "MultiselectEditor";
	
	protected SearchView mSearchView;
	
	protected ListView mPicklist;
	
	/**
	 * Each entry is a HashMap with "label", "key_value" and "sort_order" keys.
	 * initializeOptionList builds the list, and the adapter holds the same list object.
	 */
	protected ArrayList		mOptionList = null;				// list of options available to pick
	
	protected OptionListAdapter	mPicklistAdapter = null;

	/**
	 * There is nothing to copy at save time, because onItemClick writes each toggle straight into
	 * _dataObject.
	 */
	@Override
	protected void saveToDataObject() {
		// Do nothing
	}
	
	protected int getLayoutResourceId() {
		return R.layout.editor_multiselect;
	}

	@Override
	protected int getMenuResourceId() {
		return R.menu.activity_searchable_element_editor_action;
	}
	
	
	/**
	 * Sets the search icon and wires the search view to this activity's query callbacks. It then
	 * restyles the view's text, hint and close button through reflection on SearchView internals.
	 * Any failure in that step is logged and the plain search view is kept; the menu is always
	 * shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		HashMap<Integer, Integer> hmIconsToSet = new HashMap<Integer, Integer>();
		hmIconsToSet.put(R.id.activity_searchable_element_editor_action_search, R.drawable.action_bar_search);
		Util.prepareActionBarMenuItems(this, menu, hmIconsToSet);
		
		MenuItem actionSearch = menu.findItem(R.id.activity_searchable_element_editor_action_search);
        // Collapsing the search action clears focus from the query field. Both callbacks return
        // true, so expanding and collapsing go ahead.
        actionSearch.setOnActionExpandListener(new OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	mSearchView.clearFocus();
                return true;
            }
        });
		
    	mSearchView = (SearchView) actionSearch.getActionView();
    	mSearchView.setOnQueryTextListener(this);

    	// Customize the SearchView using reflection
    	int topTextColorInt = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
    	try {
	    	// Get EditText to customize
	    	int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
	    	EditText searchEditText = (EditText) mSearchView.findViewById(searchSrcTextId);
	    	searchEditText.setTextColor(topTextColorInt);	

	    	// Get search AutoCompleteTextView class
	    	Class<?> classSearchAutoComplete = Class.forName("android.widget.SearchView$SearchAutoComplete"); 
	    	
		    // Set a search icon in the hint
	    	String textHint = "   ";
	    	// The hint is three spaces, and the span from index 1 to 2 swaps the middle space for
	    	// the icon, leaving one space on each side.
	    	SpannableStringBuilder ssb = new SpannableStringBuilder(textHint);
	
	    	Drawable searchIcon = getResources().getDrawable(R.drawable.action_bar_search).mutate();
	    	searchIcon.setColorFilter(topTextColorInt, PorterDuff.Mode.MULTIPLY);
	    	
	    	// Set the icon size relative to the EditText text size
	    	float textSize = (Float) classSearchAutoComplete.getMethod("getTextSize").invoke(searchEditText);
	    	// For example, a text size of 32 px gives a 40 px square icon. The int cast truncates,
	    	// so 33 px gives 41.25 and then 41.
	    	double iconSize = 1.25 * textSize;
	    	searchIcon.setBounds(0, 0, (int) iconSize, (int) iconSize);
	    	
	    	ImageSpan imageSpan = new ImageSpan(searchIcon);
	    	ssb.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	classSearchAutoComplete.getMethod("setHint", CharSequence.class).invoke(searchEditText, ssb);
	    	
	    	// Customize the close button
	    	Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
	    	closeButtonField.setAccessible(true);
	    	ImageView closeButtonView = (ImageView) closeButtonField.get(mSearchView);
	    	
	    	// Set the filter for the icon
	    	Drawable cancelIcon = getResources().getDrawable(R.drawable.action_bar_search_view_cancel).mutate();
	    	cancelIcon.setColorFilter(topTextColorInt, PorterDuff.Mode.SRC_IN);
	
	    	// Set the icon
	    	closeButtonView.setImageDrawable(cancelIcon);
    	}
    	catch (Exception e) {
    		ZLog.d(TAG, "Failed to customize search view: " + e.getMessage());
    	}
		
		return true;
	}

	/**
	 * Order matters here. The data object must be set up before the selected keys are read from
	 * it, and the option list must exist before the adapter is built around it.
	 */
	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {

		mPicklist = (ListView) findViewById(R.id.picklist);
		
		initializeDataObject();
		initializeOptionList();

		mPicklistAdapter = new OptionListAdapter(this, mOptionList);
		mPicklistAdapter.resetSelectedKeyValue();

		// Marks each key already stored in the data object as selected, so the list opens with
		// earlier picks checked.
		ArrayList<Object> selectedKeyValueList = getSelectedKeyValueList();
		for (Object selectedKeyValue : selectedKeyValueList) {
			mPicklistAdapter.addSelectedKeyValue(selectedKeyValue);
		}		
		
		mPicklist.setAdapter(mPicklistAdapter);
		mPicklist.setOnItemClickListener(this);
		
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		@SuppressWarnings("unchecked")
		HashMap<Object, Boolean> dataObject = (HashMap<Object, Boolean>) _dataObject;
		
		// The position refers to the adapter's filtered list, so the item is looked up there
		// rather than in mOptionList. The key is cast to String, so this editor expects string key
		// values.
		HashMap adapterItem = (HashMap) mPicklistAdapter.getItem(position);
		String selectedKeyValue = (String) adapterItem.get("key_value");
		// A key already in the map is unchecked and removed; otherwise it is checked and stored
		// with true.
		if (dataObject.containsKey(selectedKeyValue)) {
			mPicklistAdapter.removeSelectedKeyValue(selectedKeyValue);
			dataObject.remove(selectedKeyValue);
		}
		else {
			mPicklistAdapter.addSelectedKeyValue(selectedKeyValue);
			dataObject.put(selectedKeyValue, true);
		}
		
		// Update the view
		mPicklistAdapter.getView(position, view, mPicklist);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// virtual methods
	// *******************************************************************************************************************
	
	
	protected void initializeDataObject() {
		// A missing or non-map value starts an empty selection. An existing map is copied, so
		// toggles change only the copy this editor holds.
		if (_dataObject == null || !(_dataObject instanceof HashMap)) {
			_dataObject = new HashMap<Object, Boolean>();
		}
		else {
			_dataObject = new HashMap<Object, Boolean>((HashMap<Object, Boolean>) _dataObject);
		}
	}
	
	/**
	 * Reads labels, key values and sort orders as parallel arrays and joins them by index into
	 * entry maps. The loop runs over the length of the sort order array, and entries keep the
	 * array order rather than being sorted by it. A null option list leaves the list empty.
	 */
	protected void initializeOptionList() {
		
		// Retrieve an option list
		_element.initializeOptionList();
		ZCOptionList optionList = _element.getOptionList();
		mOptionList = new ArrayList<HashMap>();

		if (optionList != null) {
			//load the option list
			optionList.load();
			
			//-- get labels, key values and sort orders
			String[] valueList = optionList.getLabelArray();
			Object[] keyList = optionList.getKeyValueArray();
			Integer[] sortList = optionList.getSortOrderArray();
	
			
			// Create option list entries
			for (int i = 0; i < sortList.length; i++) {
				String label = valueList[i];
				Object keyValue = keyList[i];
				Integer sortOrder = sortList[i];
	
				HashMap<String, Object> currentOption = new HashMap<String, Object>();
				currentOption.put("label", label);
				currentOption.put("key_value", keyValue);
				currentOption.put("sort_order", sortOrder);
				mOptionList.add(currentOption);
			}		
		}
	}

	/**
	 * Returns the map's keys in HashMap iteration order, or an empty list when the data object is
	 * not a map.
	 */
	protected ArrayList<Object> getSelectedKeyValueList() {
		
		ArrayList<Object> selectedKeyValueList = new ArrayList<Object>();
		
		if (_dataObject instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<Object, Boolean> dataMap = (HashMap<Object, Boolean>) _dataObject;
			for (Object key : dataMap.keySet()) {
				selectedKeyValueList.add(key);
			}
		}
		return selectedKeyValueList;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The adapter rebuilds its filtered list first, and notifyDataSetChanged then redraws the
		// rows from it.
		mPicklistAdapter.setQueryString(newText);
		mPicklistAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only clears focus, because filtering already happened as the text changed.
		mSearchView.clearFocus();
		return true;
	}
	
}
