package com.dalledor.apps.iform.core.map;

import android.content.Context;
import android.location.Location;
import android.util.SparseArray;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.GraphicsLayer.RenderingMode;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCEsri;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavor.LocationFavorType;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZCDataRecordsLayer extends GraphicsLayer {
	
	/**
	 * These caches are static and shared by every layer. Icons are keyed by drawable resource id,
	 * and ESRI elements by page id.
	 */
	private static SparseArray sRecordStatusIcons = new SparseArray();
	private static HashMap sPageEsriElement = new HashMap();

	private Context mContext = null;
	
	private MapView mMapView = null;
	private int mLayerIndex = -1;
	boolean mIsLayerInitiated = false;
	
	private Envelope mExtent = null;

	private LocationFavorList mLocationFavor = null;
	
	private ArrayList mPendingRecords = new ArrayList();
	
	private RecordsLoadListener mRecordsLoadListener = null;
	
	public ZCDataRecordsLayer(Context context, MapView mapView, LocationFavorList locationFavor) {
		super(SpatialReference.create(4326), null, RenderingMode.DYNAMIC);
		
		mMapView = mapView;
		mContext = context;
		
		mLocationFavor = locationFavor;
		
		mExtent = new Envelope();
	}
	
	/**
	 * Creates new records layer with initial record list
	 * 
	 * @param context        App context
	 * @param mapView        The map view to reference
	 * @param locationFavor  Location favor list
	 * @param records        Data records array
	 */
	public ZCDataRecordsLayer(	Context context, MapView mapView, 
								LocationFavorList locationFavor, ZCDataRecord[] records) {
		this(context, mapView, locationFavor);
		
		// The layer is never initiated at this point, so these records always go to the pending
		// list.
		addDataRecords(records);
	}
	
	/**
	 * Initiates layer, to be prepared to receive records
	 * Layer status listener is set and notified
	 */
	public void initiate() {
		
		// Initialize listener
		OnStatusChangedListener statusListener = new OnStatusChangedListener() {

			@Override
			public void onStatusChanged(Object source, STATUS status) {
				if(status == STATUS.INITIALIZED) {
					ZLog.d("ZCDataRecordsLayer", "Layer initialized");
					
					// The listener removes itself on the first INITIALIZED status, so
					// onLayerInitiated and the flush of pending records run only once per
					// listener.
					ZCDataRecordsLayer.this.setOnStatusChangedListener(null);
					
					ZCDataRecordsLayer.this.mIsLayerInitiated = true;
					
					ZCDataRecordsLayer.this.onLayerInitiated();
				}
			}
			
		};
		
		// The listener is set before the layer is added to the map, so no status change raised by
		// the add is missed.
		setOnStatusChangedListener(statusListener);
		
		// The first call appends the layer and keeps the index it got. Later calls, or an index
		// preset through setLayerIndex, put the layer back at that index.
		if(mLayerIndex < 0) {
			mLayerIndex = mMapView.addLayer(this);
		} else {
			mMapView.addLayer(this, mLayerIndex);
		}
	}
	
	/**
	 * Called when layer is eventually initiated
	 */
	protected void onLayerInitiated() {

		// Batch add pending records here
		for(ZCDataRecord r : (ArrayList<ZCDataRecord>)mPendingRecords) {
			addDataRecord(r);
		}
		// The queue is cleared after the flush, so a later flush cannot add the same records
		// twice.
		mPendingRecords.clear();
		
		// Notify that records are loaded
		if(mRecordsLoadListener != null) {
			// The listener is called only from here, so it fires once the queued records have been
			// added, after initialization.
			mRecordsLoadListener.onRecordsLoad(ZCDataRecordsLayer.this);
		}
		
	}
	
	/**
	 * Gets Point for the record from the source favorite listed in Location Favors
	 * 
	 * @param dataRecord  Data record object to read
	 * @return            Point object or null if not found
	 */
	private Point getRecordPoint(ZCDataRecord dataRecord) {

		// Stays null when the favor list is empty or no favor yields a location.
		Point pt = null;
		
		Location recordLocation = null;
		
		// Get location from favor list
		for(int i=0; i<mLocationFavor.size(); i++) {
			LocationFavor favor = mLocationFavor.get(i);
			
			LocationFavorType type = favor.getType();
			
			if(type == LocationFavorType.FAVOR_TYPE_CREATED_LOCATION) {
				
				recordLocation = dataRecord.getCreatedLocation().getLocation();
				
			} else if(type == LocationFavorType.FAVOR_TYPE_MODIFIED_LOCATION) {
				
				recordLocation = dataRecord.getModifiedLocation().getLocation();
				
			} else if(type == LocationFavorType.FAVOR_TYPE_ESRI) {
				
				long pageId = dataRecord.getPageId();
				
				ZCElement esriElement = (ZCElement) sPageEsriElement.get(pageId);
				
				// Only a page that has an ESRI element is cached. A page without one is queried
				// again for every record.
				if(esriElement == null) {
					// 44: ESRI element data type
					ZCElement[] esriElements = ZCElement.getElementForPageByDataType(pageId, 44);
					
					if(esriElements.length > 0) {
						esriElement = esriElements[0];
						sPageEsriElement.put(pageId, esriElement);
					}
				}
				
				if(esriElement != null) {
					long esriElementId = esriElement.getPrimaryKey();
					
					ZCDataField esriDataField = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), esriElementId);

					if(esriDataField != null) {
						esriDataField.load();		// Get value
						
						Object fieldValue = esriDataField.getValue();
						
						if (fieldValue != null && fieldValue instanceof ZCEsri) {
							
							recordLocation = ((ZCEsri)fieldValue).getLocation();

						}
					}
				}

			} else if(type == LocationFavorType.FAVOR_TYPE_OTHER) {
				
				ZCElement favorElement = favor.getElement();
				
				favorElement.load();
				ZLog.d("ZCDataRecordsLayer", "FAVOR_TYPE_OTHER elementId: " + favorElement.getPrimaryKey());
				
				// 37: element data type whose value holds a location string
				if(favorElement.getDataType() == 37) {
					
					ZCDataField customLocationDf = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), favorElement.getPrimaryKey());
					
					if(customLocationDf != null) {
						customLocationDf.load();
						
						String customLocationString = (String) customLocationDf.getValue();
						
						// Whitespace is removed before matching, so "Latitude: 40.1, Longitude =
						// -73.5" reads as 40.1 and -73.5. find() takes the first match anywhere in
						// the string. A field with no value matches nothing.
						Pattern latLonPattern = Pattern.compile("Latitude[:=](-?[0-9.]+),Longitude[:=](-?[0-9.]+)");
						
						Matcher m = latLonPattern.matcher(customLocationString == null ? "" : customLocationString.replaceAll("\\s", ""));
						
						if(m.find()) {
							recordLocation = new Location("");
							recordLocation.setLatitude(Double.parseDouble(m.group(1)));
							recordLocation.setLongitude(Double.parseDouble(m.group(2)));
						}
						
					}
				}
				
			}
			
			// End if we have record point
			if(recordLocation != null) {
				// Point takes x before y, so longitude goes first. The layer is in WGS84 (4326) too.
				pt = new Point(recordLocation.getLongitude(), recordLocation.getLatitude());
				break;
				
			} else {
				
				// With first-favor-only set (the default), a favor that yields no location ends
				// the search and the record gets no point. Otherwise the next favor is tried.
				if(mLocationFavor.isFirstFavorOnly()) {
					break;
				}
				
			}		// If has first location favor setting
			
		}		// Loop location favors
		
		return pt;
	}
	
	/**
	 * Gets marker (symbol) for the record based on its current state
	 * 
	 * @param record  Data record object to read
	 */
	private PictureMarkerSymbol getRecordMarker(ZCDataRecord record) {
		
		int iconRes = R.drawable.map_record_wait;
		
		int uploadStatus = record.getUploadStatus(); 
		
		// The icon has a set precedence: downloaded beats draft, and draft beats upload status.
		// Status 100 shows done, 200 shows partial, and any other value shows wait.
		if(uploadStatus == 100) {
			iconRes = R.drawable.map_record_done;
		} else if (uploadStatus == 200) {
			iconRes = R.drawable.map_record_partial;
		}
		
		if(record.isDraft()) {
			iconRes = R.drawable.map_record_draft;
		}
		
		if(record.isDownloadedFromServer()) {
			iconRes = R.drawable.map_record_download;
		}
		
		PictureMarkerSymbol pictureSymbol = (PictureMarkerSymbol) sRecordStatusIcons.get(iconRes);
		
		if(pictureSymbol == null) {
			pictureSymbol = new PictureMarkerSymbol(mContext, mContext.getResources().getDrawable(iconRes));
			sRecordStatusIcons.put(iconRes, pictureSymbol);
		}
		
		return pictureSymbol;
	}
	
	/**
	 * Gets HashMap of attributes to the Graphic object
	 * 
	 * @param record  Data record object to read
	 */
	private HashMap getRecordAttributes(ZCDataRecord record) {
		
		// PAGE_ID and RECORD_ID on each graphic tie a marker back to its record.
		HashMap attributes = new HashMap();
		
		attributes.put("PAGE_ID", record.getPageId());
		attributes.put("RECORD_ID", record.getPrimaryKey());
		
		return attributes;
	}

	/**
	 * Adds one or multiple new records
	 * 
	 * @param dataRecords  Array of data records to add
	 */
	public void addDataRecords(ZCDataRecord[] dataRecords) {
		
		for(int i=0; i<dataRecords.length; i++) {
			
			// Until the layer reports INITIALIZED, records are only queued. They are drawn in
			// onLayerInitiated.
			if(mIsLayerInitiated) {
				addDataRecord(dataRecords[i]);
			} else {
				mPendingRecords.add(dataRecords[i]);		// To be added later
			}
		}
	}
	
	private void addDataRecord(ZCDataRecord record) {
		
		ZLog.d("ZCDataRecordsLayer", "Adding record, Page ID: " + record.getPageId()
				+ " ID: " + record.getPrimaryKey());
		
		// The record is loaded before its locations and fields are read.
		record.load();
	
		// Get data record point
		Point candidatePoint = getRecordPoint(record);
		
		// A record with no resolvable point gets no graphic and does not widen the extent.
		if(candidatePoint != null) {
			
			PictureMarkerSymbol pictureSymbol = getRecordMarker(record);
			
			Graphic graphic = new Graphic(candidatePoint, pictureSymbol,
											getRecordAttributes(record));

			addGraphic(graphic);
			
			// The extent grows only from drawn points. It stays an empty Envelope when no record
			// had a location.
			mExtent.merge(candidatePoint);
		}
	}
	
	/**
	 * Gets layer index on the map
	 */
	public int getLayerIndex() {
		return mLayerIndex;
	}
	
	/**
	 * Sets layer index for pre-configure before layer initiated
	 * (DONT'T set index at runtime!)
	 * 
	 * @param layerIndex New layer index
	 */
	public void setLayerIndex(int layerIndex) {
		// Ignored once the layer is initiated, so the index cannot change after that.
		if(!mIsLayerInitiated) {
			mLayerIndex = layerIndex;
		}
	}
	
	/**
	 * Gets envelope extent of this layer
	 * 
	 * @return  Envelope object
	 */
	public Envelope getLayerExtent() {
		return mExtent;
	}
	
	/**
	 * Sets records load listener
	 * 
	 * @param recordsLoadListener   Listener to call when records are loaded
	 */
	public void setRecordsLoadListener(RecordsLoadListener recordsLoadListener) {
		mRecordsLoadListener = recordsLoadListener;
	}
	
	public static class LocationFavor {

		public enum LocationFavorType {

			FAVOR_TYPE_CREATED_LOCATION,
			FAVOR_TYPE_MODIFIED_LOCATION,
			FAVOR_TYPE_ESRI,				// First ESRI element on the record's page
			FAVOR_TYPE_OTHER				// Element set on the favor

		}

		private ZCElement mElement = null;
		
		private String mLabel = null;
		private LocationFavorType mType = null;
		
		/**
		 * Constructor for location favor definition objects
		 * 
		 * @param type  One of preset location favor types
		 */
		public LocationFavor(LocationFavorType type) {
		
			mType = type;
			
			switch(type) {
			
			case FAVOR_TYPE_CREATED_LOCATION:
				mLabel = "Created Location";
				break;
				
			case FAVOR_TYPE_MODIFIED_LOCATION:
				mLabel = "Modified Location";
				break;
			
			case FAVOR_TYPE_ESRI:
				mLabel = "ArcGIS Location";
				break;
				
			default:
				mLabel = "";
				break;
			}
		}
		
		/**
		 * Constructor for custom element
		 * 
		 * @param element  Element as source
		 */
		public LocationFavor(ZCElement element) {
			
			// The label set by the type constructor is replaced with the element's own label.
			this(LocationFavorType.FAVOR_TYPE_OTHER);
			
			mElement = element;
			mElement.load();
			
			mLabel = mElement.getLabel();
			
		}
		
		/**
		 * Gets location favor type
		 * 
		 @return Location favor type
		 */
		public LocationFavorType getType() {
			return mType;
		}
		
		/**
		 * Gets element object
		 * 
		 @return ZCElement
		 */
		public ZCElement getElement() {
			return mElement;
		}
		
		/**
		 * Gets short display description, can be used by list views for selections
		 */
		@Override
		public String toString() {
			return mLabel;
		}
		
		/**
		 * Compares between favors
		 */
		@Override
		public boolean equals(Object obj) {

			boolean flag = false;
			
			if(obj instanceof LocationFavor) {
				LocationFavor df = (LocationFavor) obj;
				if(mType == df.getType()) {
					// Two FAVOR_TYPE_OTHER favors are equal only when their elements share a
					// primary key. Favors of the other types are equal by type alone.
					if(mType == LocationFavorType.FAVOR_TYPE_OTHER) {
						if(mElement.getPrimaryKey() == df.getElement().getPrimaryKey()) {
							flag = true;
						}
					} else {
						flag = true;
					}
				}
			}

			return flag;
		}
		
	}
	
	/**
	 * Class extended from ArrayList<LocationFavor>
	 * To allow setting first favor only flag, and copy constructor
	 */
	public static class LocationFavorList extends ArrayList<LocationFavor> {
		
		/**
		 * Defaults to true, so only the first favor is tried unless this is cleared.
		 */
		private boolean mFirstFavorOnly = true;
		
		public LocationFavorList() {
		}

		public LocationFavorList(LocationFavorList source) {
			// Only the list is copied. Both lists refer to the same LocationFavor objects, and the
			// first-favor-only flag is carried over.
			super(source);
			
			setFirstFavorOnly(source.isFirstFavorOnly());
		}
		
		/**
		 * Sets first favor only flag
		 * If set to TRUE, only the first favor in list is tried for coordinates
		 * 
		 * @param flag  If set to true (default), first favor only will be used
		 */
		public void setFirstFavorOnly(boolean flag) {
			mFirstFavorOnly = flag;
		}
		
		/**
		 * Gets first favor only flag
		 * If set to TRUE, only the first favor in list is tried for coordinates
		 */
		public boolean isFirstFavorOnly() {
			return mFirstFavorOnly;
		}
	}
	
	public interface RecordsLoadListener {
		public void onRecordsLoad(ZCDataRecordsLayer recordsLayer);
	}
	
}
