/*
 * Finds the data records drawn near a screen point by hit-testing graphics layers on a background
 * thread, then passes the results as callouts to a completion listener on the UI thread.
 */
package com.dalledor.apps.iform.core.map;

import android.os.AsyncTask;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;

public class MapQueryTask extends AsyncTask<Layer, Void, MapQueryTask.ZCDataRecordCallout[]>
{
	private float _touchX = 0;
	private float _touchY = 0;
	private int _tolerance = 0;
	private MapQueryTaskCompleteListener _listener;
	
	public static class ZCDataRecordCallout
	{
		public ZCDataRecord record = null;
		public Point point = null;
		
		public ZCDataRecordCallout(ZCDataRecord r, Point p)
		{
			record = r;
			point = p;
		}
	}
	
	public interface MapQueryTaskCompleteListener
	{
		public void onMapQueryTaskComplete(MapQueryTask task, ZCDataRecordCallout[] callouts);
	}

	public MapQueryTask(float touchX, float touchY, int tolerance)
	{
		_touchX = touchX;
		_touchY = touchY;
		_tolerance = tolerance;
	}
	
	public void setOnMapQueryTaskCompleteListener(MapQueryTaskCompleteListener l)
	{
		_listener = l;
	}

	@Override
	protected ZCDataRecordCallout[] doInBackground(Layer... layer)
	{
		ArrayList<ZCDataRecordCallout> callouts = new ArrayList<ZCDataRecordCallout>();
		
		for(Layer l : layer)
		{
			if(l instanceof GraphicsLayer)
			{
				GraphicsLayer graphicsLayer = (GraphicsLayer)l;
				// Hit-tests in screen coordinates within the given tolerance; layers that are not
				// graphics layers are skipped.
				int[] ids = graphicsLayer.getGraphicIDs(_touchX, _touchY, _tolerance);
				
				if(ids != null && ids.length > 0)
				{
					for(int i=0;i<ids.length;i++)
					{
						Graphic graphic = graphicsLayer.getGraphic(ids[i]);
						
						// Graphics without a PAGE_ID attribute are skipped; for the rest,
						// RECORD_ID is cast to Long and unboxed.
						if(graphic.getAttributeValue("PAGE_ID")!=null)
						{
							long recordId = (Long)graphic.getAttributeValue("RECORD_ID");
							// The record holds only its id here and is loaded later by the dialog
							// or adapter when needed.
							callouts.add(new ZCDataRecordCallout(new ZCDataRecord(recordId), (Point)graphic.getGeometry()));
						}
					}
				}
			}
		}
		
		ZLog.d("MapQueryTask", "Found "+callouts.size()+" records");
		// Order follows the layers passed in, then hit order within each layer; no hits yields an
		// empty array, not null.
		return callouts.toArray(new ZCDataRecordCallout[callouts.size()]);
	}
	
	@Override
	protected void onPostExecute(ZCDataRecordCallout[] callouts)
	{
		if(_listener!=null)
		{
			_listener.onMapQueryTaskComplete(MapQueryTask.this, callouts);
		}
	}
}
