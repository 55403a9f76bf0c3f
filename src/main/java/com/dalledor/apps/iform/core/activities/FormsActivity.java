/*
 * Shows the signed-in user's forms as a grid and drives login, sync, logout and the one-time
 * database index rebuild around it. Startup in onPostCreate chooses between syncing, checking the
 * index, opening settings or asking for credentials. Those credentials are saved to default
 * preferences, which syncDatabase, onResume and validateDatabaseIndex read back. SyncHandler and
 * LogoutHandler run the server work and report back through the ISyncCallback and ILogoutCallback
 * methods, which close dialogs, rebuild the grid and post notifications. mIsActivityRunning,
 * flipped by onPause and onResume, decides whether sync progress and completion also appear as a
 * system notification under the single id mNotificationId.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.server.ILogoutCallback;
import com.dalledor.apps.iform.core.server.ISyncCallback;
import com.dalledor.apps.iform.core.server.LogoutHandler;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.SingleSignOnHandler;
import com.dalledor.apps.iform.core.server.SyncHandler;
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog;
import com.dalledor.apps.iform.core.util.ErrorReporter;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.FormListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FormsActivity extends Activity implements ILogoutCallback, ISyncCallback {
	/**
	 * Process-wide flag read through isActive(); set in onCreate and cleared in onDestroy, so it
	 * tracks whether an instance of this screen exists rather than whether it is in front.
	 */
	private static boolean sActive = false;
	private GridView mFormItems;
	/**
	 * Becomes true only when a sync finishes with status messages and no errors, and false again
	 * in logoutCompleted; it gates the logout menu item and is passed to SettingsActivity as
	 * "LoginFlag".
	 */
	private boolean mLoginFlag;
	
	private LogoutHandler mLogoutHandler;
	private SingleSignOnHandler ssoHandler;
	ServerProxy serverProxy;
	/**
	 * Static so it survives new instances of this activity: validateDatabaseIndex prompts at most
	 * once per distinct username for the life of the process.
	 */
	private static String sLastDatabaseIndexCheckUsername = "";

	ProgressDialog mProgressDialog;
	SyncHandler mSyncHandler;

	private NotificationCompat.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;
    /**
     * The progress notification during sync and the "finished" notification after it share this
     * id, so posting one replaces the other and a single cancel removes whichever is shown.
     */
    private int mNotificationId = 100;
    /**
     * False between onPause and onResume; sync callbacks use it to decide whether to post system
     * notifications instead of relying on the on-screen dialog.
     */
    private boolean mIsActivityRunning = true;
    
	public static boolean isActive() {
		return sActive;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_form_list);
		sActive = true;
		mLoginFlag = false;
		
		serverProxy = ServerProxy.getInstance();
				
		mFormItems = (GridView)findViewById(R.id.form_grid);
		// Debounced listener, so a quick double tap opens the chosen form once; the adapter's item
		// id is used directly as the page id.
		mFormItems.setOnItemClickListener(new OnDebouncedItemClickListener() {
		    @Override
		    public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	ZCPage page = new ZCPage(id);
				page.load();
				// Disabled pages are loaded but silently ignored, so tapping them does nothing.
				if (!page.isDisabled()) {
					Intent intent;
					
					if (page.isLocationChangeAllowed () == true) {
						// The map screen needs a network connection; without one the list screen
						// opens instead and a toast explains why.
						if (Util.isNetworkAvailable(view.getContext())) {
							intent = new Intent (view.getContext(), PagesMapActivity.class);
						} else {
							intent = new Intent (view.getContext(), PagesActivity.class);
							Util.displayToast(view.getContext(), view.getResources().getString(R.string.msg_map_requires_internet));
						}
					} else {
						intent = new Intent(view.getContext(), PagesActivity.class);
					}
				
					intent.putExtra("PageId", id);
					// The form title is read from the tapped cell's text view, not from the loaded
					// page, so it shows whatever the adapter rendered.
					intent.putExtra("FormName", ((TextView)view.findViewById(R.id.form_name)).getText());
		        	startActivity(intent);	
				}
			}
		});

			// Kept for the whole activity life so onPause, onResume, onDestroy and the sync
			// callbacks can post or cancel the same notification id.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Passing false applies the XML defaults only to keys that have never been set, so
			// user-changed preferences are kept.
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
			refreshBackgroundView();

		      // Check if user tapped a notification
		      if (this.getIntent().getExtras() != null) {
		      // A push alert can launch this screen with a "Notification" extra; if present, the
		      // message is handed to GcmAlertDialog, started with FLAG_ACTIVITY_NEW_TASK.
		      String notificationMessage = this.getIntent().getExtras().getString("Notification");

		        if (notificationMessage != null) {
		    		ZLog.d("FormsActivity", "Notification message: " + notificationMessage);
			        Intent alertIntent = new Intent(this, GcmAlertDialog.class);
				    alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    alertIntent.putExtra("Message", notificationMessage);
			        startActivity(alertIntent);
		        }
		      }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		SharedPreferences appPrefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		// "newApp" lives in its own private preference file and defaults to true, so it is true
		// only until the first run of this method stores false.
		boolean newApp = appPrefs.getBoolean("newApp", true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (newApp == true) {
			Context appContext = getContext();
			SharedPreferences.Editor editor = prefs.edit();
			// On first run only, a blank username or password is filled from string resources; an
			// existing value is never overwritten.
			if (prefs.getString("username", "").length() == 0) {
				// If there was a default username we applied it
				editor.putString("username", appContext.getString(R.string.default_user_name));
			}
			if (prefs.getString("password", "").length() == 0) {
				// If there was a default password we applied it
				editor.putString("password", appContext.getString(R.string.default_password));
			}
			editor.commit();
		}
		
		String username = prefs.getString("username", "");
		String ssoServerName = prefs.getString("serverName", "");

		// The local newApp still holds true after the stored flag is cleared, so the branch below
		// still treats this launch as a first run.
		if (newApp == true) {
			appPrefs.edit().putBoolean("newApp", false).commit();
		}

		// With a saved username, startup either syncs right away or, when "syncOnStart" is off,
		// only checks the index. Example: first run, default username blank and no server name
		// leads to SettingsActivity.
		if (username != null && username.length() > 0) {		
			if (prefs.getBoolean("syncOnStart", true)) {
		    	syncDatabase();
		    } else {
		    	validateDatabaseIndex();
		    }
		    
		} else if(ssoServerName.length() == 0 || newApp) {
			Intent intent = new Intent(this, SettingsActivity.class);
	        startActivity(intent);			
		} else {
			// The login dialog is shown only when a server is configured, this is not the first
			// run, and the proxy is not in single sign-on mode.
			if(serverProxy.getSsoFlag() == false) showLoginDialog(0);
		}
	}

	final void validateDatabaseIndex()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs.getString("username", "");
		// Skips the check if this username was already checked in this process; the name is
		// recorded before the index is queried, so declining the prompt is not asked again for
		// that user.
		if (sLastDatabaseIndexCheckUsername.equals(username) == false) {
			sLastDatabaseIndexCheckUsername = username;

			if (!EMApplication.getDatabaseHelper().isDatabaseIndexUpdated()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setCancelable (true);
				alertDialogBuilder.setTitle (getResources().getString(R.string.database_indexing_upgrade_popup_title));
		        alertDialogBuilder.setMessage (getResources().getString(R.string.database_indexing_upgrade_popup_message));
		        // This button starts the rebuild: a non-cancelable dialog showing the
		        // dialog_index_update layout stays up while DatabaseIndexUpdateHandler indexes in
		        // the background and then replaces it with a success message.
		        alertDialogBuilder.setNegativeButton (getResources().getString(R.string.database_indexing_upgrade_popup_positive_button_title),
		        		new DialogInterface.OnClickListener() {
		            		@Override
		                	public void onClick(DialogInterface dialog,int id) {
		                		View progressView = LayoutInflater.from(FormsActivity.this).inflate(R.layout.dialog_index_update, null);
		                	
		                		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FormsActivity.this);
				        		alertDialogBuilder.setCancelable (false);
				        		alertDialogBuilder.setTitle (getResources().getString(R.string.database_indexing_upgrade_popup_title));
				        		alertDialogBuilder.setView (progressView);
			                
				        		AlertDialog alertDialog = alertDialogBuilder.show();
				        		alertDialog.setOwnerActivity (FormsActivity.this);
			        	
				        		// The progress dialog itself is passed to the task so
				        		// onPostExecute can dismiss it and reuse its context and owner
				        		// activity.
				        		new DatabaseIndexUpdateHandler(FormsActivity.this).execute (alertDialog);
		            		}
		        		}
		        	);
		        	
		        // This button only dismisses the prompt; because the username was already
		        // recorded, the prompt does not return until a different user is checked.
		        alertDialogBuilder.setPositiveButton (getResources().getString(R.string.database_indexing_upgrade_popup_negative_button_title),
		        		new DialogInterface.OnClickListener() {
		            		public void onClick (DialogInterface dialog, int id) {
			        			dialog.cancel();
		            		}
		        		}
		        	);
			        			
		        		AlertDialog alertDialog = alertDialogBuilder.show();
		        		alertDialog.setOwnerActivity (FormsActivity.this);
			}
		}
	}
    
	/**
	 * message is a string resource id shown above the fields; 0 or less shows no message, which is
	 * how the first call differs from the re-prompts below.
	 */
	public void showLoginDialog(final int message) {
		final View loginView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.menu_login));
		alertDialogBuilder.setView(loginView);
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.menu_sync_login), new DialogInterface.OnClickListener () {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userName = "";
				String password = "";
				
				// In single sign-on mode the typed fields are ignored and the proxy's stored
				// credentials are used instead.
				if (serverProxy.getSsoFlag() == true) {
					userName = serverProxy.getUsername();
					password = serverProxy.getPassword();
				} else {
					userName = ((EditText)loginView.findViewById(R.id.login_name)).getText().toString();
					password = ((EditText)loginView.findViewById(R.id.login_password)).getText().toString();
				}
				
		    	// Empty input reopens a fresh dialog with a reason. Example: blank username shows
		    	// menu_username_required, and a name with blank password shows
		    	// menu_password_required; the fields start empty again.
		    	if (userName.length() == 0) {
					showLoginDialog(R.string.menu_username_required);
		    	} else if (password.length() == 0) {
					showLoginDialog(R.string.menu_password_required);
		    	} else {
					performLoginSync(userName, password);
		    	}
			}

		});
		
        // The SSO button appears only when the prefs_sso_flag resource is true; it opens
        // SingleSignOnHandler on the ssoLogin page of the configured server.
        if (getResources().getBoolean(R.bool.prefs_sso_flag) == true){
		
		    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.menu_sync_sso), new DialogInterface.OnClickListener () {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormsActivity.this.getApplicationContext());
                    String serverName = prefs.getString("serverName", "");
                    String url = "https://" + serverName + "/exzact/ssoLogin.php?login=1";
                    
                    Intent ssoIntent = new Intent(FormsActivity.this.getApplication(), SingleSignOnHandler.class);
                    ssoIntent.putExtra("URL", url);
			        startActivity(ssoIntent);
			    }
		    });
        }
		
		if (message > 0) {
			alertDialogBuilder.setMessage(getResources().getString(message));
		}

		AlertDialog alertDialog = alertDialogBuilder.show();
		alertDialog.setOwnerActivity(this);
	}

	/**
	 * Credentials are committed to preferences before the sync starts, because syncDatabase and
	 * the sync itself read the username from there.
	 */
	final void performLoginSync(String userName, String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("username", userName);
		editor.putString("password", password);
		editor.commit();
		
		syncDatabase();
	}
	
	@Override
	protected void onPause() {
		// The user has left the activity, show the sync notification while a sync is running
	    mIsActivityRunning=false;
	    // A notification is posted only if a sync task is actually running and its builder exists;
	    // the builder is created in syncDatabase and cleared in syncCompleted.
	    if (mSyncHandler != null && mSyncHandler.getStatus() == AsyncTask.Status.RUNNING) {
			if (mNotificationManager != null && mNotificationBuilder != null) {
				mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
			}
	    }
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Returning in single sign-on mode with "syncOnStart" on starts a login sync each time,
		// using the proxy's password or, if the proxy has none, the saved one, which is then
		// stored back on the proxy.
		if(serverProxy.getSsoFlag() == true && prefs.getBoolean("syncOnStart", true))
		{
			String password = "";
			
			// check for retained password value
			if (serverProxy.getPassword() == null) {
				password = prefs.getString("password", "");
				serverProxy.setPassword(password);
			}
			else password = serverProxy.getPassword();
				
		    	performLoginSync(serverProxy.getUsername(), password);
		}
	    // Set before the checks below so any sync callback from here on uses the on-screen dialog
	    // instead of a notification.
	    mIsActivityRunning = true;
	    
	    // Always cancel the notification
	    if (mNotificationManager != null) {
	    	mNotificationManager.cancel(mNotificationId);
	    }
	    
		String username = prefs.getString("username", "");
		
		if (username == null || username.length() == 0) {
			// User has not yet logged in yet so no need to show the forms list, the settings window should be up
			return;
		}

		// Forms are drawn when the application has no current user or its user matches the saved
		// username.
		if (EMApplication.getUserName() == null || EMApplication.getUserName().equals(username)) {
			// Only show forms if the username is blank or the right user. This way we
			// don't show the wrong forms if they quickly change the username.
			refreshListView();

			// With "autoSync" on, a sync starts when the grid is empty or records are waiting to
			// upload. Example: 0 forms shown triggers a sync; 5 forms and 0 pending uploads does
			// not. A missing adapter means no sync.
			if(prefs.getBoolean("autoSync", true)) {
		    	FormListAdapter adapter = (FormListAdapter)mFormItems.getAdapter();
				if(adapter != null && (adapter.getCount() == 0 || ZCDataRecord.getUploadDataRecords().length > 0)) {
					syncDatabase ();
				}
	 	    }
		}
	}
	
	@Override
	protected void onDestroy() {
	    // Make sure our notification is gone.
		if (mNotificationManager != null) {
		    mNotificationManager.cancel(mNotificationId);
		}
		sActive = false;

		super.onDestroy();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_form_list_action, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Maps each action item to its action-bar icon for Util.prepareActionBarMenuItems.
		HashMap<Integer, Integer> iconMap = new HashMap<Integer, Integer>();

		iconMap.put(R.id.activity_form_list_action_sync, R.drawable.action_bar_sync);
		iconMap.put(R.id.activity_form_list_action_logout, R.drawable.action_bar_logout);
		iconMap.put(R.id.activity_form_list_action_settings, R.drawable.action_bar_settings);
		Util.prepareActionBarMenuItems(this, menu, iconMap);

		boolean shouldShowSync = getResources().getBoolean(R.bool.menu_forms_activity_should_show_sync);
		boolean shouldShowSettings = getResources().getBoolean(R.bool.menu_forms_activity_should_show_settings);

		MenuItem menuItem = menu.findItem(R.id.activity_form_list_action_sync);
		menuItem.setVisible(shouldShowSync);

		menuItem = menu.findItem(R.id.activity_form_list_action_logout);
		// Logout is shown only while logged in and only in builds that show the sync action.
		menuItem.setVisible(mLoginFlag && shouldShowSync);
		
		menuItem = menu.findItem(R.id.activity_form_list_action_settings);
		menuItem.setVisible(shouldShowSettings);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean isItemHandled;
		
		// Handle item selection
		int itemId = item.getItemId();
		// Logout is handled only while mLoginFlag is true; otherwise this id falls through the
		// other checks to the superclass.
		if (itemId == R.id.activity_form_list_action_logout && mLoginFlag) {		
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setTitle(getString(R.string.menu_logout));
			alertDialogBuilder.setMessage(getString(R.string.menu_logout_confirmation));
			alertDialogBuilder.setPositiveButton (getString(R.string.menu_yes), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int id) {
			    	performLogout();
			    }
			} );
			alertDialogBuilder.setNegativeButton (getString(R.string.menu_no), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.show();
			alertDialog.setOwnerActivity (this);
			
			isItemHandled = true;
        } else if (itemId == R.id.activity_form_list_action_settings) {
 	       	Intent intent = new Intent(this, SettingsActivity.class);
       		// include whether we are currently logged in or not
       		intent.putExtra("LoginFlag", mLoginFlag);
	        startActivity(intent);
			isItemHandled = true;
		} else if (itemId == R.id.activity_form_list_action_sync) {
			syncDatabase();
			isItemHandled = true;
		} else {
			isItemHandled = super.onOptionsItemSelected(item);
        }

		return isItemHandled;
	}

	/**
	 * The handler is created lazily and reused until logoutCompleted clears it; an AsyncTask can
	 * run only once, so each later logout needs that reset.
	 */
	final void performLogout() {
    	if (mLogoutHandler == null) {
    		mLogoutHandler = new LogoutHandler();
    	}
    	mLogoutHandler.execute(this);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		// Rebuilding the grid on rotation recomputes the column count for the new screen width.
		refreshListView();
	}	
	
	@Override
	public Context getContext() {
		return this;
	}

	//
	// Helper methods
	//
	private void refreshBackgroundView() {
        // Any exception while reading company branding is printed and falls back to the bundled
        // list_background drawable, as does a null bitmap.
        ImageView backgroundView = (ImageView)findViewById(R.id.list_background);
    	boolean backgroundIsValid = false;
    	
        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
        try {
			Util.prepareActionBar(this, companyInfo.getTitle());
			
			Bitmap bitmap = companyInfo.getAppBackground();
			if (bitmap != null) {
				// Update the background view				
				backgroundView.setImageBitmap(bitmap);
				backgroundIsValid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	        
	    if (backgroundIsValid == false) {
	    	// Set default background
	        backgroundView.setImageDrawable(getResources().getDrawable(R.drawable.list_background));
	    }		
	}
	
	private void refreshListView() {
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		
   		display.getSize(point);
		
		int width = point.x;
		
		// The cell size is the larger of the item minimum width and maximum height. Example: 300px
		// width and 360px height give 360.
		int imageHeight = (int)getResources().getDimension(R.dimen.form_grid_view_item_minimum_width);
		int imageHeightMaximum = (int)getResources().getDimension(R.dimen.form_grid_view_item_maximum_height);
		if (imageHeight <= imageHeightMaximum) {
			// In case we ever change the grid so that it uses different width and heights
			// this will assure that the height is square.
			imageHeight = imageHeightMaximum;
		}
		
		// Integer division drops the remainder. Example: a 1080px-wide screen with 360px cells
		// gives 3 columns; 1000px gives 2.
		int numColumns = width / imageHeight;
		// Set the number of columns the grid will have
		mFormItems.setNumColumns(numColumns);
		// refresh grid view to force resize
		mFormItems.invalidateViews();
		
		FormListAdapter formListAdapter = (FormListAdapter)mFormItems.getAdapter();
		
		// The application can ask for the grid to be emptied, or for a brand-new adapter, through
		// isCloseAdapter and isResetAdapter; otherwise the existing adapter is just told its data
		// changed.
		if (EMApplication.getInstance().isCloseAdapter()) {
			mFormItems.setAdapter(null);
		} else {
			if (formListAdapter == null || EMApplication.getInstance().isResetAdapter()) {
				mFormItems.setAdapter(new FormListAdapter(this));
			}
			((FormListAdapter)mFormItems.getAdapter()).notifyDataSetChanged();
		}
	}

	private void syncDatabase() {
		// The handler is reused until syncCompleted, syncCancelled or openSSOWebView sets it to
		// null; a new one is built on the next call because an AsyncTask can run only once.
		if (mSyncHandler == null) {
    		mSyncHandler = new SyncHandler();
    	}
    	
		// A second call while a sync is running does nothing, so menu taps and onResume triggers
		// cannot start overlapping syncs.
		if (mSyncHandler.getStatus() != AsyncTask.Status.RUNNING) {
			mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.synchronize_popup_title), getResources().getString(R.string.synchronize_popup_message),
					true, true, new DialogInterface.OnCancelListener () {
						@Override
						public void onCancel(DialogInterface dialog) {
							mProgressDialog.setMessage ("Cancelling sync..");
							mProgressDialog.setCancelable (false);
							mProgressDialog.show ();

							if (mSyncHandler != null)
								mSyncHandler.cancel (true);
						}
					});

			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable (true);
			mProgressDialog.setOwnerActivity (this);
			mProgressDialog.setOnKeyListener (new ProgressDialog.OnKeyListener () {					
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consumes the first press of the search key so it does not close or bypass
					// the dialog; other keys and repeats go to default handling.
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true;
					}
					return false;
				}
			});
			    	    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Error reports are tagged with the current user and server; the user comes from the
			// proxy in single sign-on mode, else from preferences.
			if (serverProxy.getSsoFlag() == true) {
				ErrorReporter.getInstance().addCustomTraceData("Username", serverProxy.getUsername());
			} else {
				ErrorReporter.getInstance().addCustomTraceData("Username", prefs.getString("username", ""));
			}
			ErrorReporter.getInstance().addCustomTraceData("Server", prefs.getString("serverName", ""));
			
			// Builds an ongoing indeterminate progress notification, which is posted only by
			// onPause or updateSyncStatus while the activity is in the background.
			mNotificationBuilder = new NotificationCompat.Builder(this);
			mNotificationBuilder.setContentTitle(getResources().getString(R.string.synchronize_popup_title));
			mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
			mNotificationBuilder.setProgress(0, 0, true);
			// Note: we could update the progress value here.
			mNotificationBuilder.setOngoing(true);
			
			Intent resultIntent = new Intent(this, FormsActivity.class);
			// CLEAR_TOP with SINGLE_TOP makes tapping the notification bring back the existing
			// FormsActivity instead of stacking a new one.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent resultPendingIntent = 
			PendingIntent.getActivity(this,
			    0,
			    resultIntent,
			    0
			);		
			mNotificationBuilder.setContentIntent(resultPendingIntent);
			
	    	mSyncHandler.execute (this);
		}
	}
		
	@Override
	public void logoutCompleted(ArrayList statusMessages, ArrayList errorMessages) {
		// Clearing the handler lets the next performLogout build a fresh task; the grid is emptied
		// before the database is closed.
		mLogoutHandler = null;
		mLoginFlag = false;
		mFormItems.setAdapter(null);
		
		EMApplication.getInstance().closeDatabase();
		
		if (mProgressDialog != null) mProgressDialog.dismiss();
		
		// Handle all of the status messages
		if (statusMessages != null && statusMessages.size() > 0) {
			StringBuilder msgs = new StringBuilder();
			for (int statusCount = 0; statusCount < statusMessages.size(); ++ statusCount) {
				if (msgs.length() > 0) {
					msgs.append("\n");						
				}
				msgs.append((String)statusMessages.get (statusCount));
			}
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this);
	        alertDialogBuilder.setTitle (getContext().getString(R.string.report));
	        alertDialogBuilder.setMessage (msgs.toString());
	        alertDialogBuilder.setPositiveButton (getContext().getString(R.string.ok), null);
	        
	        AlertDialog alertDialog = alertDialogBuilder.show();
	        alertDialog.setOwnerActivity (this);
		}

		if (errorMessages != null && errorMessages.size() > 0) {
			StringBuilder errorMsgs = new StringBuilder();
			for (int statusCount = 0; statusCount < errorMessages.size(); ++ statusCount) {
				if (errorMsgs.length() > 0) {
					errorMsgs.append("\n");						
				}
				errorMsgs.append((String)errorMessages.get (statusCount));
			}
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(getContext().getString(R.string.error));
	        alertDialogBuilder.setMessage(errorMsgs.toString());
	        alertDialogBuilder.setPositiveButton(getContext().getString(R.string.ok), null);
	        
	        AlertDialog alertDialog = alertDialogBuilder.show();
	        alertDialog.setOwnerActivity(this);
		}	
	}

	@Override
	public void updateSyncStatus(String message) {
		// The in-app dialog always gets the message; the notification text is updated too, but
		// re-posted only while the activity is in the background.
		if (mProgressDialog != null) mProgressDialog.setMessage (message);
		
		if (mNotificationBuilder != null) {
			mNotificationBuilder.setContentText(message);	
			
		    if (mNotificationManager != null) {
		    	if(!mIsActivityRunning) {
		    		mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());	
		    	}	
		    }
		}
	}	

	@Override
	public void syncCompleted(ArrayList statusMessages, ArrayList errorMessages) {
		// Clearing the handler first lets a new sync start from the dialogs or menu; the progress
		// notification is removed before any result is shown.
		mSyncHandler = null;
		if (mProgressDialog != null) mProgressDialog.dismiss();		
		
		mNotificationBuilder = null;
	    if (mNotificationManager != null) {
	    	mNotificationManager.cancel(mNotificationId);
	    }
	    
	    // OK on either result dialog runs the index check, so the upgrade prompt comes after the
	    // user has read the sync result.
	    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				validateDatabaseIndex();
			}
	    };
	    // Handle all of the error messages
		if (errorMessages != null && errorMessages.size() > 0) {
			StringBuilder errorMsgs = new StringBuilder();
			for (int statusCount = 0; statusCount < errorMessages.size(); ++statusCount) {
				if (errorMsgs.length() > 0) {
					errorMsgs.append("\n");						
				}
				errorMsgs.append((String)errorMessages.get (statusCount));
			}
			
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this);
	        alertDialogBuilder.setTitle (getContext().getString(R.string.error));
	        alertDialogBuilder.setMessage (errorMsgs.toString());
	        alertDialogBuilder.setPositiveButton (getContext().getString(R.string.ok), buttonListener);
	        
	        alertDialogBuilder.show().setOwnerActivity(this);
		} else if (statusMessages != null && statusMessages.size() > 0) {
			// Only a sync with status messages and no errors marks the user as logged in, which
			// reveals the logout action.
			mLoginFlag = true;
			
			StringBuilder msgs = new StringBuilder();
			for (int statusCount = 0; statusCount < statusMessages.size(); ++ statusCount) {
				if (msgs.length() > 0) {
					msgs.append ("\n");						
				}
				msgs.append ((String)statusMessages.get(statusCount));
			}
								
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this);
	        alertDialogBuilder.setTitle (getContext().getString(R.string.report));
	        alertDialogBuilder.setMessage (msgs.toString());
	        alertDialogBuilder.setPositiveButton (getContext().getString(R.string.ok), buttonListener);
	        
	        alertDialogBuilder.show().setOwnerActivity(this);
		}

		// Update the form background
		refreshBackgroundView();
		refreshListView();
		
		try {
			// Publishes the signed-in user's name, first and last name, and email into the formula
			// engine's iformbuilder object; a null username becomes an empty string, and each
			// value is escaped before being wrapped in single quotes.
			String username = EMApplication.getUserName();
			if (username == null) { username = ""; }
			
			ZCFormula.eval("iformbuilder.username = '" + Util.escapeForJavascript(username) +"';");
			
			ZCUser user = new ZCUser(ZCUser.getUserIdByUserName(username));
			user.load();
			ZCFormula.eval("iformbuilder.firstName = '" + Util.escapeForJavascript(user.getFirstName()) + "';");
			ZCFormula.eval("iformbuilder.lastName = '" + Util.escapeForJavascript(user.getLastName()) + "';");
			ZCFormula.eval("iformbuilder.email = '" + Util.escapeForJavascript(user.getEmail()) + "';");
		} catch (ZCFormulaException e) {
			e.printStackTrace();
		}
		
		// When the user is away, a one-time finished notification with sound, green light and
		// auto-cancel replaces the progress one under the same id.
		if(!mIsActivityRunning) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			mBuilder.setLights(Color.GREEN, 1500, 1000);
			mBuilder.setAutoCancel(true);
			mBuilder.setContentTitle(getResources().getString(R.string.app_name));
			String bigText = getContext().getString(R.string.synchronize_notification_finished_message);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(bigText));
			mBuilder.setContentText(getContext().getString(R.string.synchronize_notification_finished_message));
			
			Intent resultIntent = new Intent(this, FormsActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent resultPendingIntent = 
			PendingIntent.getActivity(
			    this,
			    0,
			    resultIntent,
			    0
			);		
			mBuilder.setContentIntent(resultPendingIntent);
			
		    if (mNotificationManager != null) {
			    mNotificationManager.notify(mNotificationId, mBuilder.build());
		    }
		}
	} 
	
	@Override
	public void syncCancelled() {
		// After a cancelled sync the grid is redrawn from what is stored locally and the index
		// check is offered, before the handler and dialog are cleared.
		refreshListView();
		
		validateDatabaseIndex();
		
		mSyncHandler = null;
		if (mProgressDialog != null) mProgressDialog.dismiss();	
	}
	
	@Override
	public void openSSOWebView() {
		// The sync gives way to single sign-on: the handler is cleared and the progress dialog
		// closed, then cookies are cleared before SingleSignOnHandler is launched on the server's
		// ssoLogin page.
		mSyncHandler = null;
		mProgressDialog.dismiss();
        ssoHandler = new SingleSignOnHandler();
        ssoHandler.clearCookies();

        String url = "https://" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("serverName", "") + "/exzact/ssoLogin.php?login=1";
        Intent ssoIntent = new Intent(FormsActivity.this.getApplication(), SingleSignOnHandler.class);
        ssoIntent.putExtra("URL", url);
        startActivity(ssoIntent);
	}
	
	/**
	 * Rebuilds the database index off the UI thread; the dialog passed to execute is dismissed in
	 * onPostExecute and followed by a success message.
	 */
	class DatabaseIndexUpdateHandler extends AsyncTask<AlertDialog, Void, Void>
	{
		private AlertDialog mProcessAlertDialog = null;
		/**
		 * Held only to reach string resources and a Context in onPostExecute.
		 */
		final FormsActivity activity;
		
		DatabaseIndexUpdateHandler (FormsActivity activity)
		{
			this.activity = activity;
		}
	
	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    @Override
	    protected Void doInBackground (AlertDialog... param) {
	    	// The dialog is optional; with no argument indexing still runs, but no dialog is
	    	// closed and no success message appears.
	    	if (param.length > 0)
	    		mProcessAlertDialog = param [0];

	    	// Index the database
	       	EMApplication.getDatabaseHelper().indexDatabase();
	    	return null;
	    }
	    
	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    @Override
	    protected void onPostExecute (Void param) {
	    	// The success dialog uses the progress dialog's context and owner activity, read
	    	// before dismissing it.
	    	if (mProcessAlertDialog != null) {
	    		Context context = mProcessAlertDialog.getContext ();
				Activity ownerActivity = mProcessAlertDialog.getOwnerActivity ();
				mProcessAlertDialog.dismiss ();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setCancelable (true);
				alertDialogBuilder.setTitle (activity.getResources().getString(R.string.database_indexing_upgrade_popup_title));
				alertDialogBuilder.setMessage (activity.getResources().getString(R.string.database_indexing_upgrade_popup_successful));
				alertDialogBuilder.setPositiveButton (activity.getContext().getString(R.string.ok), null);
						        	
				AlertDialog alertDialog = alertDialogBuilder.show();
				alertDialog.setOwnerActivity (ownerActivity);
	    	}
	    }
	}
}
