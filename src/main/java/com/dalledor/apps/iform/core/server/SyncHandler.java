package com.dalledor.apps.iform.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.server.gcm.GcmHelper;

import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;

/**
 * Logs in and synchronizes on a background thread; every run ends in exactly one of the
 * callback's syncCompleted, syncCancelled or openSSOWebView on the UI thread.
 */
public class SyncHandler extends AsyncTask<ISyncCallback, String, Void> {

	private ISyncCallback _callback;
	private final ArrayList _successList = new ArrayList();
	private final ArrayList _errorList = new ArrayList();
	private Context _context;
	private ServerProxy _sp;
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
		boolean useSSL = prefs.getBoolean("useSSL", false);

		publishProgress(_context.getString(useSSL ? R.string.connecting_with_ssl : R.string.connecting_without_ssl));
		_sp.setServerName(prefs.getString("serverName", ""));
		_sp.setSSL(useSSL);
		if (!_sp.getSsoFlag()) {
			_sp.setUsername(username);
			_sp.setPassword(prefs.getString("password", ""));
		}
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
		EMApplication.getDatabaseHelper().initializeDatabase();

		_successList.add(_context.getString(R.string.synchronization_successful));
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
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
}
