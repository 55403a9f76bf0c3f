/*
 * Lets a logout task get a context and report its success and error lists.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;

import java.util.ArrayList;

public interface ILogoutCallback {
	
	public Context getContext();
	
	public void logoutCompleted(ArrayList successList, ArrayList errorList);
}
