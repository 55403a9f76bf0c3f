/*
 * Shows the elements of one page record in a list and lets the user edit, save as a draft, or
 * submit them through a PageEditController built from the intent extras. Menu items and the footer
 * Done button follow the controller's read-only and editing flags and whether the page is
 * informative. mIsSaving disables Save while a save runs. Back and home both go through exitPage,
 * which may ask whether to save and, for a record being added (id -999), removes its entry from
 * the javascript state. Element editors are started with the item id as request code, and
 * onActivityResult uses that code as the element key.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.PageEditController;
import com.dalledor.apps.iform.core.widget.PageEditListAdapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PageEditActivity. Shows and edits the elements of a single page record.
 */
public class PageEditActivity extends ListActivity {

    /**
     * Holds the page, the record and the editing state; every menu and click decision below reads
     * its flags.
     */
    PageEditController mController;
    /**
     * True only while savePage or submitPage is running; onPrepareOptionsMenu uses it to disable
     * Save.
     */
    private boolean mIsSaving = false;
    /**
     * Created only for pages that are not read-only, so it stays null otherwise and every use
     * checks for null.
     */
    private Button mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_edit);

        Intent intent = getIntent();
        // A record id of -999 marks a record being added; PagesActivity.editPage passes it for new
        // records.
        long pageId = intent.getLongExtra("PageId", -1);
        long recordId = intent.getLongExtra("RecordId", -1);
        long pRecordId = intent.getLongExtra("ParentRecordId", 0);
        long pElemId = intent.getLongExtra("ParentElementId", 0);
        String pNamePath = intent.getStringExtra("ParentNamePath");

        mController = new PageEditController(pageId, recordId, pRecordId, pElemId, pNamePath);

        // The location arrives as a string and is turned back into a ZCLocation only when present.
        String locStr = intent.getStringExtra("SelectedLocation");
        if (locStr != null) {
            ZCLocation location = new ZCLocation(locStr);
            mController.setSelectedLocation(location);
        }

        ListView listView = this.getListView();

        // Read-only pages get neither a Done button nor an item click listener, so their rows
        // cannot open editors.
        if (!mController.isReadOnly()) {
            mDoneButton = new Button(this);
            mDoneButton.setText(R.string.done_button);
            mDoneButton.setTextColor(Color.BLACK);
            mDoneButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An editing, non-informative page goes through submitPage, which may keep the
                    // screen open; otherwise the screen closes with RESULT_OK without saving.
                    if (mController.isEditing() && !mController.getPage().isInformative()) {
                        submitPage(v);
                    } else {
                        setResultAndFinish(RESULT_OK);
                    }
                }
            });
            listView.addFooterView(mDoneButton);

            listView.setOnItemClickListener(new OnDebouncedItemClickListener() {
                @Override
                public void onDebouncedItemClick(AdapterView<?> parent, View view,
                                                 int position, long id) {
                    // The intent is built for each tap, but the editor starts only while editing
                    // and when the controller returns one.
                    Intent intent = mController.getItemEditIntent(PageEditActivity.this, position);
                    if (mController.isEditing() && intent != null) {
                        // The row id becomes the request code, which onActivityResult reads as an
                        // element key; the int cast keeps only the low 32 bits of the id.
                        startActivityForResult(intent, (int) id);
                    }
                }
            });
        }

        // The footer is added before setAdapter, which Android versions before 4.4 require.
        listView.setAdapter(new PageEditListAdapter(this, mController, this.getListView()));

        Util.prepareActionBar(this, mController.getPage().getLabel());
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView backgroundImageView = (ImageView) this.findViewById(R.id.list_background);
        // When the shared company info has no background, the layout's own image is left in place.
        Bitmap backgroundForListView = ZCCompanyInfo.getSharedCompanyInfo().getAppBackground();
        if (backgroundForListView != null) {
            backgroundImageView.setImageBitmap(backgroundForListView);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_page_edit_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HashMap<Integer, Integer> menuIconMap = new HashMap<Integer, Integer>();
        menuIconMap.put(R.id.activity_page_edit_action_edit, R.drawable.action_bar_edit);
        menuIconMap.put(R.id.activity_page_edit_action_save, R.drawable.action_bar_save);
        Util.prepareActionBarMenuItems(this, menu, menuIconMap);

        // Edit shows only on writable pages that are not yet editing; choosing it calls setEditing
        // and invalidates the menu, so Save replaces it.
        menu.findItem(R.id.activity_page_edit_action_edit).setVisible(
                !mController.isReadOnly() && !mController.isEditing());
        // 'Save' is hidden for informative pages.
        menu.findItem(R.id.activity_page_edit_action_save).setVisible(
                !mController.isReadOnly() && mController.isEditing() && !mController.getPage().isInformative());
        // While a save is in progress, Save stays visible but is disabled, so it cannot be run
        // twice.
        menu.findItem(R.id.activity_page_edit_action_save).setEnabled(!mIsSaving);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        // The home button takes the same exitPage path as the back key, including the
        // unsaved-changes dialog.
        if (itemId == android.R.id.home) {
            exitPage();
        } else if (itemId == R.id.activity_page_edit_action_save) {
            savePage();
        } else if (itemId == R.id.activity_page_edit_action_edit) {
            mController.setEditing();
            invalidateOptionsMenu();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocationHelper.getInstance().locate(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After onRestart, onStart and onResume also run, so returning to this screen calls locate
        // more than once.
        LocationHelper.getInstance().locate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationHelper.getInstance().locate(this);
        EMApplication.refreshDateTimeFormat();
    }

    /**
     * Only a RESULT_OK from an element of data type 45 stores the returned "data" extra, under the
     * element key taken from the request code. Every result, including a cancel, still triggers
     * updateAll.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            ZCElement element = new ZCElement(requestCode);
            element.load();
            if (element.getDataType() == 45) {
                mController.saveObject(data.getExtras().get("data"), requestCode);
            }
        }
        Log.d("RESULT --- " , "DONE ");
        mController.updateAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Back is consumed here, so the default finish never runs and exitPage decides whether and
        // how to close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Asks only when the page is writable, dirty and not informative. Save stores a draft and then
     * closes, discard closes without saving, and neutral keeps the screen open. Both closing paths
     * use RESULT_FIRST_USER, which carries no Position extra.
     */
    private void exitPage() {
        // Informative pages are left without asking to save.
        if (!mController.isReadOnly() && mController.isPageDirty() && !mController.getPage().isInformative()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cancel_page_message);
            builder.setTitle(R.string.cancel_page_title);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.cancel_page_positive,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            savePage();
                            setResultAndFinish(RESULT_FIRST_USER);
                        }
                    });
            builder.setNegativeButton(R.string.cancel_page_negative,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            // On discard, a new record (id -999) has its javascript entry removed,
                            // because PagesActivity.editPage created that entry before this screen
                            // opened.
                            if (mController.getRecordId() == -999L) {
                                // rollback computation state
                                removeJavascript();
                            }
                            setResultAndFinish(RESULT_FIRST_USER);
                        }
                    });
            builder.setNeutralButton(R.string.cancel_page_neutral,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            // canceled
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            if (mController.getRecordId() == -999L) {
                // rollback computation state
                removeJavascript();
            }
            setResultAndFinish(RESULT_FIRST_USER);
        }
    }

    /**
     * If a page is being added then remove its entry from the javascript state.
     */
    final void removeJavascript() {
        // Only a path ending in [n] is affected. The greedy group splits at the last bracket, so
        // "order.lines[2]" becomes "order.lines.splice(2,1);" and the element at index 2 is
        // dropped. A top-level name with no index matches nothing, and nothing is removed.
        String locNamePath = mController.getParentNamePath();
        if (locNamePath != null) {
            Pattern pattern = Pattern.compile("(.*)\\[([0-9]+)\\]$");
            Matcher matcher = pattern.matcher(locNamePath);
            if (matcher.find()) {
                String locNamePathPrefix = matcher.group(1);
                String locIndex = matcher.group(2);
                // Remove the entry at this index from the array:
                String jsStr = String.format(Locale.US, "%s.splice(%s,1);", locNamePathPrefix, locIndex);
                try {
                    ZCFormula.set(jsStr, true);
                } catch (ZCFormulaException exception) {
                    // A formula failure is only printed, and the page still closes.
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * savePageData(false) returns null when the page is accepted; any messages are shown instead
     * and the screen stays open. The finally block re-enables Save and Done even if saving throws,
     * and it also runs after finish().
     */
    public void submitPage(View view) {

        mIsSaving = true;
        invalidateOptionsMenu();
        if (mDoneButton != null) {
            mDoneButton.setEnabled(false);
        }
        try {
            boolean isDone = true;
            if (mController.isEditing()) {
                String toastMessage[] = mController.savePageData(false);
                if (toastMessage != null) {
                    Util.handArrayMessage(PageEditActivity.this, toastMessage, EMApplication.getInstance().getApplicationContext().getString(R.string.form_saved_as_draft));

                    isDone = false;
                }
            }
            if (isDone) {
                setResultAndFinish(RESULT_OK);
            }
        } finally {
            mIsSaving = false;
            invalidateOptionsMenu();
            if (mDoneButton != null) {
                mDoneButton.setEnabled(true);
            }
        }
    }

    /**
     * Sets the result, with the page position for RESULT_OK, and finishes the activity.
     *
     * @param resultCode Result of activity, e.g. Activity.RESULT_OK.
     */
    final void setResultAndFinish(int resultCode) {
        // RESULT_OK echoes the "Position" extra this screen was started with; the other results
        // carry no data.
        ZLog.d("PageEditActivity", "Edit ended with result code: " + resultCode);
        if (resultCode == RESULT_OK) {
            // Send result back to parent:
            Intent intent = new Intent();
            // A missing extra gives -2, which PagesActivity's batch mode ignores, since only -1 or
            // a valid index chain to another record.
            int position = getIntent().getIntExtra("Position", -2);
            intent.putExtra("Position", position);
            setResult(resultCode, intent);
        } else {
            setResult(resultCode);
        }

        finish();
    }

    /**
     * Saves as a draft with savePageData(true) and always shows a message: the draft notice when
     * the result is null, or the returned messages otherwise.
     */
    final void savePage() {
        mIsSaving = true;
        invalidateOptionsMenu();
        try {
            String toastMessage[] = mController.savePageData(true);
            if (toastMessage == null) {
                Util.handleMessage(this, "", EMApplication.getInstance().getApplicationContext().getString(R.string.form_saved_as_draft));
            } else {
                Util.handArrayMessage(this, toastMessage, EMApplication.getInstance().getApplicationContext().getString(R.string.form_saved_as_draft));
            }
        } finally {
            mIsSaving = false;
            invalidateOptionsMenu();
        }
    }
}
