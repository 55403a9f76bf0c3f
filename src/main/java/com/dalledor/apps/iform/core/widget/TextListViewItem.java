/*
 * Displays an element's value as read-only text in the app's default font.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZCFont;

/**
 * Plain row: the element label and its value as display text.
 */
public class TextListViewItem extends ZCListViewItem {
	protected TextView _details;

	public TextListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_details = (TextView)findViewById(R.id.element_details);
		// The font is set once at inflation, not on each bind.
		_details.setTextSize(ZCFont.defaultFontSize());
		_details.setTypeface(ZCFont.defaultFontType());
	}

	public void setElementAndDataObject(ZCElement element, Object obj)
	{
		super.setElementAndDataObject(element, obj);

		// Uses mElement and mDataObject, which the call above sets, so that call must come first.
		_details.setText(mElement.getDisplayData(mDataObject));
	}
}
