/*
 * Runs one sync on an AsyncTask worker. doInBackground reads the credentials and server settings
 * from the default preferences and configures the shared ServerProxy. It then logs in and switches
 * the database on the UI thread, waiting for that to finish. After that it runs the company-info,
 * upload, assignment and post-processing steps in order, each skipped once the task is cancelled.
 * Status strings reach the callback through publishProgress, and the collected success and error
 * messages are delivered in onPostExecute. The static helpers number, writeRow, writeRows and
 * writeEntries turn reply maps into database rows.
 */
package com.dalledor.apps.iform.core.server;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.DatabaseHelper;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCPageGroup;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.data.ZCUserGroup;
import com.dalledor.apps.iform.core.data.ZCUserPage;
import com.dalledor.apps.iform.core.server.gcm.GcmHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.xmlrpc.android.XMLRPCException;

/**
 * Logs in and synchronizes on a background thread: re-key of the database for a changed password,
 * company info (and a remote wipe it orders), upload of ready records, the
 * forms, option lists, records, lookups, users and groups the header assigns, then record
 * post-processing. Reply maps are keyed by the database's column names; replies that span tables
 * hold {table name: row} entries. Every run ends in exactly one of the callback's syncCompleted,
 * syncCancelled or openSSOWebView on the UI thread; a cancel stops it between steps.
 */
public class SyncHandler extends AsyncTask<ISyncCallback, String, Void> {

	/**
	 * Set on the worker at the start of doInBackground; read on the UI thread by onProgressUpdate,
	 * onPostExecute and onCancelled.
	 */
	private ISyncCallback _callback;
	private final ArrayList _successList = new ArrayList();
	/**
	 * Most errors end the run, but a failed attachment download is only added here. A run can
	 * therefore finish with a success message and errors together.
	 */
	private final ArrayList _errorList = new ArrayList();
	private Context _context;
	private ServerProxy _sp;
	/**
	 * Set only when login fails while the proxy's SSO flag is on. onPostExecute then opens the SSO
	 * web view, and the collected error is not delivered.
	 */
	private boolean _openSSO;

	@Override
	protected Void doInBackground(ISyncCallback... params) {
		assert params.length == 1;
		_callback = params[0];
		assert _callback != null;

		_context = _callback.getContext();
		_sp = ServerProxy.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		String username = prefs.getString("username", "");
		final String password = prefs.getString("password", "");
		boolean useSSL = prefs.getBoolean("useSSL", false);

		publishProgress(_context.getString(useSSL ? R.string.connecting_with_ssl : R.string.connecting_without_ssl));
		_sp.setServerName(prefs.getString("serverName", ""));
		_sp.setSSL(useSSL);
		// With the SSO flag on, the username and password from the preferences are not applied to
		// the proxy.
		if (!_sp.getSsoFlag()) {
			_sp.setUsername(username);
			_sp.setPassword(password);
		}
		// The GCM registration id is passed only when the Play Services check succeeds.
		if (GcmHelper.checkPlayServices(_context)) {
			_sp.setDeviceGcmRegistrationId(GcmHelper.getRegistrationId(_context));
		}
		try {
			_sp.login();
		} catch (XMLRPCException e) {
			e.printStackTrace();
			_openSSO = _sp.getSsoFlag();
			_errorList.add(e.getMessage());
			return null;
		}
		publishProgress(_context.getString(R.string.login_successful));
		EMApplication.setUserName(_sp.getUsername());
		// the forms screen reads the database on the UI thread, so the switch to this user's one and its re-key happen there
		FutureTask<Boolean> switchDatabase = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				EMApplication.getDatabaseHelper().initializeDatabase();
				if (Util.validatePassword(password)) return true;
				publishProgress(_context.getString(R.string.rekey_database));
				return EMApplication.getDatabaseHelper().rekeyDatabase();
			}
		});
		((Activity) _context).runOnUiThread(switchDatabase);
		try {
			// Blocks the worker until call() has run. An exception thrown inside call() also
			// surfaces here and ends the run.
			switchDatabase.get();
		} catch (Exception e) {
			// a cancel interrupts the wait
			_errorList.add(e.toString());
			return null;
		}

		try {
			// A cancel is checked between steps. Once cancelled, AsyncTask calls onCancelled
			// instead of onPostExecute, so the messages collected here are not delivered.
			if (!isCancelled()) downloadCompanyInfo();
			if (!isCancelled()) uploadRecords();
			if (!isCancelled()) downloadAssignments();
			if (!isCancelled()) postProcessRecords();
		} catch (RuntimeException e) {
			// XMLRPCException and faults of a reply both end the run with its message
			e.printStackTrace();
			// Some exceptions carry no message, so their toString is used instead.
			_errorList.add(e.getMessage() != null ? e.getMessage() : e.toString());
			return null;
		}
		_successList.add(_context.getString(R.string.synchronization_successful));
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Each publishProgress call here passes exactly one string.
		_callback.updateSyncStatus(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		if (_openSSO) {
			_callback.openSSOWebView();
		} else {
			_callback.syncCompleted(_successList, _errorList);
		}
	}

	@Override
	protected void onCancelled() {
		_callback.syncCancelled();
	}

	private void downloadCompanyInfo() {
		publishProgress(_context.getString(R.string.downloading_company_info));
		HashMap companyInfo = _sp.getCompanyInfoForUser();
		// REMOTE_WIPE 1 orders this device wiped; it is no column of ZCCompanyInfo
		if (number(companyInfo, "REMOTE_WIPE") == 1) {
			DatabaseHelper.emptyDatabase();
			_sp.postProcessingForRemoteWipe();
		}
		// Removed because writeRow would otherwise turn every remaining key into a column.
		companyInfo.remove("REMOTE_WIPE");
		// the log in may have opened another user's database
		ZCCompanyInfo.getNewSharedCompanyInfo();
		// A reply without VERSION throws NullPointerException here, which doInBackground's catch
		// turns into an error message.
		if (ZCCompanyInfo.shouldDownloadCompanyInfo(((Number) companyInfo.get("VERSION")).intValue())) {
			// The company row is always written with ID 1.
			companyInfo.put("ID", 1);
			writeRow("ZCCompanyInfo", companyInfo);
			ZCCompanyInfo.getNewSharedCompanyInfo();
		}
	}

	/**
	 * Records come parents first, each followed by its subtree; a parent's server id goes to its
	 * children before they are sent. A parent stays partly uploaded while a child is not sent.
	 */
	private void uploadRecords() {
		// Example: parent P has one ready child C. P is sent first and, since C is still unsent,
		// is marked partly uploaded and kept here. C is sent later in the loop, so the second pass
		// finds no ready child and marks P uploaded.
		ArrayList<ZCDataRecord> partial = new ArrayList<ZCDataRecord>();
		for (ZCDataRecord record : ZCDataRecord.getUploadDataRecords()) {
			record.load();
			// Drafts are not sent, so a parent with a ready draft child stays partly uploaded.
			if (record.isDraft()) continue;
			// A reply without SERVER_ID throws NullPointerException, which ends the run.
			long serverId = ((Number) _sp.sendRecordToServer(record).get("SERVER_ID")).longValue();
			if (record.isDownloadedFromServer()) {
				// A downloaded record sent back is queued under ACTION_REMOVE; postProcessRecords
				// then reports it to removeRecordAssignments.
				ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(serverId, ZCRecordPostProcessing.ACTION_REMOVE);
			}
			record.setServerId(serverId);
			record.setUploadStatus(ZCDataRecord.hasReadyChildDataRecordForRecord(record.getPrimaryKey())
					? ZCDataRecord.UPLOAD_STATUS_PARTIALLY_UPLOADED : ZCDataRecord.UPLOAD_STATUS_UPLOADED);
			if (record.getUploadStatus() == ZCDataRecord.UPLOAD_STATUS_PARTIALLY_UPLOADED) partial.add(record);
			record.saveIgnoreModifiedDate(false);
			ZCDataRecord.replaceServerParentId(record.getPrimaryKey(), (int) serverId);
		}
		for (ZCDataRecord record : partial) {
			record.load();
			if (!ZCDataRecord.hasReadyChildDataRecordForRecord(record.getPrimaryKey())) {
				record.setUploadStatus(ZCDataRecord.UPLOAD_STATUS_UPLOADED);
				record.saveIgnoreModifiedDate(false);
			}
		}
	}

	private void downloadAssignments() {
		publishProgress(_context.getString(R.string.downloading_company_assignments));
		// Each expected table starts with an empty list, so the loops below see an empty list when
		// the server lists none. A table name outside these seven makes header.get return null,
		// and the add then throws.
		HashMap<String, ArrayList<HashMap>> header = new HashMap<String, ArrayList<HashMap>>();
		for (String table : new String[] {"ZCPage", "ZCOptionList", "ZCDataRecord", "ZCUser", "ZCUserPage", "ZCUserGroup", "ZCPageGroup"}) {
			header.put(table, new ArrayList<HashMap>());
		}
		for (Object entry : _sp.getHeaderForUser()) {
			for (Object table : ((HashMap) entry).keySet()) {
				header.get(table).add((HashMap) ((HashMap) entry).get(table));
			}
		}

		ArrayList<Long> pageIds = new ArrayList<Long>();
		// pageIds holds every assigned page, downloaded or not, so deletePagesNotAssigned removes
		// only pages that are no longer assigned.
		for (HashMap page : header.get("ZCPage")) {
			long pageId = number(page, "ID");
			pageIds.add(pageId);
			if (ZCPage.shouldDownloadPage(pageId, (int) number(page, "VERSION"))) {
				// The old page is deleted before its rows are written again.
				new ZCPage(pageId).deleteFromDatabase();
				writeEntries(_sp.getPageFromServer(pageId, false));
				downloadAttachments(pageId);
				for (Object dependency : _sp.getPageElementDependencyFromServer(pageId)) {
					writeRow("ZCElementDependency", (HashMap) dependency);
				}
			}
			// A cancel here skips the remaining pages and also skips the deletion of unassigned
			// pages.
			if (isCancelled()) return;
		}
		ZCPage.deletePagesNotAssigned(pageIds);

		publishProgress(_context.getString(R.string.downloading_option_list));
		for (HashMap optionList : header.get("ZCOptionList")) {
			long optionListId = number(optionList, "OPTION_LIST_ID");
			if (ZCOptionList.shouldDownloadOptionList(optionListId, (int) number(optionList, "VERSION"))) {
				// The list's old options are deleted first, so options dropped on the server do
				// not remain.
				EMApplication.getWriteableDatabase().delete("ZCOptions", "OPTION_LIST_ID=?", new String[] { Long.toString(optionListId) });
				writeEntries(_sp.getOptionListFromServer(optionListId));
				ZCOptionList.processSegmentedOptionList(optionListId);
			}
		}
		if (isCancelled()) return;

		publishProgress(_context.getString(R.string.downloading_record));
		ArrayList<HashMap> records = new ArrayList<HashMap>();
		for (HashMap record : header.get("ZCDataRecord")) {
			// Header records pass the shouldDownloadRecord filter; lookups are added below without
			// that filter.
			if (ZCDataRecord.shouldDownloadRecord(number(record, "SERVER_ID"), number(record, "PAGE_ID"))) {
				records.add(record);
			}
		}
		ArrayList<Long> lookupPageIds = new ArrayList<Long>();
		// Lookup pages come from the local database, which by now holds the pages written above.
		Cursor c = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCPage WHERE IS_LOOKUP=1", null);
		try {
			while (c.moveToNext()) {
				lookupPageIds.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		Object[] lookups = _sp.getLookupHeaderForUser(lookupPageIds);
		if (lookups != null) {
			for (Object lookup : lookups) {
				// a lookup that changed is replaced as a whole
				long recordId = ZCDataRecord.getRecordIdWithServerId(number((HashMap) lookup, "SERVER_ID"), number((HashMap) lookup, "PAGE_ID"));
				// A recordId of 0 means the lookup is not stored locally, so nothing is deleted.
				if (recordId != 0) new ZCDataRecord(recordId).deleteFromDatabase();
				records.add((HashMap) lookup);
			}
		}
		downloadRecords(records);
		if (isCancelled()) return;

		ArrayList ids = idList(header.get("ZCUser"));
		ArrayList<Long> newIds = new ArrayList<Long>();
		for (Object id : ids) if (ZCUser.shouldDownloadUser((Long) id)) newIds.add((Long) id);
		// Only ids that need downloading are fetched, but the deletion uses the full id list, so
		// kept rows stay and unassigned ones go.
		if (newIds.size() > 0) writeRows("ZCUser", _sp.getUserFromServer(Util.convertArrayListToObjectArrayForXMLRPC(newIds)));
		ZCUser.deleteUsersNotAssigned(ids.toArray());

		ids = idList(header.get("ZCUserPage"));
		newIds.clear();
		for (Object id : ids) if (ZCUserPage.shouldDownloadUserPage((Long) id)) newIds.add((Long) id);
		if (newIds.size() > 0) writeRows("ZCUserPage", _sp.getUserPageFromServer(Util.convertArrayListToObjectArrayForXMLRPC(newIds)));
		ZCUserPage.deleteUserPagesNotAssigned(ids.toArray());

		ids = idList(header.get("ZCUserGroup"));
		newIds.clear();
		for (Object id : ids) if (ZCUserGroup.shouldDownloadUserGroup((Long) id)) newIds.add((Long) id);
		if (newIds.size() > 0) writeRows("ZCUserGroup", _sp.getUserGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(newIds)));
		ZCUserGroup.deleteUserGroupsNotAssigned(ids.toArray());

		ids = idList(header.get("ZCPageGroup"));
		newIds.clear();
		for (Object id : ids) if (ZCPageGroup.shouldDownloadPageGroup((Long) id)) newIds.add((Long) id);
		if (newIds.size() > 0) writeRows("ZCPageGroup", _sp.getPageGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(newIds)));
		ZCPageGroup.deletePageGroupsNotAssigned(ids.toArray());
	}

	/**
	 * Fetches in batches of the company's download size (one by one when it is not set), parents
	 * before their subform children as the server lists them.
	 */
	private void downloadRecords(ArrayList<HashMap> records) {
		int batchSize = ZCCompanyInfo.getSharedCompanyInfo().getRecordsDownloadSize();
		// The step is at least 1. With size 0, each record is fetched alone. With size 20 and 45
		// records, the batches are 0–19, 20–39 and 40–44. A cancel is checked before each batch.
		for (int i = 0; i < records.size() && !isCancelled(); i += Math.max(batchSize, 1)) {
			if (batchSize <= 0) {
				storeRecord(_sp.getRecordFromServer(number(records.get(i), "PAGE_ID"), number(records.get(i), "SERVER_ID")));
				continue;
			}
			ArrayList<Long> batch = new ArrayList<Long>();
			for (int j = i; j < Math.min(i + batchSize, records.size()); j++) {
				batch.add(number(records.get(j), "SERVER_ID"));
			}
			for (Object record : _sp.getRecordsFromServer(Util.convertArrayListToObjectArrayForXMLRPC(batch))) {
				storeRecord((HashMap) record);
			}
		}
	}

	/** A downloaded record stays a draft until the user finishes it, so it is not sent back before. */
	private void storeRecord(HashMap map) {
		// Inserting first gives the record a primary key, which its ZCDataField rows need as
		// RECORD_ID.
		ZCDataRecord record = new ZCDataRecord(-1);
		record.insertIntoDatabase();
		record.setPageId(number(map, "PAGE_ID"));
		record.setServerId(number(map, "SERVER_ID"));
		record.setParentServerId(number(map, "PARENT_SERVER_ID"));
		record.setParentElementId(number(map, "PARENT_ELEMENT_ID"));
		// The parent is found by its server id and by the page of the parent element. This needs
		// the parent stored earlier, which the parents-first order provides.
		if (record.getParentServerId() > 0) {
			ZCElement parentElement = new ZCElement(record.getParentElementId());
			parentElement.load();
			record.setParentId(ZCDataRecord.getRecordIdWithServerId(record.getParentServerId(), parentElement.getPageId()));
		}
		// The reply gives seconds, possibly fractional: 1.5 becomes 1500 ms.
		record.setCreatedDate(new Date((long) (((Number) map.get("CREATED_DATE")).doubleValue() * 1000)));
		record.setModifiedDate(new Date((long) (((Number) map.get("MODIFIED_DATE")).doubleValue() * 1000)));
		record.setCreatedLocation(new ZCLocation((String) map.get("CREATED_LOCATION")));
		record.setModifiedLocation(new ZCLocation((String) map.get("MODIFIED_LOCATION")));
		record.setJavascriptState((String) map.get("JAVASCRIPT_STATE"));
		record.setIsDownloadedFromServer(true);
		record.setIsLookup(number(map, "IS_LOOKUP") == 1);
		record.saveIgnoreModifiedDate(false);
		ContentValues name = new ContentValues();
		name.put("NAME", (String) map.get("NAME"));
		EMApplication.getWriteableDatabase().update("ZCDataRecord", name, "ID=?", new String[] { Long.toString(record.getPrimaryKey()) });
		// Each field gets the new local RECORD_ID and PAGE_ID before it is written. A reply
		// without ZCDataField throws, which ends the run.
		for (Object field : (Object[]) map.get("ZCDataField")) {
			((HashMap) field).put("RECORD_ID", record.getPrimaryKey());
			((HashMap) field).put("PAGE_ID", record.getPageId());
			writeRow("ZCDataField", (HashMap) field);
		}
		// Queued by server id so postProcessRecords reports the record to the server.
		ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(record.getServerId(), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
	}

	/**
	 * The link of an attachment element that the record screen opens from a file (a .pdf) becomes
	 * the path of that file, downloaded into external storage; other links stay.
	 */
	private void downloadAttachments(long pageId) {
		Cursor c = EMApplication.getDatabase().rawQuery("SELECT ID, ATTACHMENT_LINK FROM ZCElement WHERE PAGE_ID=? AND DATA_TYPE=32 AND ATTACHMENT_LINK<>''", new String[] { Long.toString(pageId) });
		try {
			while (c.moveToNext()) {
				// Only links ending in .pdf are downloaded; the rest stay as they are.
				if (!c.getString(1).endsWith(".pdf")) continue;
				try {
					ContentValues values = new ContentValues();
					values.put("ATTACHMENT_LINK", ServerProxy.downloadAttachment(c.getString(1), _context, null));
					EMApplication.getWriteableDatabase().update("ZCElement", values, "ID=?", new String[] { c.getString(0) });
				} catch (ExternalMedia.MediaDownloadException | IOException e) {
					// A failed download keeps the original link and lets the sync go on.
					_errorList.add(e.getMessage());
				}
			}
		} finally {
			c.close();
		}
	}

	private void postProcessRecords() {
		// Queue entries are removed only after the server call returns. If the call throws, they
		// stay queued for the next run.
		Long[] received = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
		if (received.length > 0) {
			_sp.postProcessingRecords(Util.convertArrayListToObjectArrayForXMLRPC(new ArrayList(Arrays.asList(received))));
			for (Long id : received) ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(id, ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
		}
		Long[] finished = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_REMOVE);
		if (finished.length > 0) {
			_sp.removeRecordAssignments(Arrays.asList(Util.convertArrayListToObjectArrayForXMLRPC(new ArrayList(Arrays.asList(finished)))));
			for (Long id : finished) ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(id, ZCRecordPostProcessing.ACTION_REMOVE);
		}
	}

	/**
	 * Ids become Longs through number, so a row without ID gives 0.
	 */
	private static ArrayList idList(ArrayList<HashMap> rows) {
		ArrayList ids = new ArrayList();
		for (HashMap row : rows) ids.add(number(row, "ID"));
		return ids;
	}

	private static long number(HashMap map, String key) {
		Object value = map.get(key);
		// A missing key or a null value gives 0; a value that is not a Number throws
		// ClassCastException.
		return value == null ? 0 : ((Number) value).longValue();
	}

	/** Replies spanning tables hold {table name: row} entries. */
	private static void writeEntries(Object[] entries) {
		for (Object entry : entries) {
			for (Object table : ((HashMap) entry).keySet()) {
				writeRow((String) table, (HashMap) ((HashMap) entry).get(table));
			}
		}
	}

	private static void writeRows(String table, Object[] rows) {
		for (Object row : rows) writeRow(table, (HashMap) row);
	}

	/** Inserts or replaces a row; the keys are its column names and the values are bound as parameters. */
	private static void writeRow(String table, HashMap row) {
		ContentValues values = new ContentValues();
		for (Object key : row.keySet()) {
			Object value = row.get(key);
			// A byte[] is stored as a blob and null as SQL NULL. Anything else is stored as its
			// string, so Integer 5 is bound as "5" and the column's type affinity converts it.
			if (value instanceof byte[]) {
				values.put((String) key, (byte[]) value);
			} else if (value == null) {
				values.putNull((String) key);
			} else {
				values.put((String) key, value.toString());
			}
		}
		// CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts
		// this one in its place.
		EMApplication.getWriteableDatabase().insertWithOnConflict(table, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
	}
}
