/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it builds a
 * text report with the app version, device build fields, internal storage sizes, caller-supplied
 * key/value pairs and the stack traces of the exception and its causes. It writes that report to a
 * private app file, then hands the exception on to the handler that was installed before. init
 * must run before any crash, because it records that earlier handler and the Context later used
 * for package info and file output.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static ErrorReporter _instance;
	private Context _curContext;
	/**
	 * Default handler captured by init; uncaughtException delegates to it so the platform's normal
	 * crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler _previousHandler;
	/**
	 * Raw map whose keys and values are cast to String when the report is built, so only String
	 * pairs should go in; adding an existing key replaces its value.
	 */
	private final HashMap _customParameters = new HashMap();
	private String _versionName;
	private String _packageName;
	private String _phoneModel;
	private String _androidVersion;
	private String _board;
	private String _brand;
	private String _device;
	private String _display;
	private String _fingerPrint;
	private String _host;
	private String _ID;
	private String _model;
	private String _product;
	private String _tags;
	private long _time;
	private String _type;
	private String _user;

	public static ErrorReporter getInstance() {
		if (_instance == null) {
			_instance = new ErrorReporter();
		}
		return _instance;
	}

	public void init(Context context) {

		// The old handler must be read before it is replaced, or it could not be chained to.
		_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		_curContext = context;

	}

	public void addCustomTraceData(String key, String value) {
		_customParameters.put(key, value);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final StringBuilder reportStrBuilder = new StringBuilder();
		final Date curDate = new Date();

		reportStrBuilder.append("Error Report collected on : ")
				.append(curDate.toString());
		reportStrBuilder.append("\n\nInformation:\n==============\n");
		reportStrBuilder.append(createInformationString());
		// The custom section appears only when at least one pair has been added.
		if (_customParameters.size() > 0) {
			reportStrBuilder.append("\n\nCustom Information:\n=====================\n");
			reportStrBuilder.append(createCustomInfoString());
		}

		reportStrBuilder.append("\n\nStack:\n======= \n");
		// printStackTrace writes to a PrintWriter, so a StringWriter captures that output as text
		// for the report.
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		reportStrBuilder.append(result.toString());

		reportStrBuilder.append("\nCause:\n======= \n");
		Throwable cause = e.getCause(); 
		while (cause != null) {
			// Clearing the shared buffer makes each cause contribute only its own trace; without
			// it, earlier traces would be appended again on each pass.
			result.getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			reportStrBuilder.append(result.toString());
			cause = cause.getCause();
		}
		printWriter.close();

		reportStrBuilder.append("****  End of current Report ***\n");
		// The file is written before control passes to the earlier handler, which may end the
		// process.
		saveErrorToFile(reportStrBuilder.toString());

		_previousHandler.uncaughtException(t, e);
	}

	private String createCustomInfoString() {
		final StringBuilder customInfo = new StringBuilder();
		// HashMap iteration order is unspecified, so custom lines can appear in any order.
		for (final Object el : _customParameters.keySet()) {
			final String key = (String) el;
			final String currVal = (String) _customParameters.get(key);
			customInfo.append(key).append(" = ").append(currVal).append("\n");
		}
		return customInfo.toString();
	}

	private long getAvailableInternalMemorySize() {
		final File path = Environment.getDataDirectory();
		final StatFs stat = new StatFs(path.getPath());
		final long blockSize = stat.getBlockSize();
		final long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are available blocks times block size, computed as long; for example, 1000
		// blocks × 4096 bytes gives 4096000.
		return availableBlocks * blockSize;
	}

	private long getTotalInternalMemorySize() {
		final File path = Environment.getDataDirectory();
		final StatFs stat = new StatFs(path.getPath());
		final long blockSize = stat.getBlockSize();
		final long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Fills the fields read by createInformationString. If the package lookup throws, the fields
	 * keep their earlier values, which are null (and 0 for time) on a first crash.
	 */
	private void gatherInformation(Context c) {
		try {
			final PackageManager pm = c.getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(
					c.getPackageName(), 0);
			_versionName = packageInfo.versionName;
			_packageName = packageInfo.packageName;
			_phoneModel = android.os.Build.MODEL;
			_androidVersion = android.os.Build.VERSION.RELEASE;

			_board = android.os.Build.BOARD;
			_brand = android.os.Build.BRAND;
			_device = android.os.Build.DEVICE;
			_display = android.os.Build.DISPLAY;
			_fingerPrint = android.os.Build.FINGERPRINT;
			_host = android.os.Build.HOST;
			_ID = android.os.Build.ID;
			_model = android.os.Build.MODEL;
			_product = android.os.Build.PRODUCT;
			_tags = android.os.Build.TAGS;
			// Build time of the OS image in milliseconds since the epoch.
			_time = android.os.Build.TIME;
			_type = android.os.Build.TYPE;
			_user = android.os.Build.USER;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	private String createInformationString() {
		// Device and package data are gathered at report time, not in init.
		gatherInformation(_curContext);
		
		return "Version: " + _versionName + "\n"
				+ "Package: " + _packageName + "\n"
				+ "Phone Model" + _phoneModel + "\n"
				+ "Android Version: " + _androidVersion + "\n" 
				+ "Board: " + _board + "\n"
				+ "Brand: " + _brand + "\n"
				+ "Device: " + _device + "\n"
				+ "Display: " + _display + "\n"
				+ "Finger Print: " + _fingerPrint + "\n"
				+ "Host: " + _host + "\n"
				+ "ID: " + _ID + "\n"
				+ "Model: " + _model + "\n"
				+ "Product: " + _product + "\n"
				+ "Tags: " + _tags + "\n"
				+ "Time: " + _time + "\n"
				+ "Type: " + _type + "\n"
				+ "User: " + _user + "\n"
				+ "Total Internal memory: " + getTotalInternalMemorySize() + "\n"
				+ "Available Internal memory: " + getAvailableInternalMemorySize() + "\n";
	}
	
	private void saveErrorToFile(String errorContent) {
		try {
			Random generator = new Random();
			// Yields 0 to 99998, giving names like stack-4217.stacktrace; MODE_PRIVATE overwrites
			// an existing file with the same name.
			int random = generator.nextInt(99999);
			String fileName = "stack-" + random + ".stacktrace"; 
			FileOutputStream trace = _curContext.openFileOutput( fileName, Context.MODE_PRIVATE);
			try {
				// Encodes with the platform default charset.
				trace.write(errorContent.getBytes());
			} finally {
				trace.close();
			}
		} catch(Exception e) {

		}	
}
}
