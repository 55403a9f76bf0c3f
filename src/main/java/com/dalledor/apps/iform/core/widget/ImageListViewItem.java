/*
 * List item that shows its data object as a picture: it takes the bitmap out of a ZCBitmap, uses a
 * raw Bitmap as is, and clears the image for any other value.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCElement;

public class ImageListViewItem extends ZCListViewItem {
	protected ImageView _imageView;
	
	public ImageListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		_imageView = (ImageView)findViewById(R.id.element_details);
	}

	public void setElementAndDataObject(ZCElement element, Object obj)
	{
		super.setElementAndDataObject(element, obj);
		
		// mDataObject is read after the superclass call. A null value fails both instanceof tests
		// and clears the image.
		if(this.mDataObject instanceof ZCBitmap) {
			ZCBitmap bitmap = (ZCBitmap)mDataObject;
			_imageView.setImageBitmap(bitmap.getImageBitmap());
		}
		else if(this.mDataObject instanceof Bitmap) {
			Bitmap bitmap = (Bitmap)mDataObject;
			_imageView.setImageBitmap(bitmap);
		} 
		else {
			_imageView.setImageBitmap(null);
		}
	}
}
