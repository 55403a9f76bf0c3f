/*
 * Shows a page's records in a ListView on behalf of a PagesController, which owns the records and
 * the display element list. The adapter registers itself as the controller's data-changed
 * listener, so each change the controller reports redraws the list. Every position index is
 * shifted by one to make room for the header row. getView rebuilds the columns of each row on
 * every call: one text per display element, with thin separator views between them.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;

/**
 * Record list of a page. Position 0 is a header row with the labels of the display fields; each
 * later position p shows record p-1 of the controller: its status icon and its display fields.
 */
public class PagesListAdapter extends BaseAdapter implements PagesController.DataChangedListener {

	protected final Context mContext;
	protected final PagesController mController;
	private final LayoutInflater mInflater;

	public PagesListAdapter(Context context, PagesController controller) {
		mContext = context;
		mController = controller;
		mInflater = LayoutInflater.from(context);
		// From here on the controller's onDataChanged calls reach this adapter and only redraw the
		// list; refresh also makes the controller reload before redrawing.
		mController.setOnDataChangedListener(this);
	}

	public void onDataChanged() {
		notifyDataSetChanged();
	}

	public void refresh() {
		mController.refresh();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The extra row is the header, so a page with no records still has a count of one.
		return mController.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : mController.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? 0 : mController.getItemId(position - 1);
	}

	/**
	 * Position must be at least 1; position 0 would ask the controller for index -1.
	 */
	protected ZCDataRecord getDataRecordForPosition(int position) {
		return mController.getItem(position - 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row, which keeps the header
		// from being clicked or selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_item_pages, parent, false);
		View background = view.findViewById(R.id.record_list_item_layout_background);
		ImageView statusImageView = (ImageView) view.findViewById(R.id.record_list_item_record_status);
		LinearLayout base = (LinearLayout) view.findViewById(R.id.record_list_item_layout_base);
		// A recycled row still holds the columns of its last use, so they are removed before
		// rebuilding; without this the columns would pile up on each scroll.
		base.removeAllViews();

		String[] texts;
		if (position == 0) {
			background.setBackgroundColor(mContext.getResources().getColor(R.color.record_list_header_background));
			statusImageView.setImageDrawable(null);
			texts = mController.getDisplayElementLabelList();
		} else {
			// Record rows alternate colours starting at position 1: records 0, 1 and 2 sit at
			// positions 1, 2 and 3 and get the first, second and first background.
			background.setBackgroundColor(mContext.getResources().getColor(
					position % 2 == 1 ? R.color.record_list_background : R.color.record_list_background_2));

			ZCDataRecord record = getDataRecordForPosition(position);
			statusImageView.setImageResource(getStatusIcon(record));

			ZCElement[] elements = mController.getDisplayElementList();
			texts = new String[elements.length];
			for (int i = 0; i < elements.length; i++) {
				// An element with no field in the record is still shown, as getDisplayData(null);
				// the field is loaded before its value is read.
				ZCDataField dataField = record.getDataField(elements[i].getPrimaryKey());
				Object value = null;
				if (dataField != null) {
					dataField.load();
					value = dataField.getValue();
				}
				texts[i] = elements[i].getDisplayData(value);
			}
		}

		// Each text after the first gets a separator before it, so n columns have n - 1
		// separators; the zero width and weight 1 give every column an equal share of the row.
		for (int i = 0; i < texts.length; i++) {
			if (i > 0) {
				View separator = new View(mContext);
				separator.setBackgroundColor(mContext.getResources().getColor(R.color.record_list_separator));
				base.addView(separator, new LinearLayout.LayoutParams(
						mContext.getResources().getDimensionPixelSize(R.dimen.record_list_separator_width),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			TextView textView = new TextView(mContext);
			textView.setText(texts[i]);
			textView.setPadding(8, 0, 8, 0);
			base.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		return view;
	}

	/**
	 * Downloaded beats draft, and draft beats the upload status: 100 done, 200 partial, else
	 * waiting for upload.
	 */
	private static int getStatusIcon(ZCDataRecord record) {
		// Later checks overwrite earlier ones: a record with upload status 100 that is also a
		// draft and downloaded ends with the download icon.
		int iconRes = R.drawable.record_wait;
		if (record.getUploadStatus() == 100) {
			iconRes = R.drawable.record_done;
		} else if (record.getUploadStatus() == 200) {
			iconRes = R.drawable.record_partial;
		}
		if (record.isDraft()) {
			iconRes = R.drawable.record_draft;
		}
		if (record.isDownloadedFromServer()) {
			iconRes = R.drawable.record_download;
		}
		return iconRes;
	}
}
