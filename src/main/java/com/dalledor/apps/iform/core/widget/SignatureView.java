/*
 * Lets the user draw and place text with touch, keeping the strokes in an offscreen bitmap
 * (_strokes, drawn through _canvas) that is separate from the background image. onSizeChanged
 * creates that bitmap, so touches are ignored until the view has a size. onDraw stretches the
 * background over the whole view and lays the strokes on top, and getBitmap flattens both onto
 * white. _empty records whether anything has been drawn since creation or the last clear.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing surface: touch strokes are drawn on an offscreen bitmap, over an optional background
 * image. Used for signatures and drawings.
 */
public class SignatureView extends View {

	private Bitmap _strokes;
	private Canvas _canvas;
	private Bitmap _background;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean _empty = true;
	private String _pendingText;
	private float _lastX, _lastY;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		_paint.setStrokeWidth(4);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the current bitmap when a dimension is zero, since Bitmap.createBitmap rejects a
		// zero width or height.
		if (w <= 0 || h <= 0) return;
		Bitmap old = _strokes;
		_strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		_canvas = new Canvas(_strokes);
		// Old strokes are copied at the top-left: a smaller view crops them, and a larger one adds
		// transparent space on the right and bottom.
		if (old != null) _canvas.drawBitmap(old, 0, 0, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The background is scaled to the view's size without keeping its aspect ratio.
		if (_background != null) canvas.drawBitmap(_background, null, new Rect(0, 0, getWidth(), getHeight()), null);
		if (_strokes != null) canvas.drawBitmap(_strokes, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first layout there is no bitmap to draw on, so the gesture is declined.
		if (_canvas == null) return false;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (_pendingText != null) {
				// A text from the text dialog is placed where the next touch lands.
				Paint textPaint = new Paint(_paint);
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setTextSize(_paint.getStrokeWidth() * 6);
				_canvas.drawText(_pendingText, x, y, textPaint);
				_pendingText = null;
				_empty = false;
				invalidate();
				// Returning false on ACTION_DOWN means the rest of this gesture is not delivered,
				// so the tap that places the text does not also draw a line.
				return false;
			}
			// The dot marks a tap that never moves; the point saved below is where the first line
			// segment starts.
			_canvas.drawPoint(x, y, _paint);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Each move or lift draws a straight segment from the previous point, so a stroke is a
			// chain of short lines.
			_canvas.drawLine(_lastX, _lastY, x, y, _paint);
			break;
		default:
			// Other actions, such as a cancel, leave the last point unchanged and draw nothing.
			return false;
		}
		_lastX = x;
		_lastY = y;
		// Erasing also sets this, so after using the eraser getBitmap returns an image even if
		// nothing is left.
		_empty = false;
		invalidate();
		return true;
	}

	public void clear() {
		// The background is dropped too, so after clear getBitmap returns null until something is
		// drawn.
		if (_strokes != null) _strokes.eraseColor(Color.TRANSPARENT);
		_background = null;
		_empty = true;
		invalidate();
	}

	/**
	 * The background image (if any) with the strokes on it, or null when nothing was drawn.
	 */
	public Bitmap getBitmap() {
		// Returns null when the view was never laid out, or when nothing was drawn and there is no
		// background.
		if (_strokes == null || (_empty && _background == null)) return null;
		Bitmap bitmap = Bitmap.createBitmap(_strokes.getWidth(), _strokes.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill turns transparent areas of the strokes bitmap white in the result.
		canvas.drawColor(Color.WHITE);
		if (_background != null) canvas.drawBitmap(_background, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		canvas.drawBitmap(_strokes, 0, 0, null);
		return bitmap;
	}

	public void setColor(int color) {
		_paint.setColor(color);
	}

	public void setStrokeWidth(float width) {
		_paint.setStrokeWidth(width);
	}

	/**
	 * The eraser clears strokes and leaves the background image.
	 */
	public void setEraser(boolean eraser) {
		// Because CLEAR writes transparent pixels, the paint colour has no effect while erasing;
		// the stroke width sets the size of the eraser.
		_paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
	}

	/**
	 * The text is drawn at the next touch down, at six times the stroke width: width 4 gives a
	 * 24-pixel text size.
	 */
	public void setPendingText(String text) {
		_pendingText = text;
	}

	public void setBackgroundImage(Bitmap background) {
		_background = background;
		invalidate();
	}
}
