/*
 * Backs a pick list by holding three things: the full option list, a filtered copy matched against
 * a lower-cased query, and the selected key values. Each row's label and check state are bound
 * from these. Positions used by getCount, getItem and getItemId all refer to the filtered copy.
 * Callers change the query with setQueryString and change the selection with the add, remove and
 * reset methods; none of these redraw rows, so the caller must call notifyDataSetChanged or rebind
 * views.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionListAdapter extends BaseAdapter {
	private LayoutInflater		mInflater				= null;
	
	// Data source
	private ArrayList			mOptionList				= null;				// list of options available to pick
	/**
	 * Starts as a copy of the full list and is replaced by a new list on each query change, so it
	 * is never the same list object as mOptionList.
	 */
	private	ArrayList			mCurrentOptionList		= null;				// list of filtered options based on query string
	private String				mQueryString			= "";				// current query string
	
	private boolean				mIsSingleSelect			= false;			// single (radio) or multi (checkbox) select
	/**
	 * Matched with contains, which uses equals, so a key's type must match the type in the option
	 * maps; a Long key never equals a String one.
	 */
	private ArrayList			mSelectedKeyValue		= null;				// keys of selected option
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OptionListAdapter(Context context, ArrayList optionList) {
		super();
		mInflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so counting and filtering below need no null checks.
		mOptionList = optionList != null ? optionList : new ArrayList();
		mCurrentOptionList = new ArrayList(mOptionList);
		mSelectedKeyValue = new ArrayList();
	}

	public int getCount() {
		return mCurrentOptionList.size();
	}

	public Object getItem(int position) {
		return mCurrentOptionList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Which of the check box and radio button is visible is decided only when a row is inflated.
	 * The select mode should therefore be set before rows are built, and recycled rows keep the
	 * mode they were created with.
	 */
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionListViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_editor_picklist_option, null);
			holder = new OptionListViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.picklist_option_icon_image_view);
			holder.mLabel = (TextView) convertView.findViewById(R.id.picklist_option_icon_label_view);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.picklist_option_icon_check_box);
			holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.picklist_option_icon_radio_button);

			
			if (mIsSingleSelect) {
				holder.mCheckBox.setVisibility(View.GONE);
				holder.mRadioButton.setVisibility(View.VISIBLE);
			}
			else {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mRadioButton.setVisibility(View.GONE);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (OptionListViewHolder) convertView.getTag();
		}

		// Set the label and value fields
		HashMap<String, Object> currentOption = (HashMap<String, Object>) mCurrentOptionList.get(position);
		
		String optionLabel = (String) currentOption.get("label");
		holder.mLabel.setText(optionLabel);

		Object key = currentOption.get("key_value");
		// Both controls get the same checked state; only the visible one shows it.
		holder.mCheckBox.setChecked(mSelectedKeyValue.contains(key));
		holder.mRadioButton.setChecked(mSelectedKeyValue.contains(key));
		
		return convertView;
	}
	
	@SuppressWarnings("unchecked")
	public void setQueryString(String queryString) {
		
		// Matching ignores case: for example, the query "Ne" becomes "ne" and keeps "Nevada" and
		// "Tennessee". An unchanged query skips the rebuild, and an empty or null query restores
		// the full list.
		String lowerCaseQueryString = (queryString == null) ? "" : queryString.toLowerCase();
		if (!mQueryString.equals(lowerCaseQueryString)) {
			mQueryString = lowerCaseQueryString;
			
			if (mQueryString.isEmpty()) {
				mCurrentOptionList = new ArrayList(mOptionList);
			}
			else {
				mCurrentOptionList = new ArrayList();
				int size = mOptionList.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, Object> currentOption = (HashMap<String, Object>) mOptionList.get(i);
					String optionLabel = (String) currentOption.get("label");
					if (optionLabel.toLowerCase().contains(mQueryString)) {
						mCurrentOptionList.add(currentOption);
					}		
				}				
			}
		}
	}
	
	// Set single select
	public void setIsSingleSelect(boolean isSingleSelect) {
		mIsSingleSelect = isSingleSelect;
	}

	// Set selected key value
	public void resetSelectedKeyValue() {
		mSelectedKeyValue.clear();
	}
	public void addSelectedKeyValue(Object keyValue) {
		// In single-select mode the list is cleared first, so it holds at most one key. In
		// multi-select mode the key is appended without checking for duplicates.
		if (mIsSingleSelect && mSelectedKeyValue.size() > 0) mSelectedKeyValue.clear();
		mSelectedKeyValue.add(keyValue);
	}
	public void removeSelectedKeyValue(Object keyValue) {
		// Removes only the first equal occurrence.
		mSelectedKeyValue.remove(keyValue);
	}

	public static class OptionListViewHolder {

		public ImageView	mIcon;							// image to optionally display to the left of the text
		public TextView		mLabel;							// option label
		public CheckBox		mCheckBox;						// option check box
		public RadioButton	mRadioButton;					// option radio button

		protected OptionListViewHolder() {
		}
	}
}
