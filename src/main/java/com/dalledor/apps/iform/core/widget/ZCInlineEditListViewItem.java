package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Row edited in place, with no editor activity; it saves its value through the controller's
 * saveObject.
 */
public abstract class ZCInlineEditListViewItem extends ZCListViewItem {

	public ZCInlineEditListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
