/*
 * Edits an image value. The current ZCBitmap or Bitmap is shown on inflation, and the pick button
 * offers two sources: CameraActivity for the camera and an ACTION_GET_CONTENT image picker for the
 * gallery. onActivityResult reads the raw picture bytes from either source, decodes them, and
 * wraps the bitmap together with Exif read from the same bytes. That ZCBitmap is stored in
 * _dataObject at once, so saveToDataObject has nothing left to do.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.CameraActivity;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.util.Util;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Editor for an image taken with the camera or picked from the gallery. The saved value is a
 * ZCBitmap holding the picture and its Exif tags.
 */
public class ImageEditor extends EditorBase {
	/**
	 * The two request codes tell onActivityResult which source to read the picture from.
	 */
	static final int	REQUEST_CAMERA	= 1;
	static final int	REQUEST_GALLERY	= 2;
	
	ImageView			_imageView;
	
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_image;
	}
	
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View view) {
		_imageView = (ImageView) findViewById(R.id.image);
		if (_dataObject instanceof ZCBitmap) {
			_imageView.setImageBitmap(((ZCBitmap) _dataObject).getImageBitmap());
		} else if (_dataObject instanceof Bitmap) {
			_imageView.setImageBitmap((Bitmap) _dataObject);
		}
		
		findViewById(R.id.pick_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseImageSource();
			}
		});
	}
	
	
	void chooseImageSource() {
		new AlertDialog.Builder(this)
				.setView(getLayoutInflater().inflate(R.layout.dialog_choose_image, null))
				.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(ImageEditor.this, CameraActivity.class), REQUEST_CAMERA);
					}
				})
				.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_GALLERY);
					}
				})
				.show();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves both the shown image and the value unchanged.
		if (resultCode != RESULT_OK || data == null) return;
		
		// The picture stays null for an unknown request code or a gallery result without a URI,
		// and the method then returns.
		byte[] picture = null;
		try {
			if (requestCode == REQUEST_CAMERA) {
				// CameraActivity hands the JPEG back in the extra "data".
				picture = data.getByteArrayExtra("data");
			} else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				picture = IOUtils.toByteArray(in);
				in.close();
			}
			if (picture == null) return;
			
			// Decoding from the byte array, not a stream, lets the same bytes feed ExifInterface
			// as well.
			Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
			// Bytes that do not decode to an image leave the value unchanged.
			if (bitmap == null) return;
			_dataObject = new ZCBitmap(bitmap, new ExifInterface(new ByteArrayInputStream(picture)));
			_imageView.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			Util.displayToast(this, getString(R.string.msg_camera_insufficient_memory));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void saveToDataObject() {
		// _dataObject already holds the last picture taken or picked, or the value the editor
		// opened with.
	}
	
}
