/*
 * Shows the printers found by a discovery run, lets the user pick one, and on OK prints a label by
 * filling a format stored on that printer with values from a saved form record. Discovery
 * callbacks append to three parallel lists (addresses, display names, discovery data) on the UI
 * thread, and the adapter draws rows from the names list. A row click stores that printer's
 * address and checks its radio button. OK connects on a worker thread, reads the format named by
 * the record's page, maps its variable fields to record values and prints them; the record id
 * comes from the launching intent.
 */
package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.FieldDescriptionData;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses start the discovery and pass themselves as the handler; this class only collects
 * results and prints.
 */
public abstract class DiscoveryResultList extends ListActivity implements DiscoveryHandler
{
	protected List<DiscoveredPrinter> discoveredPrinters = null;
	ListView mCompleteListView;
	CompleteListAdapter mListAdapter;
	/**
	 * mItems, mAddress and mSettings are appended together, so index i in each refers to the same
	 * printer and to list row i.
	 */
	List mItems;
	List mAddress;
	ArrayList mSettings;
	private Button okButton;
	
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.discovery_results);
        setProgressBarIndeterminateVisibility(true);
        initViews();
        mItems = new ArrayList();
        mSettings = new ArrayList();
        mAddress = new ArrayList();
        // The adapter keeps a reference to mItems itself, so names added later appear after
        // notifyDataSetChanged.
        mListAdapter = new CompleteListAdapter(DiscoveryResultList.this,mItems);
        Log.d("Arvenna","main activity");
        mCompleteListView.setAdapter(mListAdapter);
        Intent intent = getIntent();
        // Falls back to 0 when the intent carries no printRecordId extra.
        printRecordId = intent.getLongExtra("printRecordId", 0);
        Log.d("Arvenna","get record Id from discovery result = " + printRecordId);
    }
    
    /**
     * Called by the discoverer from its own thread; list and adapter changes are posted to the UI
     * thread because views may only be touched there.
     */
    public void foundPrinter(final DiscoveredPrinter printer) {
        runOnUiThread(new Runnable() {
            public void run() {
            	// Only printers with FRIENDLY_NAME add a row, settings and an address. The click
            	// handler indexes mAddress by row position.
            	if(printer.getDiscoveryDataMap().get("FRIENDLY_NAME")!=null){
            		mAddress.add(printer.address);
            		mItems.add(printer.getDiscoveryDataMap().get("FRIENDLY_NAME").toString());
            		mSettings.add(printer.getDiscoveryDataMap());
            	}
            	
            	// A new listener is set for every printer found; each one does the same thing, so
            	// whichever was set last handles clicks.
            	mCompleteListView.setOnItemClickListener(new OnItemClickListener() {

        			@Override
        			public void onItemClick(AdapterView adapterView, View view, int position,long id) {
        				Log.d("Arvenna", "on list item click(foundPrinter) = "+position);
        				mListAdapter.setSelectedIndex(position);
        				mListAdapter.notifyDataSetChanged();
        				address=(String) mAddress.get(position);
        				Log.d("Arvenna","selected Mac address = " + address);
        			}
        			
        		});
            	mListAdapter.notifyDataSetChanged();
            	
            }
        });
    }

    public void discoveryFinished() {
        runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    public void discoveryError(String message) {
        new UIHelper(this).showErrorDialogOnGuiThread(message);
    }

    private void initViews() {

		mCompleteListView = (ListView) findViewById(R.id.listview);
		mCompleteListView.setItemsCanFocus(false);
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View view) {
			sendZplOverBluetooth(address);
		}
		});
    }
    
	/**
	 * address is written by a row click and read by the OK button; selectedIndex is the row whose
	 * radio button is checked, -1 until a row is clicked.
	 */
	String address;
	int selectedIndex=-1;
	private String zplFileName;
	String zplFileAddress;
	private long printRecordId;
		
	/**
	 * Runs the connection and printing on a new thread so the blocking Bluetooth work stays off
	 * the UI thread.
	 */
	final void sendZplOverBluetooth( final String btMacAddress ) {
		
		
		new Thread(new Runnable() {
			public void run() {
				try {
					Connection printerConnection = new BluetoothConnectionInsecure(btMacAddress);
					
					Looper.prepare();
					printerConnection.open();
					ZebraPrinter printer = ZebraPrinterFactory.getInstance(printerConnection);
					// createListOfItems also sets zplFileAddress, so it must run before
					// printStoredFormat reads that field.
					Map variables = createListOfItems(printer);
					if (variables != null) {
						printer.printStoredFormat(zplFileAddress, variables);
					}
					Thread.sleep(500);
					printerConnection.close();
					Looper.myLooper().quit();
				} catch ( Exception e ) {
					Log.d("Arvenna","error mesage = " + e.getMessage());
                    e.printStackTrace();
                }
			}
		}).start();
	
	}
	
	
	
	// Maps the stored format's field numbers to the record values whose element names match the field names;
	// null when the stored format or a field cannot be read, so that no label is printed.
	final Map createListOfItems(ZebraPrinter printer) {

	Map namedVariables = new HashMap();

	// The record is loaded first because its page, its page id and its fields are all read from it
	// below.
	ZCDataRecord record = new ZCDataRecord(printRecordId); 
	record.load();
	ZCPage page = record.getPage();
	page.load();
	String referenceId3 = page.getReferenceId3();
	// The format name is the text after the first '='; for "x=LABEL.ZPL" it is "LABEL.ZPL", and
	// with no '=' indexOf gives -1, so the whole string is used.
	zplFileName = referenceId3.substring(referenceId3.indexOf("=")+1);
	ZCDataField[] fields = ZCDataField.getDataFieldsForRecord(printRecordId);
	HashMap elementsForPage = ZCElement.getElementsForPage(record.getPageId());
	
	try{
		// The name gets the printer drive prefix, so "LABEL.ZPL" becomes "E:LABEL.ZPL", the path
		// used both to read and to print the format.
		zplFileAddress = "E:" + zplFileName;
		byte[] formatBytes = printer.retrieveFormatFromPrinter(zplFileAddress);
		String zplData = new String(formatBytes, "utf8");
		// Each variable field found in the format text carries a name and a number.
		FieldDescriptionData[] printerFields = printer.getVariableFields(zplData);
		for(int i=0; i<printerFields.length; i++) {
			String printerFieldName = printerFields[i].fieldName;
			String printerFieldNumber = String.valueOf(printerFields[i].fieldNumber);
			// Every record field is loaded again for each printer field. If several record fields
			// match one name, the last match overwrites the earlier values, because they share a
			// key.
			for (ZCDataField field:fields){
				field.load();
				// Fields whose element is not on the record's page are skipped.
				ZCElement element = (ZCElement) elementsForPage.get(field.getElementId());
				if (element == null) {
					continue;
				}
				element.load();
				String elementName = element.getName();
				String qrCodeValue = element.getReferenceId1();
				// Fields with a null value are skipped, so that printer field gets no entry in the
				// map.
				if (elementName.equals(printerFieldName) && field.getValue() != null) {
					String fieldValue = field.getValue().toString();
					Log.d("Arvenna","element qr code = "+qrCodeValue);
					// The key is the format's field number as an Integer, the form
					// printStoredFormat takes its values in.
					namedVariables.put(Integer.parseInt(printerFieldNumber), fieldValue);
				}
			}
		}
	}
	catch( Exception e ) {
		Log.d("Arvenna","error mesage = " + e.getMessage());
		e.printStackTrace();
		namedVariables = null;
	}
	return namedVariables;
	}

	/**
	 * Draws one row per entry of the list passed in (mItems) and checks the radio button only in
	 * the row equal to the activity's selectedIndex.
	 */
	public class CompleteListAdapter extends BaseAdapter
	{
		private Activity mContext;
		private List mList;
		private LayoutInflater mLayoutInflater = null;

		public CompleteListAdapter(Activity context,List list)
		{
			mContext = context;
			mList= list;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mList.size();
		}

		
		public Object getItem(int position) 
		{
			return mList.get(position);
		}
		
		public long getItemId(int index) {
			return index;
		}
			
		/**
		 * Rows are recycled: a holder is made and stored in the tag only when a view is inflated,
		 * and reused views get their holder back from the tag.
		 */
		public View getView(final int i, View view, ViewGroup parent) {
	    
			Log.d("Arvenna", "getView position = "+i);

				
			CompleteListViewHolder viewHolder;

			if (view == null) {
				LayoutInflater layoutInflator =
				(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflator.inflate(R.layout.printer_item, null);
				viewHolder = new CompleteListViewHolder(view, i);   
				view.setTag(viewHolder);
				
				StringBuilder sb = new StringBuilder();
				for (String key : ((Map<String, String>) mSettings.get(i)).keySet()) {
					{
						sb.append(key);
						sb.append(": ");
						sb.append(((Map<String, String>) mSettings.get(i)).get(key));
						sb.append("\n");
					}	
				}
			}
			else{
				viewHolder = (CompleteListViewHolder)view.getTag();
			}
			
			// Set in both branches because a recycled row keeps the checked state of the row it
			// showed before.
			RadioButton rb = (RadioButton) view.findViewById(R.id.radiobutton);
			if(selectedIndex== i){
				rb.setChecked(true);
			}
			else rb.setChecked(false);
			
			
		    viewHolder.mTVItem.setText(((String) mList.get(i)));
		  
			return view;
		}

		/**
		 * Writes the activity's selectedIndex; the caller must then call notifyDataSetChanged for
		 * the radio buttons to redraw, as the row click does.
		 */
		public void setSelectedIndex(int ind)
		{
			selectedIndex = ind;
		}

	}

	/**
	 * Caches the row's text view so recycled rows skip the findViewById lookup.
	 */
	class CompleteListViewHolder {

		public TextView mTVItem;

		public CompleteListViewHolder(View base,final int index)
		{
			mTVItem = (TextView) base.findViewById(R.id.textview1);
		}
	}

}
