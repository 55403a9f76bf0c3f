/*
 * List item that also shows the element's label icon in an extra image view, found after inflation
 * and refreshed each time a new element is set.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;

public class ImageLabelListViewItem extends ZCListViewItem {
	protected ImageView _labelImageView;
	
	public ImageLabelListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		_labelImageView = (ImageView)findViewById(R.id.element_image_label);
	}

	public void setElementAndDataObject(ZCElement element, Object obj)
	{
		super.setElementAndDataObject(element, obj);
		
		// A missing label icon clears the image, so a reused item never keeps the previous
		// element's picture.
		if(this.mElement.getLabelIcon()!=null && this.mElement.getLabelIcon() instanceof Bitmap) {
			Bitmap labelImage = this.mElement.getLabelIcon();
			_labelImageView.setImageBitmap(labelImage);
		} else {
			_labelImageView.setImageBitmap(null);
		}
	}
}
