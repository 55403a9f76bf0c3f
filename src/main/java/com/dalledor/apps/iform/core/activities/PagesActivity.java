/*
 * Lists the records of one page, either a top-level page or a subform under a parent record and
 * element, through PagesController and PagesListAdapter. Row 0 of the list is not a record, so
 * record indexes are list positions minus one. editPage prepares the javascript formula state
 * before opening PageEditActivity: for a top-level page it resets the state and declares an object
 * named after the page, and for a subform it makes sure an array exists with an object at the
 * record's index. When an editor returns, the list is refreshed and, in editor mode, the new
 * record count is written into the parent controller's element. In batch mode the next record
 * opens automatically.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.util.BluetoothDiscovery;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;
import com.dalledor.apps.iform.core.widget.PagesController;
import com.dalledor.apps.iform.core.widget.PagesListAdapter;

import java.util.HashMap;
import java.util.Locale;

/**
 * PagesActivity -- Lists the records of a page.
 *
 */
public class PagesActivity extends ListActivity {

    PagesController mController;
    private long mPageId;
    private long mParentRecordId;
    private long mParentElementId;
    private String mParentNamePath;
    private boolean mIsEditor = false;
    private boolean mIsMany = true;
    private boolean mIsBatchMode = false;
    /**
     * List position of the last long-pressed row, row 0 included; the context menu handlers
     * subtract one to get the record index.
     */
    int recordPosition = 0;
    /**
     * Set only in editor mode; onContextItemSelected and onActivityResult write the record count
     * back through it.
     */
    private PageEditController mEditingPageEditController;
    private ZCElement mEditingElement;
    /**
     * False for single-record subforms, and then onPrepareOptionsMenu hides the plus item.
     */
    private Boolean plusIconState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);

        Intent intent = getIntent();
        mPageId = intent.getLongExtra("PageId", -1);
        mParentRecordId = intent.getLongExtra("ParentRecordId", 0);
        mParentElementId = intent.getLongExtra("ParentElementId", 0);
        mIsEditor = intent.getBooleanExtra("IsEditor", false);
        mIsMany = intent.getBooleanExtra("IsSubFormMany", true);
        mIsBatchMode = intent.getBooleanExtra("IsBatchMode", false);
        // A parent name path is read only when there is a parent record; a top-level page uses its
        // own page name, set just below.
        mParentNamePath = mParentRecordId == 0 ? null : intent.getStringExtra("ParentNamePath");

        mController = new PagesController(mPageId, mParentRecordId, mParentElementId, mParentNamePath);

        if (mParentRecordId == 0) {
            mParentNamePath = mController.getPage().getName();
        }

        setTitle(intent.getStringExtra("FormName"));

        final ListView listView = this.getListView();
        listView.setAdapter(new PagesListAdapter(this, mController));
        listView.setOnItemClickListener(new OnDebouncedItemClickListener() {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping row 0 does nothing.
                if (position != 0) {
                    editPage(position - 1);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                if (position != 0) {
                    ZCDataRecord record = mController.getItem(position - 1);
                    record.load();
                    // Records with a positive server id and a positive parent id cannot be
                    // deleted; both branches consume the long press.
                    if (record.getServerId() <= 0 || record.getParentId() <= 0) {
                        recordPosition = position;
                        listView.showContextMenu();
                        handled = true;
                    } else {
                        Toast.makeText(PagesActivity.this, "Delete is not allowed (Record owned by server).", Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }

                return handled;
            }
        });

        registerForContextMenu(listView);

        if (mIsEditor) {
            // Takes the controller and element recorded by PageEditController, so the count
            // written back lands in the element that opened this list.
            PageEditController.EditingInfo info = PageEditController.getEditingInfo();
            mEditingPageEditController = info.controller;
            mEditingElement = info.element;
        }

        Util.prepareActionBar(this, mController.getPage().getLabel());
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView backgroundImageView = (ImageView)this.findViewById(R.id.list_background);
        Bitmap backgroundForListView = ZCCompanyInfo.getSharedCompanyInfo().getAppBackground();
        if(backgroundForListView != null) {
            backgroundImageView.setImageBitmap(backgroundForListView);
        }
        // With no records, add a new record immediately.
        // For single-record subforms, hide the plus button and open the existing record.
        if (mController.getCount() == 0) {
            // A page with no records opens a new one at once. A single-record subform with exactly
            // one record opens it directly; with more than one, it only lists them.
            editPage(-1);
        } else if (!mIsMany) {
            plusIconState = false;
            if (mController.getCount() == 1) {
                editPage(0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_page_list_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HashMap<Integer, Integer> menuIconMap = new HashMap<Integer, Integer>();
        menuIconMap.put(R.id.activity_page_list_action_plus, R.drawable.action_bar_plus);
        menuIconMap.put(R.id.activity_page_list_action_map, R.drawable.action_bar_map);
        Util.prepareActionBarMenuItems(this, menu, menuIconMap);

        // The map is offered only for top-level pages.
        menu.findItem(R.id.activity_page_list_action_map).setVisible(
                mParentRecordId == 0); // Show map only when top page is being opened.
        menu.findItem(R.id.activity_page_list_action_plus).setVisible(plusIconState);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else if (itemId == R.id.activity_page_list_action_plus) {
            editPage(-1);
        } else if (itemId == R.id.activity_page_list_action_map) {
            // The map needs a network connection; when it opens, this list is finished and
            // replaced by it.
            if (Util.isNetworkAvailable(this)) {
                Intent intent = new Intent(this, PagesMapActivity.class);
                intent.putExtra("PageId", mPageId);
                intent.putExtra("FormName", getIntent().getStringExtra("FormName"));
                startActivity(intent);
                finish();
            } else {
                Util.displayToast(this, getResources().getString(R.string.msg_map_requires_internet));
            }
        }
        // Plus and map leave handled false, so the superclass still sees those items.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getMenuInfo();
        int itemId = item.getItemId();
        if (itemId == R.id.delete) {
            // For example, a long press on list row 3 deletes record index 2.
            mController.deleteRecord(recordPosition - 1);
            // Refresh editing controller if this page belongs to a parent editing controller.
            if (mIsEditor && mEditingPageEditController != null) {
                PagesListAdapter adapter = (PagesListAdapter)this.getListView().getAdapter();
                adapter.refresh();
                // The adapter count includes row 0, so 4 rows mean 3 records.
                int newCount = adapter.getCount() - 1;
                mEditingPageEditController.saveObject(newCount, mEditingElement.getPrimaryKey());
            }
        } else if (itemId == R.id.print) {
            mController.getItemId(recordPosition-1);
            Intent intent = new Intent(this.getApplicationContext(), BluetoothDiscovery.class);
            // Passes the record id of the long-pressed row to BluetoothDiscovery for printing.
            intent.putExtra("printRecordId", mController.getItemId(recordPosition-1));

            startActivity(intent);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.page_item, menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops the location updates that editPage started with locate.
        LocationHelper.getInstance().stopUpdatingLocation();

        PagesListAdapter adapter = (PagesListAdapter)this.getListView().getAdapter();
        adapter.refresh();
        int newCount = adapter.getCount() - 1;

        // Refresh editing controller if this page belongs to a parent editing controller.
        if (mIsEditor && mEditingPageEditController != null) {
            mEditingPageEditController.saveObject(newCount, mEditingElement.getPrimaryKey());
        }

        // Closes the list when no records remain, for example after a new record is discarded on
        // an empty page, and always for single-record subforms.
        if (newCount == 0 || !mIsMany) {
            finish();
        } else if (resultCode == RESULT_OK && mIsBatchMode) {
            // Batch mode chains only on RESULT_OK, which setResultAndFinish always sends with a
            // Position extra.
            int position = data.getIntExtra("Position", -2);
            if (position == -1) {
                // -1 means 'success on new dataRecord' result. Add new dataRecord again
                editPage(-1);
            } else if (position >= 0 && position < --newCount) {
                // Open the next existing record.
                editPage(position + 1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Position -1 means a new record, sent with id -999 and request code 0; an existing record
     * uses the controller's id and code 1. onActivityResult here does not read the request code.
     */
    final void editPage(int position) {

        LocationHelper.getInstance().locate(this);
        Intent intent = new Intent(this, PageEditActivity.class);
        intent.putExtra("Position", position);
        intent.putExtra("PageId", mPageId);
        intent.putExtra("ParentRecordId", mParentRecordId);
        intent.putExtra("ParentElementId", mParentElementId);
        long recordId;
        if (position == -1) {
            recordId = -999L;
        } else {
            recordId = mController.getItemId(position);
        }
        intent.putExtra("RecordId", recordId);
        if (mParentRecordId == 0) {
            try {
                // A top-level edit starts from an empty javascript state holding only the page's
                // object, and that name is passed on as the parent path.
                ZCFormula.clearJavascriptState();
                // Create a top-level object in the javascript state:
                String namePath = mController.getPage().getName();
                ZCFormula.set(String.format(Locale.US,"var %s = new Object();", namePath), true);
                intent.putExtra("ParentNamePath", namePath);
            } catch (ZCFormulaException exception) {
                exception.printStackTrace();
            }
        } else if (mParentNamePath != null) {
            try {
                int count = mController.getCount();
                if (count == 0) {
                    // The first subform record creates the array at the parent path.
                    ZCFormula.evalSaveState(mParentNamePath + " = new Array;");
                }
                int internalIndex = -1;
                // A new record is appended at index count. An existing record uses its stored
                // internal index, or its list index when that is -1.
                int index = position == -1 ? count : position;
                if (position >= 0) {
                    ZCDataRecord record = mController.getItem(position);
                    record.load();
                    internalIndex = record.getInternalIndex();
                }
                if (internalIndex == -1) {
                    internalIndex = index;
                }

                String idx = String.format(Locale.US,"[%d]", internalIndex);
                // With parent path "order.lines" and index 2, the statement creates order.lines[2]
                // only if it is undefined, sets order.lines.index = 2, and passes "order.lines[2]"
                // on, which is the path removeJavascript later splices.
                String jsStr = String.format(Locale.US,"if (typeof %s%s == 'undefined') %s%s = new Object(); %s.index = %d;",
                        mParentNamePath, idx, mParentNamePath, idx, mParentNamePath, internalIndex);
                ZCFormula.set(jsStr, true);
                String namePath = String.format(Locale.US,"%s%s", mParentNamePath, idx);
                intent.putExtra("ParentNamePath", namePath);
            } catch (ZCFormulaException exception) {
                // A formula failure is only printed, and the editor still starts.
                exception.printStackTrace();
            }
        }

        startActivityForResult(intent, recordId == -999L ? 0 : 1);
    }
}
