/*
 * Logs out of the server on a background thread, then on the UI thread clears stored credentials
 * and SSO state if logout succeeded, and reports the outcome to the callback. doInBackground takes
 * one callback and fills the success and error lists that onPostExecute reads afterwards.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;

public class LogoutHandler extends AsyncTask<ILogoutCallback, Void, Void>{
	
	private ILogoutCallback _callback;
	private final ArrayList _successList = new ArrayList();
	private final ArrayList _errorList = new ArrayList();
	private Context _context;
	private ServerProxy _sp;
	private SingleSignOnHandler ssoHandler;
	
	@Override
	protected Void doInBackground(ILogoutCallback... params) {
		assert params.length == 1;
		_callback = params[0];
		assert _callback != null;
		
		_context = _callback.getContext();
		_sp = ServerProxy.getInstance();
		try {
			_sp.logout();
			_successList.add("Logout Successful");
		} catch (XMLRPCException e) {
			// A failure goes to the error list, so stored credentials are kept.
			_errorList.add(e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		//If logout was successful, delete old credentials and clear SSO cookies
		if((_successList != null && _successList.size() > 0) &&
				(_errorList != null && _errorList.size() == 0)){
			// Clearing happens only when doInBackground recorded a success message and no error,
			// so a failed logout leaves all credentials in place.
			emptyUserLoginInfo();
			_sp.setUsername("");
			_sp.setPassword("");
			if(_sp.getSsoFlag())
			{
				_sp.setSsoFlag(false);
				ssoHandler = new SingleSignOnHandler();
				ssoHandler.clearCookies();
			}
		}
		// The callback is told in every case, whether or not anything was cleared.
		_callback.logoutCompleted(_successList, _errorList);
	}

	//Empty Old credentials
	private void emptyUserLoginInfo()
	{
		// commit writes both removals at once before the method returns.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
		editor.remove("username");
		editor.remove("password");
		editor.commit();
	}
}
