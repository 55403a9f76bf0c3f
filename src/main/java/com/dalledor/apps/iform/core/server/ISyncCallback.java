/*
 * Lets a sync task get a context, post status text, report cancellation or results, and ask for an
 * SSO web view.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;

import java.util.ArrayList;

public interface ISyncCallback {
	
	public Context getContext();
	
	public void syncCompleted(ArrayList successList, ArrayList errorList);

	public void syncCancelled();

	public void updateSyncStatus(String message);	
	
	public void openSSOWebView();
}
