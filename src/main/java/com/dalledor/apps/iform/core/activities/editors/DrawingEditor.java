/*
 * Runs a drawing editor on a SignatureView surface. On inflation it loads any earlier value, a
 * Bitmap or a ZCBitmap, as the surface background and wires the controls: the pen/eraser tool
 * group, a colour-and-size dialog, a text dialog, a background picker, clear and accept. The
 * colour and size chosen in the dialog reach the surface only when the dialog is confirmed;
 * _colorIndex and _size keep the last confirmed choice between openings. A picked background comes
 * back through onActivityResult. saveToDataObject stores the surface's bitmap as the value.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.widget.SignatureView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Editor for a drawing: pen and eraser strokes in a chosen colour and size, texts, over a blank or
 * a background image. The saved value is the bitmap of the surface.
 */
public class DrawingEditor extends EditorBase {
	/**
	 * Request code for the background picker; onActivityResult ignores results that carry any
	 * other code.
	 */
	static final int	REQUEST_BACKGROUND	= 1;
	// Tapping the colour swatch of the colour dialog steps through these.
	static final int[]	COLORS				= { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.GRAY, Color.WHITE };
	
	SignatureView		_drawingView;
	/**
	 * Index into COLORS; 0 is black. It and _size only seed the colour dialog until a confirm also
	 * applies them to the surface.
	 */
	int					_colorIndex			= 0;
	int					_size				= 4;
	
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_drawing;
	}
	
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View view) {
		// Every handler below uses _drawingView, so it must be set before any of them can fire.
		_drawingView = (SignatureView) findViewById(R.id.drawing_surface);
		// An earlier drawing is drawn on further.
		if (_dataObject instanceof Bitmap) {
			_drawingView.setBackgroundImage((Bitmap) _dataObject);
		} else if (_dataObject instanceof ZCBitmap) {
			_drawingView.setBackgroundImage(((ZCBitmap) _dataObject).getImageBitmap());
		}
		
		((RadioGroup) findViewById(R.id.draw_tool)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the eraser button turns the eraser on; any other checked id goes back to
				// the pen.
				_drawingView.setEraser(checkedId == R.id.eraser);
			}
		});
		findViewById(R.id.drawing_paint_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorPicker();
			}
		});
		findViewById(R.id.drawing_text_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTextDialog();
			}
		});
		findViewById(R.id.drawing_image_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_BACKGROUND);
			}
		});
		findViewById(R.id.drawing_clear_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_drawingView.clear();
			}
		});
		findViewById(R.id.drawing_accept_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSaveClick(v);
			}
		});
	}
	
	
	/**
	 * The dialog edits a copy, choice = {colour index, size}, so Cancel leaves _colorIndex and
	 * _size unchanged. The show runnable redraws the swatch, the size label and the summary from
	 * that copy after each change.
	 */
	void showColorPicker() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.editor_draw_colorpicker);
		final int[] choice = { _colorIndex, _size };
		final View selectedView = dialog.findViewById(R.id.selected_view);
		final TextView selectedSize = (TextView) dialog.findViewById(R.id.selected_size);
		final TextView result = (TextView) dialog.findViewById(R.id.colorSizeResult);
		final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sizeSeekBar);
		final Runnable show = new Runnable() {
			public void run() {
				selectedView.setBackgroundColor(COLORS[choice[0]]);
				selectedSize.setText(String.valueOf(choice[1]));
				// Masking drops the alpha byte: red is 0xFFFF0000, so with size 4 the summary
				// reads "#FF0000, 4 px".
				result.setText(String.format("#%06X, %d px", COLORS[choice[0]] & 0xFFFFFF, choice[1]));
			}
		};
		// Set before the listener is attached, so no change callback fires; show.run() then draws
		// the starting state.
		seekBar.setProgress(_size);
		show.run();
		selectedView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps around: a tap on white, index 6, returns to black at index 0.
				choice[0] = (choice[0] + 1) % COLORS.length;
				show.run();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// A progress of 0 is clamped to 1, so a confirmed stroke width is never zero.
				choice[1] = Math.max(progress, 1);
				show.run();
			}
			
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		dialog.findViewById(R.id.cancel_drawingColorPicker).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.confirm_drawingColorPicker).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this button copies the dialog's choice back to the fields and applies it to
				// the surface.
				_colorIndex = choice[0];
				_size = choice[1];
				_drawingView.setColor(COLORS[_colorIndex]);
				_drawingView.setStrokeWidth(_size);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	void showTextDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_drawtext);
		dialog.findViewById(R.id.cancel_drawingText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.confirm_drawingText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = ((EditText) dialog.findViewById(R.id.drawingText)).getText().toString();
				// The text is placed where the surface is touched next.
				if (text.length() > 0) {
					// Empty text is ignored and leaves any earlier pending text as it was.
					_drawingView.setPendingText(text);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled picker or a result with no URI leave the surface
		// untouched.
		if (requestCode != REQUEST_BACKGROUND || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			// decodeStream returns null for data it cannot decode; the background then stays as it
			// was.
			Bitmap background = BitmapFactory.decodeStream(in);
			in.close();
			if (background != null) {
				_drawingView.setBackgroundImage(background);
			}
		} catch (IOException e) {
			// A failed read only logs the error; the surface keeps its current background.
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void saveToDataObject() {
		// The value becomes a plain Bitmap even when the editor opened with a ZCBitmap;
		// onLayoutInflated accepts both forms on the next open.
		_dataObject = _drawingView.getBitmap();
	}
	
}
