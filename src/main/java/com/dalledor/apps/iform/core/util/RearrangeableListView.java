package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List whose rows can be dragged to a new place. The listener moves the items; a drag that reaches
 * another row asks it to move the grabbed item there.
 */
public class RearrangeableListView extends ListView
{
	public interface RearrangeListener
	{
		public void onGrab(int index);
		
		/**
		 * Returns true when the item was moved, which makes "to" the grabbed index.
		 */
		public boolean onRearrangeRequested(int from, int to);
		
		public void onDrop();
	}
	
	
	private boolean mRearrangeEnabled = false;
	private RearrangeListener mListener = null;
	// The grabbed row while a drag is on, otherwise INVALID_POSITION
	private int mGrabbed = INVALID_POSITION;
	
	public RearrangeableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setRearrangeEnabled(boolean enabled)
	{
		mRearrangeEnabled = enabled;
	}
	
	public void setRearrangeListener(RearrangeListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!mRearrangeEnabled || mListener == null)
		{
			return super.onTouchEvent(event);
		}
		
		int position = pointToPosition((int)event.getX(), (int)event.getY());
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mGrabbed = position;
				if (mGrabbed != INVALID_POSITION)
				{
					mListener.onGrab(mGrabbed);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mGrabbed != INVALID_POSITION && position != INVALID_POSITION && position != mGrabbed
						&& mListener.onRearrangeRequested(mGrabbed, position))
				{
					mGrabbed = position;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mGrabbed != INVALID_POSITION)
				{
					mGrabbed = INVALID_POSITION;
					mListener.onDrop();
				}
				break;
		}
		return true;
	}
}
