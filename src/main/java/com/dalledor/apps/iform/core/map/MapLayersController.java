/*
 * Keeps one ZCDataRecordsLayer per page on a map view and rebuilds layers when their data or the
 * shared location favor list changes. addLayer records two maps, page key to layer index and layer
 * index to pages controller, and each layer reports its extent into mMapExtents once its records
 * load. setLayerDirty queues layers, and refresh removes, refreshes and re-adds each queued one at
 * its old index. Replacing the favor list marks all layers dirty and refreshes at once.
 */
package com.dalledor.apps.iform.core.map;

import android.content.Context;
import android.util.SparseArray;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.PagesController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MapLayersController
{
	private long mId = -1;
	private Context mContext = null;
	private MapView mMapView = null;
	private HashMap mPageLayerIndexes = new HashMap();
	private SparseArray mPagesControllers = new SparseArray();
	/**
	 * Filled asynchronously by each layer's load listener, so getMapExtent only covers layers
	 * whose records have loaded.
	 */
	SparseArray mMapExtents = new SparseArray();
	private ArrayList mDirtyLayers = new ArrayList();
	private ZCDataRecordsLayer.LocationFavorList mLocationFavorList = new ZCDataRecordsLayer.LocationFavorList();
	
	/**
	 * Static and keyed by controller id, so saved extents outlive this instance and are shared
	 * across controllers.
	 */
	private static HashMap sSavedExtents = new HashMap();
	
	public MapLayersController(Context context, MapView mapView, long id)
	{
		mId = id;
		mContext = context;
		mMapView = mapView;
	}
	
	public void addLayer(PagesController pages)
	{
		addLayer(pages,-1,false);
	}
		
	public void addLayer(PagesController pages, int layerIndex, boolean recreateLayer)
	{
		// A recreated layer reuses the current favor list; recomputing it here would mark layers
		// dirty again from inside refresh.
		if(!recreateLayer)
		{
			setLocationFavorList(pages);
		}
		
		ZCDataRecordsLayer recordsLayer = new ZCDataRecordsLayer(mContext, mMapView, mLocationFavorList, pages.getItems());
		recordsLayer.setRecordsLoadListener(new ZCDataRecordsLayer.RecordsLoadListener()
		{
			@Override
			public void onRecordsLoad(ZCDataRecordsLayer layer)
			{
				mMapExtents.put(layer.getLayerIndex(), layer.getLayerExtent());
			}
		});
		
		recordsLayer.setLayerIndex(layerIndex);
		recordsLayer.initiate();
		// An index of -1 lets the layer choose its own, which is read back only after initiate().
		if(layerIndex < 0)
		{
			layerIndex = recordsLayer.getLayerIndex();
		}
		mPageLayerIndexes.put(pages.getPage().getPrimaryKey(), layerIndex);
		mPagesControllers.put(layerIndex, pages);
	}
	
	public void setLayerDirty(long pageId)
	{
		Integer layerIndex = (Integer)mPageLayerIndexes.get(pageId);
		if(layerIndex != null) mDirtyLayers.add(layerIndex);
	}
	
	public void refresh()
	{
		for(Integer layerIndex : (ArrayList<Integer>)mDirtyLayers)
		{
			ZLog.d("MapLayersController","Removing layer index: "+layerIndex);
			mMapView.removeLayer(layerIndex.intValue());
			
			PagesController pages = (PagesController)mPagesControllers.get(layerIndex);
			pages.refresh();
			// Bookkeeping is dropped before addLayer so the re-added layer registers under the
			// same index.
			mPageLayerIndexes.remove(pages.getPage().getPrimaryKey());
			mPagesControllers.remove(layerIndex);
			mMapExtents.remove(layerIndex);
			
			addLayer(pages,layerIndex,true);
		}
		
		mDirtyLayers.clear();
	}
	
	public Envelope getMapExtent()
	{
		Envelope e = new Envelope();

		int count = mMapExtents.size();
		for(int i=0;i<count;i++)
		{
			// With no loaded extents the result is a new empty envelope.
			e.merge((Envelope)mMapExtents.get(mMapExtents.keyAt(i)));
		}
		
		return e;
	}
	
	public void saveMapExtent()
	{
		sSavedExtents.put(mId, mMapView.getExtent());
	}
	
	public ZCDataRecordsLayer.LocationFavorList getLocationFavorList()
	{
		return mLocationFavorList;
	}
	
	public void setLocationFavorList(PagesController controller)
	{
		ZCDataRecordsLayer.LocationFavorList newList = new ZCDataRecordsLayer.LocationFavorList();
		
		// Add the ESRI location provider if it is already in use or allowed by the page
		if(mLocationFavorList.contains(new ZCDataRecordsLayer.LocationFavor(ZCDataRecordsLayer.LocationFavor.LocationFavorType.FAVOR_TYPE_ESRI)) ||
				controller.getPage().isLocationChangeAllowed())
		{
			newList.add(new ZCDataRecordsLayer.LocationFavor(ZCDataRecordsLayer.LocationFavor.LocationFavorType.FAVOR_TYPE_ESRI));
		}
		
		// If it is the first layer then add the location elements from this page
		if(mPagesControllers.size() == 0)
		{
			ZCElement[] elements = ZCElement.getElementForPageByDataType(controller.getPage().getPrimaryKey(), 37);
			
			for(int i=0;i<elements.length;i++)
			{
				newList.add(new ZCDataRecordsLayer.LocationFavor(elements[i]));
			}
		}
		
		// These two favors always end the list, after any ESRI and page element favors.
		newList.add(new ZCDataRecordsLayer.LocationFavor(ZCDataRecordsLayer.LocationFavor.LocationFavorType.FAVOR_TYPE_MODIFIED_LOCATION));
		newList.add(new ZCDataRecordsLayer.LocationFavor(ZCDataRecordsLayer.LocationFavor.LocationFavorType.FAVOR_TYPE_CREATED_LOCATION));
		newList.setFirstFavorOnly(true);
		
		// Set the location favor list and cause a refresh of the layers
		setLocationFavorList(newList);
	}
	
	public void setLocationFavorList(ZCDataRecordsLayer.LocationFavorList list)
	{
		boolean changed = false;
		
		ZLog.d("MapLayersController", list+" "+mLocationFavorList);

		// Lists differ if sizes differ, any pair at the same position is unequal, or the
		// first-favor-only flag differs; the same favors in another order count as a change.
		if(mLocationFavorList.size() != list.size())
		{
			changed = true;
		}
		else
		{
			for(int i=0;i<mLocationFavorList.size();i++)
			{
				if(!mLocationFavorList.get(i).equals(list.get(i)))
				{
					changed = true;
					break;
				}
			}
		}
		
		if(mLocationFavorList.isFirstFavorOnly() != list.isFirstFavorOnly())
		{
			changed = true;
		}
		
		if(changed)
		{
			mLocationFavorList = list;
			ZLog.d("MapLayersController", "Favor list changed");
			
			// Must refresh all layers so just mark all as dirty and refresh
			Iterator it = mPageLayerIndexes.values().iterator();
			while(it.hasNext())
			{
				mDirtyLayers.add(it.next());	
			}
			
			refresh();
		}
	}
}
