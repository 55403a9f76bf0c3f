/*
 * Drives editing of one page of a form record: it loads the page's elements and the record's
 * stored values, keeps the list of elements currently shown, and serves that list to an adapter
 * through getCount, getItem, createView and updateView. loadPageData must run before any list
 * method, because it builds the element, value and display collections those methods read. Edits
 * go through saveObject, which stores the value, mirrors it into the formula engine's javascript
 * globals, and calls notifyElementsOnDataChange to recompute dependent values, visibility and
 * option lists, reporting redraws through DataChangedListener. savePageData validates every
 * element and writes values to the record's data fields. getItemEditIntent builds each row's
 * editor intent and shares the element and value through the static EditingInfo.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.activities.editors.DateEditor;
import com.dalledor.apps.iform.core.activities.editors.DrawingEditor;
import com.dalledor.apps.iform.core.activities.editors.FileUploadEditor;
import com.dalledor.apps.iform.core.activities.editors.ImageEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationEditor;
import com.dalledor.apps.iform.core.activities.editors.ManateeScannerEditor;
import com.dalledor.apps.iform.core.activities.editors.MultiselectEditor;
import com.dalledor.apps.iform.core.activities.editors.PhoneEditor;
import com.dalledor.apps.iform.core.activities.editors.PickListUserEditor;
import com.dalledor.apps.iform.core.activities.editors.PicklistEditor;
import com.dalledor.apps.iform.core.activities.editors.SSNEditor;
import com.dalledor.apps.iform.core.activities.editors.SignatureEditor;
import com.dalledor.apps.iform.core.activities.editors.TextEditor;
import com.dalledor.apps.iform.core.activities.editors.TimeEditor;
import com.dalledor.apps.iform.core.activities.editors.TimeSpanEditor;
import com.dalledor.apps.iform.core.activities.editors.ZipCodeEditor;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCEsri;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.util.ErrorReporter;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.LocationHelperException;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageEditController {
	
	/**
	 * A single holder shared by every controller in the process; getItemEditIntent overwrites it
	 * on each call, so a reader only ever sees the most recent controller, element and value.
	 */
	private static final EditingInfo sEditingInfo = new EditingInfo();
	
	/**
	 * Accepts an optional sign, digits with an optional point, or a leading-point fraction, plus
	 * an optional exponent. For example "12", "-3.5", ".5", "1." and "2e-4" match, while "1,000"
	 * and "abc" do not.
	 */
	private static final Pattern NUMBER_LITERAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	
	/**
	 * Returns the static holder filled by getItemEditIntent, so it is only meaningful after an
	 * editor intent has been built.
	 */
	public static EditingInfo getEditingInfo() {
		return sEditingInfo;
	}
	
	/**
	 * Plain public fields with no synchronization; the latest getItemEditIntent call fills all
	 * three together.
	 */
	public static class EditingInfo {
		public PageEditController controller;
		public Object dataObject;
		public ZCElement element;
	}
	
	/**
	 * The no-argument form asks for a full refresh. notifyElementsOnDataChange uses it when an
	 * element is shown or hidden, and uses the position form for rows whose content changed in
	 * place.
	 */
	public interface DataChangedListener {
		public void onDataChanged();
		public void onDataChanged(int position);
	}
	
	// Elements of the page and their current values, keyed by element id
	private HashMap mElementDictionary;
	/**
	 * Holds only non-null values: saveObject removes the key on null, so a missing key and a null
	 * value both read back as null from getDataValue.
	 */
	private HashMap mDataValueDictionary;
	
	// Ids of the elements currently shown, in display order, and their section changed flags
	private List mDisplayIndexArray;
	/**
	 * Kept parallel to mDisplayIndexArray. setDisplay always inserts into or removes from both
	 * lists at the same index, so the two stay the same length.
	 */
	private List mSectionChangedArray;
	
	private final long mPageId;
	/**
	 * Not final, because savePageData replaces a negative id with the id of the record it inserts.
	 */
	private long mRecordId;
	private final long mParentRecordId;
	private final long mParentElementId;
	
	private final ZCDataRecord mDataRecord;
	private final ZCPage mPage;
	
	/**
	 * Set by every saveObject call and cleared at the end of loadPageData and savePageData, so
	 * values applied during loading do not leave the page marked dirty.
	 */
	private boolean mPageDirty = false;
	private boolean mIsEditing = false;
	
	/**
	 * May be null; every use checks for null except setEditing.
	 */
	private DataChangedListener mDataChangedListener;
	
	private String mParentNamePath;
	
	/**
	 * Applied only by loadPageData, to type 44 elements, so it must be set before loadPageData
	 * runs.
	 */
	private ZCLocation mSelectedLocation = null;
	
	/**
	 * Loads the page and record eagerly, then runs the page's javascript before restoring any
	 * saved state, so the page script's globals exist before the stored values overwrite them.
	 * Script errors are printed and otherwise ignored.
	 */
	public PageEditController(long pageId, long recordId, long parentRecordId, long parentElementId, String parentNamePath) {
		
		mPageId = pageId;
		mPage = new ZCPage(mPageId);
		mPage.load();
		
		mRecordId = recordId;
		mDataRecord = new ZCDataRecord(recordId);
		mDataRecord.load();
		
		mParentRecordId = parentRecordId;
		mParentElementId = parentElementId;
		
		mIsEditing = mDataRecord.isDraft();
		
		mParentNamePath = parentNamePath;
		
		// Runs every time a controller is built, so any globals the page script declares are reset
		// for each new controller.
		String pageJS = mPage.getPageJavascript();
		if (pageJS != null) {
			try {
				ZCFormula.eval(pageJS);
			} catch (ZCFormulaException e) {
				e.printStackTrace();
			}
		}
		
		//If this is not a subform, evaluate the stored javascript state to set the values
		//of the global vars to what they were when the record was saved
		if (mParentElementId == 0) {
			// Restores the value that savePageData stores from JSON.stringify of the parent name
			// path, by assigning it back to that same path.
			String javascriptState = mDataRecord.getJavascriptState();
			if (javascriptState != null && !javascriptState.equals("")) {
				try {
					ZCFormula.eval(mParentNamePath + "=" + javascriptState);
				} catch (ZCFormulaException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		// Attaches the page id and label to later error reports, replacing values set by any
		// earlier controller.
		ErrorReporter.getInstance().addCustomTraceData("PageId", Long.toString(mPageId));
		ErrorReporter.getInstance().addCustomTraceData("PageName", mPage.getLabel());
	}
	
	public void setSelectedLocation(ZCLocation selectedLocation) {
		mSelectedLocation = selectedLocation;
	}
	
	public ZCPage getPage() {
		return mPage;
	}
	
	/**
	 * The record is treated as read-only when its upload status is exactly 100, 200 or 1; any
	 * other status leaves it editable.
	 */
	public boolean isReadOnly() {
		assert(mDataRecord != null);
		return mDataRecord.getUploadStatus() == 100 ||
			mDataRecord.getUploadStatus() == 200 ||
			mDataRecord.getUploadStatus() == 1;
	}
	
	public boolean isEditing() {
		return mIsEditing;
	}

	public boolean isPageDirty() {
		return mPageDirty;
	}
	
	/**
	 * Switches a non-draft record into editing unless its upload status is 100, then asks the
	 * listener for a full refresh so every row re-reads the read-only flag.
	 */
	public void setEditing() {
		if ((!mDataRecord.isDraft()) && (mDataRecord.getUploadStatus() != 100)) {
			mIsEditing = true;
			mDataChangedListener.onDataChanged();
		}
	}
	
	public void setOnDataChangedListener(DataChangedListener listener) {
		mDataChangedListener = listener;
	}
	
	/**
	 * Counts only elements currently shown, not every element on the page.
	 */
	public int getCount() {
		return mDisplayIndexArray.size();
	}
	
	public Object getDataValue(long elementId) {
		return mDataValueDictionary.get(elementId);
	}
	
	/**
	 * Maps the element's data type to an editor activity and its extras. It returns null for types
	 * with no editor, or when a custom control or attachment cannot be resolved. Before returning
	 * a non-null result from the switch, it stores this controller, the element and its current
	 * value in the static EditingInfo.
	 */
	public Intent getItemEditIntent(Context context, int position) {
		Intent intent = null;
		ZCElement element = getItem(position);
		element.load();
		
		// A null description, or one containing "My description", is treated as having no
		// description, so no "description" extra is added.
		String description = element.getDescription();
		if ((element.getDescription() == null) ||
				element.getDescription().contains("My description")) {
			description = null;
		}
		
		switch (element.getDataType()) {
		case 2:
			intent = new Intent(context, TextEditor.class);
			intent.putExtra("number", true);
			intent.putExtra("size", element.getDataSize());
			break;
		case 3:
			intent = new Intent(context, DateEditor.class);
			break;
		case 4:
			intent = new Intent(context, TimeEditor.class);
			break;
		case 5:
			intent = new Intent(context, TimeSpanEditor.class);
			break;
		case 6:
		case 7:
		case 10:
		case 13:
		case 16:
		case 17:
		case 25:
		case 34:
		case 35:
		case 36:
		case 38:
		case 39:
		case 41:
		case 44:
		case 46:
			// These types return null straight away, before EditingInfo is filled, so a caller
			// must handle a null intent.
			return intent;
		case 8:
			intent = new Intent(context, PicklistEditor.class);
			break;
		case 9:
			intent = new Intent(context, MultiselectEditor.class);
			break;
		case 11:
			intent = new Intent(context, ImageEditor.class);
			break;
		case 12:
			intent = new Intent(context, SignatureEditor.class);
			break;
		case 15:
			intent = new Intent(context, ManateeScannerEditor.class);
			break;
		case 24:
			intent = new Intent(context, PickListUserEditor.class);
			break;
		case 49:
			intent = new Intent(context, FileUploadEditor.class);
			break;
		case 28:
			intent = new Intent(context, DrawingEditor.class);
			break;
		case 32:
			// handle by setting intent to attachment link parameter
			intent = getAttachmentIntent(element);
			break;
		//Handle external custom controls:
		case 45:
			// The package name comes from the element's fourth reference id. If no launch intent
			// exists, the null is caught by the catch below, both names stay null, and the method
			// returns null.
			final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(element.getReferenceId4());
			String packageName = null, className = null;
			try {
				className = launchIntent.getComponent().getClassName();
				packageName = launchIntent.getComponent().getPackageName();
			} catch (Exception e) {}
			
			if (packageName == null || className == null)
				return intent;
			
			intent = new Intent();
			intent.setClassName(packageName, className);
			//Set the external control intent's custom extra attributes
			final String referenceId5 = element.getReferenceId5();
			// Without extra attributes the intent still launches the external control; only the
			// key/value extras are skipped.
			if (referenceId5 == null)
				break;
			//Split the extra attributes in the reference id 5 field
			StringTokenizer st = new StringTokenizer(referenceId5, "&");
			while (st.hasMoreElements()) {
				String sub = (String)st.nextElement();
				int indexOfEqual = sub.indexOf("=");
				if (indexOfEqual <= 0 || indexOfEqual >= sub.length()) continue;
				final String key = sub.substring(0, indexOfEqual);
				final String value = sub.substring(indexOfEqual + 1);
				if (key != null && value != null)
					intent.putExtra(key, value);
			}
			break;
		case 18:
			// Saves first so that a new record gets its id before getRecordId() is read as the
			// child page's ParentRecordId; without this the child would be linked to a negative
			// id.
			savePageData(true);
			intent = new Intent(context, PagesActivity.class);
			intent.putExtra("PageId", (long)element.getDataSize());
			intent.putExtra("ParentRecordId", getRecordId());
			intent.putExtra("ParentElementId", element.getPrimaryKey());
			intent.putExtra("IsEditor", true);
			// For example, with no parent path, a page named P and an element named E give "P.E";
			// with parent path "P.E", a nested element F gives "P.E.F".
			String parentNamePath = (getParentNamePath() == null) ? (mPage.getName() + "." + element.getName()) : (getParentNamePath() + "." + element.getName());
			intent.putExtra("ParentNamePath", parentNamePath);
			// A widget type starting with 'M' marks the child page as allowing many records. Batch
			// mode is set only in that case, and only when the first reference id contains
			// SUBFORM_BATCH_MODE.
			boolean isSubFormMany = element.getWidgetType().length() != 0 && element.getWidgetType().charAt(0) == 'M';
			intent.putExtra("IsSubFormMany", isSubFormMany);
			boolean isBatchMode = !isSubFormMany || element.getReferenceId1() == null ?
					false : element.getReferenceId1().contains("SUBFORM_BATCH_MODE") ? true : false;
			intent.putExtra("IsBatchMode", isBatchMode);

			break;
		case 19:
			intent = new Intent(context, TextEditor.class);
			intent.putExtra("multiline", true);
			break;
		case 20:
			intent = new Intent(context, PhoneEditor.class);
			intent.putExtra("mask", element.getWidgetType());
			break;
		case 21:
			intent = new Intent(context, SSNEditor.class);
			intent.putExtra("mask", element.getWidgetType());
			break;
		case 23:
			intent = new Intent(context, ZipCodeEditor.class);
			intent.putExtra("mask", element.getWidgetType());
			break;
		case 37:
			intent = new Intent(context, LocationEditor.class);
			break;
		default:
			intent = new Intent(context, TextEditor.class);
			intent.putExtra("size", element.getDataSize());
			break;
		}

		// Reached by every case that breaks out of the switch, including an attachment whose
		// intent is null, so EditingInfo can be filled even when null is returned.
		sEditingInfo.controller = this;
		sEditingInfo.dataObject = getDataValue(element.getPrimaryKey());
		sEditingInfo.element = element;
		
		if (description != null && intent != null)
			intent.putExtra("description", description);
		
		return intent;
	}
	
	public View createView(int position, LayoutInflater inflater, ViewGroup parent) {
		final ZCElement element = getItem(position);
		
		// Types not listed in the switch keep the default layout. Any read-only element uses the
		// label layout whatever its type.
		int layoutResourceId = R.layout.list_item_element_default;
		if (!element.isReadOnly()) {
			switch (element.getDataType()) {
			case 19:
			case 37:
				layoutResourceId = R.layout.list_item_element_text_area;
				break;
			case 35:
				layoutResourceId = R.layout.list_item_element_image_label;
				break;
			case 6:
				layoutResourceId = R.layout.list_item_element_toggle;
				break;
			case 7:
				layoutResourceId = R.layout.list_item_element_choice;
				break;
			case 46:
				layoutResourceId = R.layout.list_item_element_counter;
				break;
			case 16:
				layoutResourceId = R.layout.list_item_element_label;
				break;
			case 11:
			case 28:
				layoutResourceId = R.layout.list_item_element_image;
				break;
			case 18:
				layoutResourceId = R.layout.list_item_element_subform;
				break;
			case 17:
				layoutResourceId = R.layout.list_item_divider;
				break;
			case 33:
				layoutResourceId = R.layout.list_item_element_default;
				break;
			case 13:
				layoutResourceId = R.layout.list_item_element_audio;
				break;
			case 12:
				layoutResourceId = R.layout.list_item_element_signature;
				break;
			case 10:
				layoutResourceId = R.layout.list_item_element_range;
				break;
			case 15:
				layoutResourceId = R.layout.list_item_element_manatee;
				break;
			// attachment element layout
			case 32:
				layoutResourceId = R.layout.list_item_element_attachment;
				break;
			// ESRI map element layout
			case 44:
				layoutResourceId = R.layout.list_item_element_esri;
				break;
			default:
				break;
			}
		} else {
			// The element is read-only
			layoutResourceId = R.layout.list_item_element_label;
		}
		
		// The cast requires every layout's root view to be a ZCListViewItem.
		final ZCListViewItem view = (ZCListViewItem) inflater.inflate(layoutResourceId, parent, false);
		view.setController(this);
		final Object dataObject = getDataValue(element.getPrimaryKey());
		// A row is read-only if the record is read-only, if the record is not in editing mode, or
		// if its data type is 33.
		view.setReadOnly(isReadOnly() || !isEditing() || element.getDataType() == 33);
		view.setElementAndDataObject(element, dataObject);
		ZLog.d("PageEditController", "createView: position: " + position + "dataType: " + element.getDataType() + " viewType: " + view.getClass() + " dataObject:" + dataObject);
		return view;
	}

	public void updateView(int position, View convertView, ViewGroup parent) {
		final ZCElement element = getItem(position);
		// Expects a view made earlier by createView; it only rebinds the controller, read-only
		// flag and value, and keeps the inflated layout.
		final ZCListViewItem view = (ZCListViewItem) convertView;
		view.setController(this);
		final Object dataObject = getDataValue(element.getPrimaryKey());
		view.setReadOnly(isReadOnly() || !isEditing() || element.getDataType() == 33);
		view.setElementAndDataObject(element, dataObject);
		ZLog.d("PageEditController", "updateView: position: " + position + " elementId: " + element.getPrimaryKey() + " dataObject: " + dataObject);
	}

	public ZCElement getItem(int position) {
		// Positions index the shown elements only, so position 0 is the first shown element, not
		// necessarily the one with the lowest sort order.
		final long elementId = (Long) mDisplayIndexArray.get(position);
		return (ZCElement) mElementDictionary.get(elementId);
	}
	
	public long getItemId(int position) {
		final long elementId = (Long) mDisplayIndexArray.get(position);
		return ((ZCElement) mElementDictionary.get(elementId)).getPrimaryKey();
	}
	
	private int getPosition(long elementId) {
		// indexOf boxes the long and compares by value. It returns -1 for an element that is not
		// currently shown.
		return mDisplayIndexArray.indexOf(elementId);
	}

	public int getViewTypeCount() {
		// Must stay above every value getItemViewType can return; that method maps types of 50 or
		// more to 1 for this reason.
		return 50;
	}

	public int getItemViewType(int position) {
		final ZCElement element = (ZCElement) mElementDictionary.get(mDisplayIndexArray.get(position));
		// Read-only elements report type 16, matching createView, which gives them the label
		// layout, so views are only recycled between rows that share a layout.
		int dataType = element.getDataType();
		
		if (element.isReadOnly())
			dataType = 16;
		
		// view types must stay below getViewTypeCount()
		if (dataType >= 50)
			dataType = 1;
		ZLog.v("PageEditController", "getItemViewType: pos: " + position + " type: " + dataType);
		return dataType;
	}

	public boolean isEnabled(int position) {
		final ZCElement base = (ZCElement) mElementDictionary.get(mDisplayIndexArray.get(position));
		boolean enabled = true;
		
		// Types 16, 17, 33 and 44 are never enabled; every other type is enabled unless the
		// element is read-only or disabled.
		switch (base.getDataType()) {
		case 16:
		case 17:
		case 33:
		case 44:
			enabled = false;
			break;
		default:
			enabled = !base.isReadOnly() && !base.isDisabled();
			break;
		}
		
		return enabled;
	}

	public void loadPageData() {
		// Pull elements in a generic id -> dictionary map
		mElementDictionary = ZCElement.getElementsForPage(mPageId);
		// Initialize the data value dictionary to save information about the
		// element values
		mDataValueDictionary = new HashMap();

		// Fill up the arrays for the number of sections and certain number of
		// elements.
		mDisplayIndexArray = new ArrayList(mElementDictionary.size());
		// Starts empty and grows with mDisplayIndexArray through setDisplay; the capacity given
		// here is only an initial size.
		mSectionChangedArray = new ArrayList(1);
		
		// With PAGETYPE_NEWFROMLASTRECORD the values are taken from the latest record
		final ZCPage curPage = new ZCPage(mPageId);
		curPage.load();
		final String ref1 = curPage.getReferenceId1();
		// When the page's first reference id contains PAGETYPE_NEWFROMLASTRECORD, values are read
		// from the latest record of the page instead of this record.
		final boolean isNewFromLastRecord = ref1 != null && ref1.indexOf("PAGETYPE_NEWFROMLASTRECORD") != -1;
		
		Collection c = mElementDictionary.values();
		// For record id -999, each element with a smart table search first gets its table variable
		// declared as null, and its dependents are notified while no values have been stored yet.
		if (mRecordId == -999L) {
			for (Iterator iter = c.iterator(); iter.hasNext();) {
				ZCElement element = (ZCElement) iter.next();
				element.load();
				String tblname = element.getSmartTblSearch();
				if (tblname != null && tblname.length() > 0) {
					try {
						ZCFormula.set("var "+tblname + " = null;");
						notifyElementsOnDataChange(element.getPrimaryKey());
					} catch (ZCFormulaException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		// Enumerate through all the elements, get the data field for each if it exists,
		// and save the value
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			// Iterates the HashMap's values, whose order is unrelated to sort order. Display
			// positions are still ordered, because setDisplay inserts by sort order.
			ZCElement element = (ZCElement) iter.next();
			element.load();
			long elementId = element.getPrimaryKey();
			
			// unless there is a conditional, show all questions on page load
			final String conditionalValue = element.getConditionalValue();
			// setDisplay only adds the element if it is not already marked as showing. Elements
			// with a conditional value enter the display list only when notifyElementsOnDataChange
			// finds their condition true.
			if (conditionalValue == null || conditionalValue.length() == 0)
				setDisplay(true, elementId);

			ZCDataField dataField = null;
			// Type 18 elements always read this record's own field, even when the other values
			// come from the latest record.
			if (isNewFromLastRecord && (element.getDataType() != 18))
				dataField = ZCDataField.getDataFieldFromLatestRecord(mPageId, elementId);
			else
				dataField = ZCDataField.getDataFieldForRecord(mRecordId, elementId);
			Object obj = null;
			if (dataField != null) {
				dataField.load();
				obj = dataField.getValue();
			}
			// A non-null mSelectedLocation overrides the stored location of a type 44 field, or
			// creates a new ZCEsri value when the record has none.
			if (element.getDataType() == 44) {
				// for the ESRI location element we need to set the selected location
				if (mSelectedLocation != null) {
					if (obj != null && obj instanceof ZCEsri) {
						//There is already an ESRI field in this record
						((ZCEsri)obj).setLocation(mSelectedLocation.getLocation());
					} else {
						//There are not yet data for this field in this record
						obj = new ZCEsri(mSelectedLocation.getLocation());
					}
				}
			} else if ((element.getDataType() == 7)
					|| (element.getDataType() == 8)) {
					// Single Select MCQs
				if (obj instanceof Integer) {
					// A stored Integer sort order is turned into the option key. If no option list
					// can be loaded, the value becomes null.
					String keyAtSortOrder = null;
					
					if ((element.getOptionList() == null) && (element.getOptionListId()> 0)) {
						// Load the option list
						element.setOptionList(new ZCOptionList(element.getOptionListId()));
					}
					
					if (element.getOptionList() != null) {
						keyAtSortOrder = element.getOptionList().getKeyForSortOrder((Integer)obj);
					}
					obj = keyAtSortOrder;
				}
			} else if (element.getDataType() == 9) {
				// Each position with a value above 0 selects the option at that sort order. For
				// example, [0, 1, 1] becomes a map holding the keys at sort orders 1 and 2, each
				// mapped to true.
				if (obj instanceof Integer[]) {
					Integer[] sortOrderValues = (Integer[])obj;
					HashMap newObj = new HashMap();
					if ((element.getOptionList() == null) && (element.getOptionListId() > 0)) {
						element.setOptionList(new ZCOptionList(element.getOptionListId()));
					}
					if (element.getOptionList() != null) {
						for (int i=0; i<sortOrderValues.length; i++) {
							if (sortOrderValues[i] > 0) {
								String key = element.getOptionList().getKeyForSortOrder(i);
								newObj.put(key, true);
							}
						}
					}
					obj = newObj;
				}
			} else if (element.getDataType() == 24) {
				// A stored user name is replaced by that user's id, or by null when the lookup
				// does not return a positive id.
				if (obj instanceof String) {
					String userName = (String) obj;
					long userId = ZCUser.getUserIdByUserName(userName);
					obj = (userId > 0) ? userId : null;
				}
			}
			
			// A dynamic value is evaluated only when nothing is stored. A formula error leaves the
			// element without any saved value, since saveObject is then skipped.
			if ((obj == null) && (element.hasDynamicValue())) {
				try {
					obj = ZCFormula.eval(element.getDynamicValue(), element);
					
					// Elements with dependents get their javascript object through the
					// notification that saveObject triggers; the others need it created here, or
					// formulas would not see them.
					if (element.getNotifyElementList() == null || element.getNotifyElementList().isEmpty()) {
						createJavascriptObjectForElement(element, obj);
					}
					
					saveObject(obj, elementId);
				} catch (ZCFormulaException e) {
					e.printStackTrace();
				}				
			} else {
				saveObject(obj, elementId);
			}
			
		}
		// The saveObject calls above set the dirty flag, so it is cleared after loading; only
		// later edits count as changes.
		mPageDirty = false;
	}

	/**
	 * A non-null value is stored only when it differs in class or equality from the current one.
	 * Only then are option-list jump indexes updated and dependents notified. The type 18 save and
	 * the smart table lookup run on every non-null call. A null value removes the entry and, while
	 * editing, resets and notifies only for types 7, 8 and 9.
	 */
	public void saveObject(Object dataObject, long elementId) {
		mPageDirty = true;
		final ZCElement element = (ZCElement) mElementDictionary.get(elementId);
		element.load();
		if (dataObject != null) {
			Log.d("Kestrel", "Saving object for element ID: " + elementId + " dataObject: " + dataObject);
			Object prevDataObject = mDataValueDictionary.get(elementId);
			ZLog.v("PageEditController", "Testing class mismatch = "+Boolean.toString((prevDataObject == null || !dataObject.getClass().equals(prevDataObject.getClass()))));
			// Saving an equal value twice, for example "5" then "5", leaves the dictionary and
			// dependents untouched on the second call.
			if ((prevDataObject == null) || !dataObject.getClass().equals(prevDataObject.getClass()) || !dataObject.equals(prevDataObject)) {
				Log.d("Kestrel", "PageEditController save object");
				mDataValueDictionary.put(elementId, dataObject);
				if (isEditing() && (element.getOptionListId() != 0)) {
					saveOptionLists(dataObject, elementId);
				}

				// Only notify dependent elements here for fields without a smart table search;
				// those notify them after the lookup below
				if ((element.getSmartTblSearch() == null || element.getSmartTblSearch().length() == 0)) {
					notifyElementsOnDataChange(elementId);
				}
			}
			
			// Runs even when the value is unchanged, so every save of a type 18 element while
			// editing also saves the parent page in draft.
			if (isEditing() && (element.getDataType() == 18)) {
				notifyElementsOnDataChange(elementId);
				// When a subform is saved we immediately save the parent page's data
				savePageData(true);
			}

			// Look up the matching record of the smart table and expose its
			// fields to javascript. Needs both a table and a search column.
			String tblName = element.getSmartTblSearch();
			String targetCol  = element.getSmartTblSearchCol();
			

			// The generated script declares the table object and then assigns one property per
			// field of the matching record, or assigns null when no record matches. It is
			// evaluated as a single string below.
			if (tblName != null && tblName.length() > 0 && targetCol != null && targetCol.length() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("var ").append(tblName).append("= new Object();");
				
				long lookupPageID = ZCPage.getPageIdFromPageName(tblName);
				long retrieveElementId = ZCElement.getElementIdFromElementName(targetCol, lookupPageID);
				
				// Finds the record on the page named after the table whose search-column field
				// holds this value; a result of 0 or less means no match.
				long recordId = ZCDataField.getRecordIdWithLookupData(dataObject, lookupPageID, retrieveElementId);
				if (recordId > 0) {
					// Loop over all the data field on that record 
					// For each data field, get its element name (from the element id) as the javascript object name
					// The element value (from  the data object) is the value of the object.
					List fieldList = Arrays.asList(ZCDataField.getDataFieldsForRecord(recordId));
					Iterator iter = fieldList.iterator();
					while (iter.hasNext()) {
						ZCDataField f = (ZCDataField)iter.next();
						f.load();
						Object obj = f.getValue();
						ZCElement e = new ZCElement(f.getElementId());
						e.load();
						if (obj instanceof Number) {
							Number num = (Number)obj;
							// Numbers are published in full, as the page's own fields are: 2.75 stays 2.75.
							sb.append(tblName).append(".").append(e.getName()).append("=")
								.append(num).append(";");
						} else if (obj instanceof Date) {
							Date date = (Date) obj;
							GregorianCalendar calendar = new GregorianCalendar();
							calendar.setTime(date);
							int year = calendar.get(Calendar.YEAR);
							// Calendar.MONTH is zero-based, as the javascript Date constructor
							// expects, so the month is passed through unchanged; January gives 0.
							int month = calendar.get(Calendar.MONTH);
							int day = calendar.get(Calendar.DAY_OF_MONTH);
							int hours = calendar.get(Calendar.HOUR_OF_DAY);
							int mins = calendar.get(Calendar.MINUTE);
							int secs = calendar.get(Calendar.SECOND);
							sb.append(tblName).append(".").append(e.getName()).append("=")
							.append("new Date(").append(year).append(",")
							.append(month).append(",")
							.append(day).append(",")
							.append(hours).append(",")
							.append(mins).append(",")
							.append(secs).append(");");
							
						}else if (obj instanceof Bitmap){
							Log.d("Kestrel", "PageEditController saveObject bitmap");
							String base64 = null;
							try {
								// The bitmap is published as a quoted base64 PNG string, or as the
								// literal null if encoding throws.
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								((Bitmap)obj).compress(Bitmap.CompressFormat.PNG, 100, baos);
								byte[] imageBytes = baos.toByteArray();
								base64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
							} catch (Exception e1){
								ZLog.d("PageEditController", "Failed to encode image base64 data");
							}
							String str = base64 == null ? "null"
									:String.format("\"%s\"", Util.escapeForJavascript(base64));
							sb.append(tblName).append(".").append(e.getName()).append("=")
							.append(str).append(";");
							
						}
						else if (obj == null) {
							// A field with no value is published as an empty string, not as null.
							sb.append(tblName).append(".").append(e.getName()).append("=")
							.append("\"\";");
						}
						else {
							// Any other value is published as its toString() form, escaped and
							// quoted.
							sb.append(tblName).append(".").append(e.getName()).append("=\"")
								.append(Util.escapeForJavascript(obj.toString())).append("\";");
						}
					}
				} else { 
					// the query returns nothing
					sb.append(tblName).append(" = null;");
				}
				
				// Dependents are notified only after the table object has been set successfully,
				// so their formulas see the new lookup result.
				try {
					ZCFormula.set(sb.toString());
					notifyElementsOnDataChange(elementId);
				} catch (ZCFormulaException e){
					// don't notify other elements if it's invalid.
					e.printStackTrace();
				}			
			}

			
		} else {
			ZLog.d("PageEditController", "Unsetting object: " + elementId);
			// Removal happens whether or not editing is on. Only option-list types, and only while
			// editing, go on to reset jump indexes and notify dependents.
			mDataValueDictionary.remove(elementId);
			if (isEditing() && ((element.getDataType() == 9) ||
				(element.getDataType() == 7) ||
				(element.getDataType() == 8))) {
				saveOptionLists(null, elementId);
				notifyElementsOnDataChange(elementId);
			}
		}
	}
	
	/**
	 * Updates the jump index of option lists that use this element's list as their source. A null
	 * value, an empty key or an empty map resets it with 0 and true. Otherwise the highest
	 * selected sort order is passed with false.
	 */
	private void saveOptionLists(Object dataObject, long elementId) {
		final ZCElement element = (ZCElement) mElementDictionary.get(elementId);
		element.load();
		if (dataObject == null) {
			// jump index should be reset
			ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), 0, true);
		} else if (dataObject instanceof String) {
			// For dependent option list we need to calculate the jumpIndex
			// of any field which uses this as the source option list.
			String key = (String)dataObject;
			
			
			if (key.isEmpty()) {
				// jump index should be reset
				ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), 0, true);
			
			} else {
				if ((element.getOptionList() == null) && (element.getOptionListId() > 0)) {
					// Initialize the ZCOptionList
					element.setOptionList(new ZCOptionList(element.getOptionListId()));
				}
				if (element.getOptionList() != null) {
					// A key missing from the list gives a negative sort order, and no jump index
					// is set.
					int maxJumpIndex = element.getOptionList().getSortOrderForKey(key);
					if (maxJumpIndex >= 0) {					
						ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), maxJumpIndex, false);
					}
				}
			}
		} else if (dataObject instanceof HashMap) {
			// For dependent option list we need to calculate the jumpIndex
			// of any field which uses this as the source option list.
			// find the highest sort order
			// any field referencing this list gets jumpIndex equal to max sort order
			HashMap multiKey = (HashMap)dataObject;
			
			
			if (multiKey.size() == 0) {
				// jump index should be reset
				ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), 0, true);
			} else {
				if ((element.getOptionList() == null) && (element.getOptionListId() > 0)) {
					// Initialize the ZCOptionList
					element.setOptionList(new ZCOptionList(element.getOptionListId()));
				}
				if (element.getOptionList() != null) {
					// Takes the largest sort order among the selected keys. For example, keys at
					// sort orders 1 and 4 give 4, and -1 remains only if no key is found.
					int maxJumpIndex = -1;
					for (Iterator iter = multiKey.keySet().iterator(); iter.hasNext();) {
						String k = (String)iter.next();
						int sortOrder = element.getOptionList().getSortOrderForKey(k);
						if (sortOrder > maxJumpIndex) {
							maxJumpIndex = sortOrder;
						}
					}
					if (maxJumpIndex >= 0) {					
						ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), maxJumpIndex, false);
					}
				}
			}
		}
	}

	/**
	 * Republishes the element's value to javascript, runs its client validation, then recomputes
	 * every dependent element. It stores new dependent values, toggles visibility, and refreshes
	 * or prunes dependent option lists. Each saveObject call on a dependent can recurse into this
	 * method for that dependent's own dependents. Redraws are reported once at the end.
	 */
	private void notifyElementsOnDataChange(long elementId) {
		List indexesToRedraw = new ArrayList();
		ZCElement element = (ZCElement) mElementDictionary.get(elementId);
		if (element != null) {
			element.load();
			List dependentElementList = element.getNotifyElementList();
			String clientValidationStr = element.getClientValidation();
			
			ZLog.d("PageEditController", "PageEditController Dependent elements: " + (dependentElementList == null ? null : dependentElementList.toString()));
			// Elements with neither dependents nor a client validation do nothing here, not even
			// publish their javascript value.
			if (((dependentElementList != null) && (dependentElementList.size() != 0)) ||
				((clientValidationStr != null) && (!clientValidationStr.isEmpty()))) {
				
				Object dataObject = mDataValueDictionary.get(elementId);
				if (element.getDataType() != 18) {
					// No javascript values are created for subforms
					createJavascriptObjectForElement(element, dataObject);
				}
				
				
				if ((clientValidationStr != null) && (!clientValidationStr.isEmpty())) { 
					try {
						// A failed validation only evaluates the validation message expression;
						// its result is discarded, and the stored value is kept.
						if ((!ZCFormula.evalBoolean(clientValidationStr)) && (element.getValidationMessage() != null) && (!element.getValidationMessage().isEmpty()))
							ZCFormula.eval(element.getValidationMessage());
					} catch (ZCFormulaException e) {
						e.printStackTrace();
					}
				}


				boolean shouldRedraw = false;
				if (dependentElementList != null) {
					for (int i=0; i<dependentElementList.size(); i++) {
						long notifyElementId = (Long) dependentElementList.get(i);
						// Skips self-references, which would otherwise recompute the element from
						// its own change.
						if (notifyElementId != elementId) { 
							ZCElement dependentElement = (ZCElement) mElementDictionary.get(notifyElementId);
							if (dependentElement != null) {
								dependentElement.load();
								if (dependentElement.hasDynamicValue()) {
									Object obj = null;
									try {
										obj = ZCFormula.eval(dependentElement.getDynamicValue(), dependentElement);
									} catch (ZCFormulaException e) {
										e.printStackTrace();
									}
									
									// A null result, an empty string, or the string "ZCNull"
									// clears the dependent value.
									boolean isNil = false;
									if (obj == null) {
										isNil = true;
									} else if ((obj instanceof String) && (((String)obj).length() == 0 || obj.equals("ZCNull"))) {
										isNil = true;
									}

									if (isNil) {
										saveObject(null, notifyElementId);
									} else if (obj instanceof Date ||
											obj instanceof Number ||
											obj instanceof ArrayList ||	
											obj instanceof String ||
											obj instanceof HashMap ||
											obj instanceof Bitmap) {
										// Only Date, Number, ArrayList, String, HashMap and Bitmap
										// results are stored; any other result type is ignored and
										// the previous value stays.
										saveObject(obj, notifyElementId);
										
										// Publishes the value here only for dependents without
										// their own dependents. For the others, saveObject's
										// notification handles it, or skips it when the value is
										// unchanged.
										if (dependentElement.getNotifyElementList() == null || dependentElement.getNotifyElementList().isEmpty()) {
											createJavascriptObjectForElement(dependentElement, obj);
										}
										
										if (!indexesToRedraw.contains(notifyElementId)) {
											indexesToRedraw.add(notifyElementId);
										}
									}
								}
								
								// Elements with dynamic labels need to be redrawn
								if (dependentElement.hasDynamicLabel()) { 
									if (!indexesToRedraw.contains(notifyElementId)) {
										indexesToRedraw.add(notifyElementId);
									}
								}
								
								boolean shouldShow = true;
								String conditionalValue = dependentElement.getConditionalValue();
								// Without a conditional value the dependent is shown. A formula
								// error also leaves it shown.
								if (conditionalValue != null && conditionalValue.length() > 0) {
									try {
										shouldShow = ZCFormula.evalBoolean(conditionalValue);
									} catch (ZCFormulaException e) {
										e.printStackTrace();
									}
								}
								ZLog.v("PageEditController", "Index="+i+" isShowing="+dependentElement.isShowing()+", shouldShow="+shouldShow);
								// A visibility change shifts row positions, so it forces a full
								// refresh instead of per-row updates.
								if (dependentElement.isShowing().booleanValue() != shouldShow) {
									setDisplay(shouldShow, notifyElementId);
									shouldRedraw = true;
								}
								
								if ((dependentElement.getDataType() == 9) || 
										(dependentElement.getDataType() == 7) ||
										(dependentElement.getDataType() == 8)) {
																	
									
									
									// Type 7 dependents are flagged as updated and redrawn
									// whenever their source changes, even when their value is
									// kept.
									if (dependentElement.getDataType() == 7) {
										dependentElement.setIsUpdated(true);
										
										if (!indexesToRedraw.contains(dependentElement.getPrimaryKey())) {
											indexesToRedraw.add(dependentElement.getPrimaryKey());
										}
									}
									
									
									// Reload the dependent option list and select the option
									// if there is only one
									if (dataObject != null) {
										// Reads the source value captured before any dependent was
										// saved, so saves made in this loop do not change the
										// branch taken.
										ZCOptionList ol = null;
										if (dependentElement.getOptionList() == null) {
											dependentElement.initializeOptionList();
											ol = dependentElement.getOptionList();
										} else {
											// Refresh the option list from the table
											ol = dependentElement.getOptionList();
											ol.invalidate();
											ol.load();
										}
										if (ol != null) {
											String[] dependentOptions = ol.getKeyValueArray();
	
											// A list reduced to exactly one option selects it
											// automatically: as a one-key map for type 9, as the
											// key itself for types 7 and 8.
											if (dependentOptions.length == 1) {
												
												if (dependentElement.getDataType() == 9) {
													HashMap map = new HashMap();
													map.put(dependentOptions[0], true);
													saveObject(map, dependentElement.getPrimaryKey());
												} else { 
													// CHOICE_LIST, PICKLIST
													saveObject(dependentOptions[0], dependentElement.getPrimaryKey());													
												}
											} else {
												// multiple dependent options
												Object currentDependantValue = mDataValueDictionary.get(dependentElement.getPrimaryKey());
												// With several options, existing selections that are
												// no longer in the reloaded list are dropped. An
												// empty list also takes this path and clears every
												// selection.
												List dependentOptionSet = Arrays.asList(dependentOptions);
												
												if (dependentElement.getDataType() == 9) {
													if (currentDependantValue instanceof HashMap) {
														// drop selected keys that are no longer options
														HashMap newObject = new HashMap((HashMap) currentDependantValue);
														HashSet keySet = new HashSet(newObject.keySet());
														boolean changed = false;
														for (Iterator iter = keySet.iterator(); iter.hasNext();) {
															String k = (String)iter.next();
															if (!dependentOptionSet.contains(k)) {
																changed = true;
																newObject.remove(k);
															}
														}
														
														if (changed) {
															saveObject(newObject, dependentElement.getPrimaryKey());
														}
													}
												} else {
													if (currentDependantValue instanceof String) {
														String strValue = (String) currentDependantValue;
														if (!dependentOptionSet.contains(strValue)) {
															saveObject(null, dependentElement.getPrimaryKey());
														}
													}
											}
											}
										}
									} else {
										// The source field for this dependent field has been unset
										// so unset the dependent field
										saveObject(null, dependentElement.getPrimaryKey());
									}
								}
							}
						}
					}
				}

				
				// Position updates come from getPosition, which gives -1 for a dependent that is
				// currently hidden.
				if (mDataChangedListener != null) {
					if (shouldRedraw) {
						mDataChangedListener.onDataChanged();
					} else if (!indexesToRedraw.isEmpty()) {
						for (Iterator iter = indexesToRedraw.iterator(); iter.hasNext();) {
							Long index = (Long)iter.next();
							mDataChangedListener.onDataChanged(getPosition(index));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the page has no elements or no validation errors, and otherwise the error
	 * messages in element order. Errors never stop the save; they only keep the record in draft.
	 */
	public String[] savePageData(boolean keepInDraftMode) {
		
		ZLog.v("PageEditController", "SavingPageData. PageId="+mPageId);
		boolean isNil = false;
		ZCElement[] elements = (ZCElement[]) mElementDictionary.values().toArray(
				new ZCElement[mElementDictionary.size()]);

		List errors = new ArrayList();

		if (elements.length == 0)
			return null;

		// Ensure that all mandatory fields are filled out, and that all client
		// side validation is accounted for.
		ZCDataRecord dataRecord;
		boolean isAdding = false;
		// A negative record id creates a new record, whose id then becomes mRecordId. Its created
		// location stays an empty ZCLocation when the location helper throws.
		if (mRecordId < 0) { 
			dataRecord = new ZCDataRecord(-1L);
			dataRecord.insertIntoDatabase();
			mRecordId = dataRecord.getPrimaryKey();
			dataRecord.setPageId(mPageId);
			dataRecord.setParentId(mParentRecordId);
			dataRecord.setParentElementId(mParentElementId);

			// obtain a new location if possible
			ZCLocation location = new ZCLocation();
			try {
				location.setLocation(LocationHelper.getInstance().getLocation());
			} catch (LocationHelperException e) {
			}
			dataRecord.setCreatedLocation(location);
			
			isAdding = true;
		} else {
			dataRecord = new ZCDataRecord(mRecordId);
		}
		dataRecord.save();
		dataRecord.load();

		for (int i = 0; i < elements.length; i++) {
			ZCElement element = elements[i];
			element.load();
			Object obj = mDataValueDictionary.get(element.getPrimaryKey());
			// Besides a missing value, an empty string, an empty type 9 map, and a type 18 count
			// of zero or less all count as empty for the required check.
			isNil = true;
			if (obj != null) {
				isNil = false;
				
				//If a subform has zero cases associated with it, treat it as nil
				if (element.getDataType() == 18 && obj instanceof Number && ((Number)obj).intValue() <=0 ) {
					// The subform value is the number of child cases, so 0 fails a required check
					// even though the value is present.
					isNil = true;
				}
				
				//If multi select list has no options selected, then treat it as nil
				if (element.getDataType() == 9
						&& obj instanceof HashMap	// sanity check
						&& ((HashMap)obj).size() == 0) {
					isNil = true;
				}
				
				if (obj instanceof String && ((String)obj).length() == 0) {
					isNil = true;
				}
			}

			// The required status is only checked for elements that are showing.
			if (element.isRequired() && mDisplayIndexArray.contains(element.getPrimaryKey())) {
				// Required-field checks apply only to elements currently shown; hidden required
				// elements are never reported.
				if (isNil) {
					errors.add(element.getLabel() + " is required.");
				}
				// For required shown elements, validation runs only on non-empty values, so an
				// empty required field gets exactly one error.
				if ((element.getClientValidation() != null) 
						&& (element.getClientValidation().length() > 0) 
						&& (!isNil)) {
					try {
						if (!ZCFormula.evalBoolean(element.getClientValidation())) {
							if ((element.getValidationMessage() != null) && (element.getValidationMessage().length() > 0)) {
								String str = (String)ZCFormula.eval(element.getValidationMessage());
								errors.add(str);
							} else {
								errors.add(element.getLabel() + " failed validation.");
							}
						}
					} catch (ZCFormulaException e) {
						e.printStackTrace();
						// Add the exception to errors only if it's nested
						if (e.getCause() != null) {
							// Only an exception with a cause adds an error; a formula error
							// without a cause is printed and the element passes.
							errors.add(e.getCause().getMessage());
						}
					}
				}
			} else {
				// Elements that are not required, or are hidden, run their client validation even
				// when empty.
				if ((element.getClientValidation() != null) 
						&& (element.getClientValidation().length() > 0)) {
					try {
						if (!ZCFormula.evalBoolean(element.getClientValidation())) {
							if ((element.getValidationMessage() != null) && (element.getValidationMessage().length() > 0)) {
								String str = (String)ZCFormula.eval(element.getValidationMessage());
								errors.add(str);
							} else {
								errors.add(element.getLabel() + " failed validation.");
							}
						}
					} catch (ZCFormulaException e) {
						e.printStackTrace();
						// Add the exception to errors only if it's nested
						if (e.getCause() != null) {
							errors.add(e.getCause().getMessage());
						}
					}
				}
			}
			
			
			// Only values present in the dictionary are written. An element without a value leaves
			// any data field already stored for it untouched.
			if (obj != null) {
				// obj might be 0, which is still saved
				ZCDataField dataField = ZCDataField.getDataFieldForRecord(
						dataRecord.getPrimaryKey(), element.getPrimaryKey());
				// A new data field is inserted first and then given its page, element and record
				// ids before the value is set.
				if (dataField == null) {
					dataField = new ZCDataField();
					dataField.insertIntoDatabase();
					dataField.setPageId(element.getPageId());
					dataField.setElementId(element.getPrimaryKey());
					dataField.setRecordId(dataRecord.getPrimaryKey());
				} else {
					Log.d("Kestrel", "ZCDatafield load in PageEditController");
					dataField.load();
				}
				Log.d("Kestrel", "ZCDatafield save in PageEditController");
				dataField.setValue(obj);
				dataField.save();
			}
			
			// A subform with child records still in draft is reported as incomplete
			if (element.getDataType() == 18) {
				// Each child record still in draft and not downloaded from the server adds its own
				// error, so two such children give two "incomplete" messages.
				List subforms = Arrays.asList(ZCDataRecord.getChildDataRecordsForRecord(
						mRecordId, element.getDataSize(), element.getPrimaryKey(), false));
				for (Iterator iter = subforms.iterator(); iter.hasNext();) {
					final ZCDataRecord record = (ZCDataRecord)iter.next();
					record.load();
					
					if (record.isDraft() && !record.isDownloadedFromServer()) {
						errors.add(element.getLabel() + " incomplete.");
					}
				}				
			}
		}

		// obtain a new location if possible
		ZCLocation location = new ZCLocation();
		// The modified location is set on every save and stays empty when the location helper
		// throws.
		try {
			location.setLocation(LocationHelper.getInstance().getLocation());
		} catch (LocationHelperException e) {
		}
		dataRecord.setModifiedLocation(location);

		String[] errorArray;

		// The record is finalized only with no errors. The updateAll refresh applies to newly
		// inserted records only.
		if (errors.size() > 0) {
			dataRecord.setIsDraft(true);
			errorArray = (String[]) errors.toArray(new String[errors.size()]);
		} else {
			if (isAdding) {
				updateAll();
			}
			dataRecord.setIsDraft(false);
			errorArray = null;
		}

		// Applied after the error check, so a draft save still returns any validation errors while
		// keeping the record in draft.
		if (keepInDraftMode) {
			dataRecord.setIsDraft(true);
		}

		dataRecord.setIsDownloadedFromServer(false);
		
		// Only records without a parent record store the javascript state that the constructor
		// reads back.
		if (mParentRecordId == 0) {
			try {
				// Stores the whole object at the parent name path, so globals set under it can be
				// restored on the next load.
				String str = (String)ZCFormula.eval("JSON.stringify(" + mParentNamePath + ")");
				dataRecord.setJavascriptState(str);
			} catch (ZCFormulaException e) {
				e.printStackTrace();
			}
		}
		
		dataRecord.save();
		mPageDirty = false;

		return errorArray;
	}

	/**
	 * Inserts into or removes from the display list at matching indexes of both parallel lists,
	 * then marks that index and all later sections as changed. It does nothing when the element's
	 * showing flag already equals the requested state.
	 */
	private void setDisplay(boolean shouldDisplay, long elementId) {
		ZLog.d("PageEditController", String.format(Locale.US, "ShouldShow %d %s", elementId, Boolean.toString(shouldDisplay)));
		ZCElement e = (ZCElement) mElementDictionary.get(elementId);
		int sortOrder = e.getSortOrder();
		if (e.isShowing().booleanValue() != shouldDisplay) {
			// Remove the element from, or insert it into, the display order
			// and mark the following sections as changed.
			if (shouldDisplay == false) {
				// Searches backwards from the element's sort order, clamped to the last index,
				// because its display position can only be at or before that index.
				if (sortOrder >= mDisplayIndexArray.size()) {
					sortOrder = (mDisplayIndexArray.size() - 1);
				}
				for (int i = sortOrder; i >= 0; i--) {
					final long dId = ((Long) mDisplayIndexArray.get(i)).longValue();
					if (dId == elementId) {
						mDisplayIndexArray.remove(i);
						mSectionChangedArray.remove(i);
						setSectionChanged(i);
						break;
					}
				}
			} else {
				ZLog.d("PageEditController", String.format(Locale.US, "displayIndexArray count=%d", mDisplayIndexArray.size()));
				// Example: shown sort orders [0, 1, 3] and an element with sort order 2. The scan
				// starts at index 2, passes sort order 3, stops at index 1 (sort order 1), and
				// inserts at 2. With an empty list, i becomes -1 and the insert goes to 0.
				int i = sortOrder;
				if (i >= mDisplayIndexArray.size()) {
					i = mDisplayIndexArray.size() - 1;
				}
				for (; i >= 0; i--) {
					final ZCElement wc = (ZCElement) mElementDictionary.get(mDisplayIndexArray.get(i));
					if (wc.getSortOrder() < sortOrder) {
						break;
					}
				}
				
				// Moves past the last element with a lower sort order, so the new element goes
				// right after it.
				i++;
				
				ZLog.v("PageEditController", String.format(Locale.US, "i=%d", i));
				mDisplayIndexArray.add(i, elementId);
				mSectionChangedArray.add(i, true);
				setSectionChanged(i);
			}
			e.setIsShowing(shouldDisplay);
			ZLog.d("PageEditController", String.format(Locale.US, "In setDisplay forId=%d, count=%d", elementId, mDisplayIndexArray.size()));
		}
	}
	
	/**
	 * Marks every section from the given index to the end, because later entries have all shifted.
	 */
	private void setSectionChanged(int indexToChange) {
		for (int index = indexToChange; index < mSectionChangedArray.size(); index++) {
			ZLog.v("PageEditController", String.format(Locale.US, "Setting section %d to YES", index)); 
			mSectionChangedArray.set(index, true);
		}
	}

	public void updateAll() {
		if (mDataChangedListener != null) {
			mDataChangedListener.onDataChanged();
		}
	}
	
	/**
	 * Publishes an element's value to the formula engine twice: as a global named after the
	 * element and as a property under the parent name path. Option types become numeric codes,
	 * locations and maps become objects, and images become 1. Elements with an option list also
	 * get ZCDisplayValue_ and ZCDisplayKey_ strings. Any formula error stops the remaining
	 * assignments and is only printed.
	 */
	private void createJavascriptObjectForElement(ZCElement element, Object dataObject) {
		try {
			if ((element.getDataType() == 9) ||
			(element.getDataType() == 7) ||
			(element.getDataType() == 8)) {
				// Loads the option list on demand, since both the bitmask and the sort order
				// lookups need it.
				if ((element.getOptionList() == null) && (element.getOptionListId() > 0)) {
					// Initialize the ZCOptionList
					element.setOptionList(new ZCOptionList(element.getOptionListId()));
				}
				int selection = 0;
				if (element.getDataType() == 9) {
					if ((dataObject instanceof HashMap) && (element.getOptionList() != null)) {
						// Bitmask of values; lists of 31 or more options yield their size
						HashMap values = (HashMap)dataObject;
						// A list of 31 or more options publishes its size instead of a bitmask,
						// keeping the sum within an int.
						int maxBit = element.getOptionList().size();
						selection = maxBit;
						if (maxBit < 31) {
							int index = -1; 
							int tmpSelection = 0;
							
							for (Iterator iter = values.keySet().iterator(); iter.hasNext();) {
								String k = (String)iter.next();
								index = element.getOptionList().getSortOrderForKey(k);
								if (index >= 0) {
									// The option at sort order i sets bit maxBit-1-i. For example,
									// with 4 options, the keys at sort orders 0 and 2 give 8 + 2 =
									// 10.
									tmpSelection += Math.pow(2.0, maxBit - 1.0 - index);
								}
							}
							selection = tmpSelection;
						}
					}
					ZCFormula.set(String.format(Locale.US, "%s=%d", element.getName(), selection), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), selection), true);
				} else {
					// PICKLIST, CHOICE_LIST
					int sortOrder = -1;
					// An unset value or an unknown key publishes -1.
					if ((dataObject instanceof String) && (element.getOptionList() != null)) {
						String key = (String)dataObject;
						sortOrder = element.getOptionList().getSortOrderForKey(key);
					} 
					
					ZCFormula.set(String.format(Locale.US, "%s=%d", element.getName(), sortOrder), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), sortOrder), true);
				}
			} else if (dataObject == null) {
				// A null value is published only as the bare global; the copy under the parent
				// name path is not updated.
				ZCFormula.set(String.format(Locale.US, "%s=null", element.getName()));
			} else {
				// Type 37 values are parsed only when stored as strings; other value types for
				// this element publish nothing in this branch.
				if (element.getDataType() == 37) {
					if (dataObject instanceof String) {
					final String locStr = (String)dataObject;
					ZCFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), true);

					// Each field reads the text after its label up to the next comma and defaults
					// to 0. For example, "Latitude:12.5,Longitude:-3" gives latitude 12.5 and
					// longitude -3.
					String latStr = "0";
					Pattern p = Pattern.compile("Latitude:([^,]*)"); 
					Matcher m = p.matcher(locStr);  //Get lat
					if (m.find() && m.group(1).length() != 0) {//Found MATCH
						latStr = toJavascriptNumber(m.group(1));
					}					
					ZCFormula.set(String.format(Locale.US, "%s.latitude=%s", element.getName(), latStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", getParentNamePath(), element.getName(), latStr), true);
					
					String lonStr = "0";
					p = Pattern.compile("Longitude:([^,]*)");
					m = p.matcher(locStr);
					if (m.find() && m.group(1).length() != 0) {//Found MATCH
						lonStr = toJavascriptNumber(m.group(1));
					}					
					ZCFormula.set(String.format(Locale.US, "%s.longitude=%s", element.getName(), lonStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", getParentNamePath(), element.getName(), lonStr), true);

					String altStr = "0";
					p = Pattern.compile("Altitude:([^,]*)");
					m = p.matcher(locStr);
					if (m.find() && m.group(1).length() != 0) {//Found MATCH
						altStr = toJavascriptNumber(m.group(1));
					}					
					ZCFormula.set(String.format(Locale.US, "%s.altitude=%s", element.getName(), altStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.altitude=%s", getParentNamePath(), element.getName(), altStr), true);
					
					String spdStr = "0";
					p = Pattern.compile("Speed:([^,]*)");
					m = p.matcher(locStr);
					if (m.find() && m.group(1).length() != 0) {//Found MATCH
						spdStr = toJavascriptNumber(m.group(1));
					}					
					ZCFormula.set(String.format(Locale.US, "%s.speed=%s", element.getName(), spdStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.speed=%s", getParentNamePath(), element.getName(), spdStr), true);
					
					String accStr = "0";
					p = Pattern.compile("Accuracy:([^,]*)");
					m = p.matcher(locStr);
					if (m.find() && m.group(1).length() != 0) {//Found MATCH
						accStr = toJavascriptNumber(m.group(1));
					}					
					ZCFormula.set(String.format(Locale.US, "%s.accuracy=%s", element.getName(), accStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.accuracy=%s", getParentNamePath(), element.getName(), accStr), true);
					}
				} else if (dataObject instanceof String) {
					if (element.getDataType() == 2) {
						// Type 2 text is published as a bare number when it parses, for example
						// "42" as 42, and otherwise as a quoted string.
						final String numStr = toJavascriptNumber((String)dataObject);
						ZCFormula.set(String.format(Locale.US, "%s=%s", element.getName(), numStr), true);
						ZCFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), numStr), true);
					} else {
						ZCFormula.set(String.format(Locale.US, "%s=\"%s\"",
								element.getName(), Util.escapeForJavascript((String)dataObject)), true);
						ZCFormula.set(String.format(Locale.US, "%s.%s=\"%s\"",
								getParentNamePath(), element.getName(), Util.escapeForJavascript((String)dataObject)), true);
					}
				} else if (dataObject instanceof Date) {
					Date date = (Date) dataObject;
					// Date's getYear counts from 1900, and its month is zero-based like
					// javascript's, so 1900 is added back and the month passed as is.
					ZCFormula.set(String.format(Locale.US, "%s=new Date(%d,%d,%d,%d,%d,%d,0)", element.getName(),
							(date.getYear()+1900), date.getMonth(), date.getDate(),
							date.getHours(), date.getMinutes(), date.getSeconds()), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=new Date(%d,%d,%d,%d,%d,%d,0)", getParentNamePath(), element.getName(), 
							(date.getYear()+1900), date.getMonth(), date.getDate(),
							date.getHours(), date.getMinutes(), date.getSeconds()), true);
				} else if (dataObject instanceof Number) {
					// Uses the number's toString form, so 2.75 stays 2.75.
					ZCFormula.set(String.format(Locale.US, "%s=%s", element.getName(), dataObject), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), dataObject), true);
				} else if (dataObject instanceof Boolean) {
					// Booleans become 1 or 0.
					ZCFormula.set(String.format(Locale.US, "%s=%d", element.getName(), ((Boolean)dataObject) ? 1 : 0), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), ((Boolean)dataObject) ? 1 : 0), true);
				} else if (dataObject instanceof Map) {
					// Values should be of type String
					ZCFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), true);

					// Each entry becomes a quoted string property; entries with null values are
					// skipped.
					for (Iterator iter = ((Map)dataObject).entrySet().iterator(); iter.hasNext();) {
						final Map.Entry entry = (Map.Entry)iter.next();
						final String key = (String)entry.getKey();
						final String value = (String)entry.getValue();
						if (value != null) {
							final String escapedValue = Util.escapeForJavascript(value);
							ZCFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", element.getName(), key, escapedValue), true);
							ZCFormula.set(String.format(Locale.US, "%s.%s.%s=\"%s\"", getParentNamePath(), element.getName(), key, escapedValue), true);
						}
					}
					
				} else if (dataObject instanceof ZCEsri) {
					ZCFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), true);

					final ZCEsri esri = (ZCEsri) dataObject;

					final Location loc = esri.getLocation();
					String latStr = "null";
					String lonStr = "null";
					if (loc != null) {
						// Coordinates are published as quoted strings with six decimals, for
						// example 12.5 as "12.500000", and as null without a location.
						latStr = String.format(Locale.US, "\"%f\"", loc.getLatitude());
						lonStr = String.format(Locale.US, "\"%f\"", loc.getLongitude());
					}
					
					final String objectId = esri.getObjectId() == null ? "null" : "\"" + Util.escapeForJavascript(esri.getObjectId()) + "\"";
					final String globalId = esri.getGlobalId() == null ? "null" : "\"" + Util.escapeForJavascript(esri.getGlobalId()) + "\"";
					
					ZCFormula.set(String.format(Locale.US, "%s.latitude=%s", element.getName(), latStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", getParentNamePath(), element.getName(), latStr), true);
					
					ZCFormula.set(String.format(Locale.US, "%s.longitude=%s", element.getName(), lonStr), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", getParentNamePath(), element.getName(), lonStr), true);
					
					ZCFormula.set(String.format(Locale.US, "%s.objectId=%s", element.getName(), objectId), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.objectId=%s", getParentNamePath(), element.getName(), objectId), true);
					
					ZCFormula.set(String.format(Locale.US, "%s.globalId=%s", element.getName(), globalId), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s.globalId=%s", getParentNamePath(), element.getName(), globalId), true);
				} else if ((dataObject instanceof Bitmap) || (dataObject instanceof ZCBitmap)) {
					//For images we just need to mark as 1.
					ZCFormula.set(String.format(Locale.US, "%s=%d", element.getName(), 1), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), 1), true);
				} else {
					// Any other value type is published only as 1.
					ZCFormula.set(String.format(Locale.US, "%s=1", element.getName()), true);
					ZCFormula.set(String.format(Locale.US, "%s.%s=1", getParentNamePath(), element.getName()), true);
				}
			}
			
			// Runs for every element with an option list, whatever its type, so formulas can read
			// the shown text and the key text of the selection. Both become "" when unset.
			if (element.getOptionListId() > 0) {
				// For dependent option lists
				String dependentDisplay = "\"\"";
				if (dataObject == null) {
					dependentDisplay = "\"\"";
				} else {
					dependentDisplay = String.format("\"%s\"", 
							Util.escapeForJavascript(element.getDisplayData(dataObject)));
				}
				
				String dependentKey = "\"\"";
				if (dataObject == null) {
					dependentKey = "\"\"";
				} else {
					dependentKey = String.format("\"%s\"", 
							Util.escapeForJavascript(element.getDisplayData(dataObject, true)));
				}

				ZCFormula.set(String.format(Locale.US, "ZCDisplayValue_%s = %s", element.getName(), dependentDisplay), true);
				ZCFormula.set(String.format(Locale.US, "%s.ZCDisplayValue_%s = %s", getParentNamePath(), element.getName(), dependentDisplay), true);

				ZCFormula.set(String.format(Locale.US, "ZCDisplayKey_%s = %s", element.getName(), dependentKey), true);
				ZCFormula.set(String.format(Locale.US, "%s.ZCDisplayKey_%s = %s", getParentNamePath(), element.getName(), dependentKey), true);
			}  
		} catch (ZCFormulaException e) {
			e.printStackTrace();
		}
	}
	
	public String getParentNamePath() {
		return mParentNamePath;
	}
	
	// Numeric text becomes a javascript number, anything else a javascript string
	private static String toJavascriptNumber(String value) {
		// Only the trimmed text is tested; the quoted fallback escapes the original, untrimmed
		// value.
		final String trimmed = value.trim();
		if (NUMBER_LITERAL.matcher(trimmed).matches()) {
			return trimmed;
		}
		return "\"" + Util.escapeForJavascript(value) + "\"";
	}
	
	/**
	 * Returns null when the element has no link, or when a local pdf file does not exist.
	 */
	private Intent getAttachmentIntent(ZCElement element) {
		Intent intent = null;
		// get attachment link
		String link = element.getAttachmentLink();
		if (link != null) {
			// local pdfs are opened from their file, everything else by its link
			if (link.startsWith("http") || !link.endsWith(".pdf")) {
				// Links starting with http are opened through their URI even when they end in
				// .pdf; only other .pdf paths are treated as local files.
				Uri uri = Uri.parse(link);
				intent = new Intent(Intent.ACTION_VIEW, uri);
			} else {
				File f = new File(link);
				if (f.exists()) {
					Uri uri = Uri.fromFile(f);
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/pdf");
					// Local pdfs are opened by file URI with an explicit pdf type.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			}
		}
		return intent;
	}
	
	/**
	 * Can change after savePageData, which replaces a negative id with the id of the newly
	 * inserted record.
	 */
	public long getRecordId() {
		return mRecordId;
	}
}
