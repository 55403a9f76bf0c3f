/*
 * A base row view for one form element: it builds the element's label text and styles the label
 * and arrow child views. onFinishInflate finds and styles the label TextView and the arrow
 * ImageView. setElementAndDataObject later composes the label and writes it to that TextView if
 * one was found. Subclasses save values through mController, which setController supplies.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.util.ZCFont;
import com.dalledor.apps.iform.core.util.ZLog;

public abstract class ZCListViewItem extends RelativeLayout {

	protected Context mContext;
	protected ZCElement mElement;
	protected Object mDataObject;
	protected PageEditController mController;
	protected String mElementLabel;
	protected TextView mElementLabelTextView;
	private ImageView mRightArrowImageView;

	private boolean mIsReadOnly;

	public ZCListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		ZCFont.setContext(mContext);
	}
	
	/**
	 * Base-class part of the setup that subclasses extend; it builds the label text and shows it.
	 */
	public void setElementAndDataObject(ZCElement element, Object object) {
		mElement = element;
		mDataObject = object;
		
		mElementLabel = mElement.getLabel();
		if (mElement.hasDynamicLabel()) {
			Object dynamicLabel = null;
			try {
				dynamicLabel = ZCFormula.eval(mElement.getDynamicLabel());
			} catch (ZCFormulaException e) {
				e.printStackTrace();
			}
			// A formula error or an empty result leaves the static label in place.
			if (dynamicLabel != null && dynamicLabel.toString().length()>0) {
				mElementLabel = dynamicLabel.toString();
			}
		}

		// Suffixes stack in this order: a required, read-only element labelled "Name" with value
		// "Bob" shows "Name *:\nBob".
		if (mElement.isRequired())
			mElementLabel += " *";
		
		if (mElement.isReadOnly() && mDataObject != null)
			mElementLabel += ":\n" + mDataObject;

		if (mElementLabelTextView != null)
			mElementLabelTextView.setText(mElementLabel);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Skipped in the layout editor preview, so no company info or fonts are needed there.
		if (!this.isInEditMode()) {
			View v = this.findViewById(R.id.element_label);
			if (v != null && v instanceof TextView) { 
				mElementLabelTextView = (TextView)v;
				
				ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
				try {
					// If a colour cannot be parsed, the error is logged and the default colours
					// stay; font size and typeface are still applied.
					mElementLabelTextView.setTextColor(companyInfo.getTextColorInt());
					mElementLabelTextView.setShadowLayer(2, 2, 2, companyInfo.getTextHighlightColorInt());
				} catch (IllegalArgumentException e) {
					ZLog.e("EM2", "Error parsing color string" + e.toString());
				}
				//use default font settings
				mElementLabelTextView.setTextSize(ZCFont.defaultFontSize());
				mElementLabelTextView.setTypeface(ZCFont.defaultFontType());
			}
			
			v = this.findViewById(R.id.right_arrow);
			if (v != null) {
				mRightArrowImageView = (ImageView)v;
				
				// setReadOnly may have run before inflation, when the arrow was still null, so the
				// stored flag is applied here.
				mRightArrowImageView.setVisibility(mIsReadOnly? GONE : VISIBLE);
			}
		}
		
	}
	
	public void setController(PageEditController controller) {
		mController = controller;
	}

	/**
	 * The flag is kept even before the arrow exists, so onFinishInflate can apply it later.
	 */
	public void setReadOnly(boolean isReadOnly) {
		mIsReadOnly = isReadOnly;

		if (mRightArrowImageView != null)
		mRightArrowImageView.setVisibility(mIsReadOnly? GONE : VISIBLE); 
	}
	
	protected boolean isReadOnly() {
		return mIsReadOnly;
	}

}
