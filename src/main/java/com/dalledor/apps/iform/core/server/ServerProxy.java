/*
 * Wraps one shared XML-RPC client that sends form data and account requests to the forms server.
 * Callers set the server name, SSL flag, username and password first; the two URL setters rebuild
 * the endpoint and drop the client, and only login and logout create a new one. The other remote
 * methods use whatever client exists, so they need login or logout to have run after the last URL
 * change. Each request passes the stored username and password first and returns the result only
 * when it has the expected HashMap or Object[] type, otherwise null.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCEsri;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.util.Base64CoderHelper;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class ServerProxy {
	/**
	 * Created on the first getInstance call; the method is synchronized so two threads racing on
	 * that first call still get one instance.
	 */
	private static ServerProxy _instance = null;
	/**
	 * Built lazily by login and logout from _xmlrpcURL, and set back to null by updateXmlrpcURL
	 * whenever the server name or SSL flag changes.
	 */
	private XMLRPCClient _xmlrpcClient;
	private String _username = "";
	/**
	 * Holds the RSA-encrypted password, or the plain one when the SSO resource flag is on; it goes
	 * out in this form on every remote call.
	 */
	private String _password = "";
	private String _serverName = "";
	private boolean _isSSL = true;
	/**
	 * Empty until setServerName or setSSL runs updateXmlrpcURL.
	 */
	private String _xmlrpcURL = "";
	/**
	 * Only stored and returned here; setPassword decides on encryption from an app resource, not
	 * from this field.
	 */
	private boolean ssoFlag;

	/**
	 * Read once, when the singleton is constructed.
	 */
	private String _deviceId = EMApplication.getDeviceIdentifier();
	/**
	 * Sent by login; stays empty unless set beforehand.
	 */
	private String _deviceGcmRegistrationId = "";

	public static synchronized ServerProxy getInstance() {
		if (_instance == null) {
			_instance = new ServerProxy();
		}

		return _instance;
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
        Context context = EMApplication.getInstance().getApplicationContext();
        // The choice comes from the app resource boolean, so calling setSsoFlag does not change
        // how the password is stored.
        if (context.getResources().getBoolean(R.bool.prefs_sso_flag)) {
            // set as is without encryption if using sso
            _password = password;
        } else {
            // Encrypted once at set time, so getPassword returns the ciphertext, which is what
            // every call sends.
            _password = EncryptLoginPasswrod.rsaEncrypt(password);
        }
	}

	public String getServerName() {
		return _serverName;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
		// Resets the client too, so the next login connects to the new host.
		updateXmlrpcURL();
	}

    public boolean getSsoFlag() {
        return ssoFlag;
    }

    public void setSsoFlag(boolean ssoFlag) {
        this.ssoFlag = ssoFlag;
    }
    public void setSSL(boolean isSSL) {
		_isSSL = isSSL;
		// Also resets the client, as the scheme is part of the URL.
		updateXmlrpcURL();
	}

	public void setDeviceGcmRegistrationId(String deviceGcmRegistrationId) {
		_deviceGcmRegistrationId = deviceGcmRegistrationId;
	}

	/**
	 * Returns true whenever the remote call does not throw; the server's reply is ignored.
	 */
	public Boolean login() throws XMLRPCException {
		ZLog.i("ServerProxy", "Login");

		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}

		Date clientTime = new Date();
		// Holds the same instant as clientTime; no time-zone shift is applied here.
		Date clientTimeGmt = new Date(clientTime.getTime());

		Context context = EMApplication.getInstance().getApplicationContext();
		String appVersion;
		String appName;

		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			appName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the app's own package is rethrown as XMLRPCException, so callers
			// handle only that type.
			throw new XMLRPCException(e.toString());
		}

		_xmlrpcClient.call("dalledor.login35", _username, _password, _deviceId, _deviceGcmRegistrationId,
				clientTimeGmt, appVersion, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, appName);

		return true;
	}
	
	/**
	 * Mirrors login but also sends a device auth key; if building it fails, null goes in its
	 * place.
	 */
	public Boolean logout() throws XMLRPCException {
		ZLog.i("ServerProxy", "Logout");

		if (_xmlrpcClient == null) {
			_xmlrpcClient = new XMLRPCClient(_xmlrpcURL);
		}

		Date clientTime = new Date();
		Date clientTimeGmt = new Date(clientTime.getTime());

		Context context = EMApplication.getInstance().getApplicationContext();
		String appVersion;
		String appName;

		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			appName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			throw new XMLRPCException(e.toString());
		}
		
		String deviceAuth = null;
		try {
			// generateDeviceAuthKey already catches its own errors and returns null, so this catch
			// is reached only by an unchecked error thrown outside that try.
			deviceAuth = generateDeviceAuthKey(_deviceId);
		} catch(Exception e) {
			e.printStackTrace();
		}
		_xmlrpcClient.call("dalledor.logout", _username, _password, _deviceId, _deviceId,
				clientTimeGmt, appVersion, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, appName,deviceAuth);
        ZLog.i("ServerProxy", "Logout******************");
		return true;
	}

	/**
	 * Loads every stored field of the record, turns each into a map with ElementId, Value and Ext,
	 * and then calls the update method when the record already has a server id or the new-record
	 * method when it does not. Returns the server's HashMap, or null for any other reply.
	 */
	public HashMap sendRecordToServer(ZCDataRecord dataRecord) {

		Object results = null;
		Object[] params = null;
		ArrayList list = null;
		Date createdDate = new Date(dataRecord.getCreatedDate().getTime());
		Date modifiedDate = new Date(dataRecord.getModifiedDate().getTime());

		// Fields are found by the record's local primary key, not its server id.
		ZCDataField[] dataFields = ZCDataField.getDataFieldsForRecord(dataRecord.getPrimaryKey());

		ArrayList dataFieldArray = new ArrayList(dataFields.length);

		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Checked once per record; type 49 fields read their file by name from the public
		// Downloads folder.
		boolean canReadExternalStorage = downloadDir != null && downloadDir.canRead();

		for (ZCDataField dataField : dataFields) {
			dataField.load();

			Object obj = dataField.getValue();

			HashMap dataFieldMap = new HashMap();
			// Cast to int, since an XML-RPC int is 32 bits.
			dataFieldMap.put("ElementId", (int) dataField.getElementId());

			ZCElement zcElement = new ZCElement(dataField.getElementId());
			zcElement.load();
			//option list based data types
			if (zcElement.getDataType() == 9 || zcElement.getDataType() == 8
					|| zcElement.getDataType() == 7) {
				String value = "";
				// Loads the option list on demand when only its id is known; with no list and an
				// id of 0 or less, the field is sent with an empty value.
				if (zcElement.getOptionList() == null && zcElement.getOptionListId() > 0) {
					zcElement.setOptionList(new ZCOptionList(zcElement
							.getOptionListId()));
				}
				if(zcElement.getOptionList() != null){
					if(zcElement.getDataType() == 9){
						String displayData = zcElement.getMultiSelectDisplayData(obj, true);
						//should at least contain 1 element if not empty
						String[] selectedList = displayData.split(", ");
						// Display text comes joined by ", "; splitting and rejoining drops the
						// space, so "Red, Blue" is sent as "Red,Blue".
						value = StringUtils.join(selectedList,",");
						dataFieldMap.put("Value", value);
						dataFieldMap.put("Ext", "");
					}
					else{
						value = zcElement.getOptionListDisplayData(obj, true);
						dataFieldMap.put("Value", value);
						dataFieldMap.put("Ext", "");
					}
				}else{
					dataFieldMap.put("Value", "");
					dataFieldMap.put("Ext", "");
				}
         } else if (zcElement.getDataType() == 24) {
            dataFieldMap.put("Value", zcElement.getNonOptionListDisplayData(obj));
				dataFieldMap.put("Ext", "");
         } else if (zcElement.getDataType() == 15) {
            // send an empty value
				dataFieldMap.put("Value", "");
				dataFieldMap.put("Ext", "");
			} else if (zcElement.getDataType() == 10 || zcElement.getDataType() == 46) {
				// a value downloaded from the server is the text sent before, and goes back as it is
				dataFieldMap.put("Value", obj instanceof Number ? zcElement.getNumberDecimalFormat(false).format(obj) : obj);
				dataFieldMap.put("Ext", "");

			} else if (zcElement.getDataType() == 49) {
				// If the file is missing or unreadable, or reading fails, no Value key is put and
				// Ext stays empty.
				String fileExtension = "";

				if (canReadExternalStorage && obj != null) {
					File uploadFile = new File(downloadDir, (String) obj);

					if (uploadFile.canRead()) {
						try {
							dataFieldMap.put("Value", FileUtils.readFileToByteArray(uploadFile));

							// For a file named report.pdf this gives "pdf"; a null result becomes
							// "".
							fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(uploadFile).toString());
							if (fileExtension == null) {
								fileExtension = "";
							}
						}
						catch (IOException e) {
							ZLog.e("ServerProxy", "Error reading upload file, " + e.getMessage());
						}
					}
				}

				dataFieldMap.put("Ext", fileExtension);
			}
			else if (obj instanceof ZCBitmap) {
				dataFieldMap.put("Value", ((ZCBitmap) obj)
						.toJPEGByteArray());
				dataFieldMap.put("Ext", "jpg");
		} else if (obj instanceof ZCEsri) {
			dataFieldMap.put("Value", obj.toString());
			dataFieldMap.put("Ext", "");			
			} else if (obj instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) obj;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			
				dataFieldMap.put("Value", baos.toByteArray());
				dataFieldMap.put("Ext", "png");

			} else if (obj instanceof byte[]) {
				dataFieldMap.put("Value", obj);
				// Raw byte arrays are labelled with the "caf" extension.
				dataFieldMap.put("Ext", "caf");
			} else if (obj instanceof Number) {
				//Number data type will always be in same format
            DecimalFormat numberDecimalFormat = new DecimalFormat("0.#############", new DecimalFormatSymbols(Locale.US));
				// The pattern allows no grouping and up to 13 fraction digits, so 1234.5 becomes
				// "1234.5" and 2.0 becomes "2".
				String value =	numberDecimalFormat.format(obj);
				// Parses the US-formatted text back to a Number and prints it again, so "1234.5"
				// stays "1234.5" and "2" stays "2".
				value = getUSNumber(value);
				dataFieldMap.put("Value", value);
				dataFieldMap.put("Ext", "");
         } else if (obj instanceof Boolean) {
            // Booleans are sent as the ints 1 and 0.
            dataFieldMap.put("Value", ((Boolean) obj).booleanValue() ? 1 : 0);
            dataFieldMap.put("Ext", "");
          } else if (obj instanceof Date) {
            Date dateValue = (Date) obj;
            if (zcElement.getDataType() == 4) {
            	//time value is always sent in US format, whatever the locale
            	SimpleDateFormat sdf = new SimpleDateFormat ( "HH:mm",Locale.US );
              dataFieldMap.put("Value", sdf.format(dateValue));
              dataFieldMap.put("Ext", "");
            } else if (zcElement.getDataType() == 5) {
               // Type 5 sends a copy of the Date itself, not text.
               dataFieldMap.put("Value", new Date(dateValue.getTime()));
              dataFieldMap.put("Ext", "");
            } else {
            dataFieldMap.put("Value", obj);
            dataFieldMap.put("Ext", "");
          }
          }else if (obj == null) {
            // A null value leaves the field out of the upload entirely instead of sending it
            // empty.
            continue;
          } else {
            	dataFieldMap.put("Value", obj);
				dataFieldMap.put("Ext", "");
			}

			dataFieldArray.add(dataFieldMap);
		}

		long parentPageId = 0;

		// Only the new-record call uses parentPageId; it is looked up by loading the parent record
		// from local storage.
		if (dataRecord.getParentId() > 0) {

			ZCDataRecord record = new ZCDataRecord(dataRecord.getParentId());
			record.load();
			parentPageId = record.getPageId();
		}

		// A positive server id means the server already has this record, so it is updated rather
		// than created.
		if (dataRecord.getServerId() > 0) {

			// Parameters are positional and must match the order of the remote method; adding or
			// removing one shifts every later entry.
			list = new ArrayList();
			list.add(_username);
			list.add(_password);
			list.add(0);
			list.add((int) dataRecord.getPrimaryKey());
			list.add((int) dataRecord.getParentId());
			list.add((int) dataRecord.getServerId());
			list.add((int) dataRecord.getPageId());
			list.add(_deviceId);
			list.add(modifiedDate);
			list.add(dataRecord.getModifiedLocation().getLocationStr());
			list.add(dataFieldArray);
			// A missing script state is sent as an empty JSON object.
			list.add((dataRecord.getJavascriptState() != null ? dataRecord
					.getJavascriptState() : "{}"));
			
			params = list.toArray(new Object[list.size()]);

			// Any reply that is not a HashMap falls through to the final return null.
			results = _xmlrpcClient.call("dalledor.updateRecord51", params);

			if (results instanceof HashMap) {
				return (HashMap) results;
			}
		} else {
			// The new-record call adds the parent server id, parent page id, parent element id,
			// name and the created date and location, plus two trailing zeros before the script
			// state.
			list = new ArrayList();
			list.add(_username);
			list.add(_password);
			list.add(0);
			list.add((int) dataRecord.getPrimaryKey());
			list.add((int) dataRecord.getParentId());
			list.add((int) dataRecord.getServerId());
			list.add((int) dataRecord.getPageId());
			list.add((int) dataRecord.getParentServerId());
			list.add((int) parentPageId);
			list.add((int) dataRecord.getParentElementId());
			// A null record name is sent as an empty string.
			list.add(dataRecord.getName() != null ? dataRecord.getName() : "");
			list.add(_deviceId);
			list.add(createdDate);
			list.add(dataRecord.getCreatedLocation().getLocationStr());

			list.add(modifiedDate);
			list.add(dataRecord.getModifiedLocation().getLocationStr());

			list.add(dataFieldArray);
			list.add(0);
			list.add(0);
			list.add((dataRecord.getJavascriptState() != null ? dataRecord
					.getJavascriptState() : "{}"));
			params = list.toArray(new Object[list.size()]);

			results = _xmlrpcClient.call("dalledor.newRecord51", params);

			if (results instanceof HashMap) {
				return (HashMap) results;
			}
		}

		return null;
	}

	/**
	 * Returns the header array, or null when the reply is not an array.
	 */
	public Object[] getHeaderForUser() {

		Object results = _xmlrpcClient.call("dalledor.getHeaderForUser50", _username,
				_password);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public void removeRecordAssignments(List recordIds) {
		ZLog.d("ServerProxy", "removeRecordAssignments");
		// The list is turned into an array so it goes out as an XML-RPC array.
		_xmlrpcClient.call("dalledor.removeRecordAssignments45", _username, _password, 0,
				recordIds.toArray());
	}

	public Object[] getLookupHeaderForUser(ArrayList lookupPageIdList) {

		Object results = null;

		// A null or empty list returns null without calling the server.
		if (lookupPageIdList == null || lookupPageIdList.size() == 0) {
			return null;
		}

		ZLog.d("ServerProxy", "getLookupHeaderForUser lookupPageIdList size = " + lookupPageIdList.size());

		// Each row holds the page id, the latest local modified date, and the local record counts
		// at and before that date, for the server to compare against its own data.
		Object[][] data = new Object[lookupPageIdList.size()][4];

		for (int x = 0; x < lookupPageIdList.size(); x++) {
			// Elements must be Long; any other type throws ClassCastException here.
			long pageId = (Long) lookupPageIdList.get(x);
			Date latestLookupRecordModified = ZCDataRecord
					.getLatestLookupModifiedDate((int) pageId);
			int totalRecordsFromLastModifiedDate = ZCDataRecord
					.getLookupRecordCountLatestModifiedDate((int) pageId);
			int totalRecordsBeforeLastModifiedDate = ZCDataRecord
					.getLookupRecordCountOlderThanLatestModifiedDate((int) pageId);

			data[x][0] = (int) pageId;
			// A null latest date from the local store would throw here, so each page id needs at
			// least a date.
			data[x][1] = new Date(latestLookupRecordModified.getTime());
			data[x][2] = totalRecordsFromLastModifiedDate;
			data[x][3] = totalRecordsBeforeLastModifiedDate;
		}

		results = _xmlrpcClient.call("dalledor.getLookupHeaderForUser45", _username,
				_password, data);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public Object[] getPageFromServer(long pageId, boolean isLookUp) {

		// Sends the device id and the page id as an int.
		Object results = _xmlrpcClient.call("dalledor.getPage50", _username, _password,
				_deviceId, (int) pageId);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public Object[] getPageElementDependencyFromServer(long pageId) {

		Object results = _xmlrpcClient.call("dalledor.getDependencyMapforPage50",
				_username, _password, (int) pageId);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public Object[] getOptionListFromServer(long optionListServerId) {

		Object results = _xmlrpcClient.call("dalledor.getOptionList50", _username,
				_password, (int) optionListServerId);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public HashMap getRecordFromServer(long pageId, long recordServerId) {

		// The record's server id goes before the page id in the parameter list.
		Object results = _xmlrpcClient.call("dalledor.getRecord55", _username,
				_password, 0, _deviceId, (int) recordServerId, (int) pageId, 0);

		if (results instanceof HashMap) {
			return (HashMap) results;
		}

		return null;
	}

	public Object[] getRecordsFromServer(Object[] recordIdArray) {

		// The id array is passed as given, wrapped between the fixed 0 and 0 arguments and the
		// device id.
		Object results = _xmlrpcClient.call("dalledor.getRecords45", _username,
				_password, 0, _deviceId, recordIdArray, 0);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public HashMap getCompanyInfoForUser() {
		Object results = _xmlrpcClient.call("dalledor.getCompanyInfoForUser77",
				_username, _password);

		if (results instanceof HashMap) {
			return (HashMap) results;
		}

		return null;
	}

	private void updateXmlrpcURL() {
		// Builds the URL from the scheme chosen by _isSSL, the host from _serverName and a fixed
		// path; if no server name was set, the host part is empty.
		_xmlrpcURL = (_isSSL ? "https" : "http") + "://" + _serverName
				+ "/exzact/xmlrpc2.php";

		// Nulling the client makes the next login or logout build one on the new URL.
		_xmlrpcClient = null;
	}

	public Object[] getUserFromServer(Object[] userIdArray) {

		// Sends the id array as given and returns the user array, or null.
		Object results = _xmlrpcClient.call("dalledor.getUserArray75", _username,
				_password, userIdArray);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public Object[] getUserPageFromServer(Object[] userPageIdArray) {

		Object results = _xmlrpcClient.call("dalledor.getUserPageArray", _username,
				_password, userPageIdArray);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public Object[] getUserGroupFromServer(Object[] userGroupIdArray) {

		Object results = _xmlrpcClient.call("dalledor.getUserGroupArray", _username,
				_password, userGroupIdArray);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public Object[] getPageGroupFromServer(Object[] pageGroupIdArray) {

		Object results = _xmlrpcClient.call("dalledor.getPageGroupArray", _username,
				_password, pageGroupIdArray);

		if (results instanceof Object[]) {
			return (Object[]) results;
		}

		return null;
	}

	public void postProcessingForRemoteWipe() {

		// Sends the device id and a fixed numeric argument with the stored credentials.
		_xmlrpcClient.call("dalledor.postProcessingRemoteWipe",
				_username, _password, _deviceId, -901);

	}

	public void postProcessingRecords(Object[] recordIdArray) {

		// Returns nothing, so the server's reply is dropped.
		_xmlrpcClient.call("dalledor.postProcessingForRecords",
				_username, _password, recordIdArray);

	}

	/**
	 * Encrypts the first six characters of the device id, a dash and the current GMT time with the
	 * bundled RSA public key, then returns the ciphertext as Base64 text. Any failure, including a
	 * device id shorter than six characters, which makes substring throw, is caught and yields
	 * null.
	 */
	private String generateDeviceAuthKey(String deviceId){

		Context context = EMApplication.getInstance().getApplicationContext();
		KeyFactory keyFactory = null;
		Cipher cipher = null;
		String deviceAuth = null;
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.exzact_license_public);
			
			byte[] keyBytes = new byte[1024];
		 
		    inputStream.read(keyBytes);
		 
		    X509EncodedKeySpec spec =
		      new X509EncodedKeySpec(keyBytes);
		    keyFactory = KeyFactory.getInstance("RSA");
		    PublicKey publicKey = keyFactory.generatePublic(spec);
		    // OAEP padding with the RSA public key, so only the holder of the matching private key
		    // can read the result.
		    cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
		    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		    
		    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
		    // Setting the GMT calendar on the formatter makes the time text GMT whatever the
		    // device's zone.
		    sdf.setCalendar(cal);
		    String plainText = deviceId.substring(0, 6) + "-" + sdf.format(cal.getTime());
		    // getBytes uses the platform default charset; the plaintext here is the device id
		    // prefix plus ASCII date text.
		    char[] enc = Base64CoderHelper.encode(cipher.doFinal(plainText.getBytes()));
		    deviceAuth = new String(enc);
		} catch (Exception e) {
			e.printStackTrace();
		}	    
	    
		return deviceAuth;
	}

	public HashMap getMediaConnectorToken(int connectorId) {
		Object results = _xmlrpcClient.call("dalledor.getMediaConnectorToken", _username,
				_password, connectorId);

		if (results instanceof HashMap) {
			return (HashMap) results;
		}

		return null;
	}

	/**
	 * Picks a file name, streams the download into the external storage root and returns the full
	 * path. When ExternalMedia returns no stream, nothing is written and the bare file name is
	 * returned without the directory.
	 */
	public static String downloadAttachment(String fileURL, Context context, String serverFileName) throws ExternalMedia.MediaDownloadException, IOException {
		BufferedInputStream in = null;
		FileOutputStream fout = null;

		ZLog.i("ServerProxy", "Downloading attachment: " + fileURL);

		String attachmentFileName = serverFileName;

		if (attachmentFileName == null) {
			// Takes the text after the last slash, so ".../files/photo.jpg" gives "photo.jpg"; a
			// URL ending in "/" does not match.
			Matcher matcher = Pattern.compile("([^/]+)$").matcher(fileURL);
			if (matcher.find()) {
				attachmentFileName = matcher.group(1);
			} else {
				attachmentFileName = null;
			}

			if (attachmentFileName == null || attachmentFileName.length() == 0) {
				SecureRandom random = new SecureRandom();
				// 130 random bits printed in base 32 give a name of at most 26 characters.
				attachmentFileName = new BigInteger(130, random).toString(32);
			}
		}

        InputStream fileInputStream = ExternalMedia.downloadFile(context, fileURL);

        if (fileInputStream != null) {

            try {
                in = new BufferedInputStream(fileInputStream);

                File storageDir = Environment.getExternalStorageDirectory();
                attachmentFileName = storageDir.toString()
                        + "/" + attachmentFileName;

                File attachmentFile = new File(attachmentFileName);
                // Compares canonical paths, so a name containing "../" that resolves outside the
                // storage directory is rejected before any file is opened.
                if (!isInsideDirectory(storageDir, attachmentFile)) {
                    throw new IOException("Invalid attachment file name: " + attachmentFileName);
                }

                fout = new FileOutputStream(attachmentFile);

                // The download is copied in 8000-byte chunks until read returns -1.
                final byte data[] = new byte[8000];
                int count;
                while ((count = in.read(data)) != -1) {
                    fout.write(data, 0, count);
                }
            } finally {
                // Both streams are closed even when the copy throws; the input stream is closed
                // first.
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            }

        }

		return attachmentFileName;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/storage/ab" from matching the prefix
		// "/storage/a".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/***
	 * get a private cloud file service token
	 */
	public HashMap getPrivateCloudFilesToken(String cloudName, String username, boolean activeContext) {
		// Sends the stored credentials and also the username argument, with activeContext as 1 or
		// 0.
		Object results = _xmlrpcClient.call("dalledor.getPrivateCloudFilesToken", _username,
				_password, cloudName, username, activeContext ? 1 : 0);

		if (results instanceof HashMap) {
			return (HashMap) results;
		}

		return null;
	}

	/**
	 * Parses text in US format and returns the parsed Number's toString, so "1,234.5" comes back
	 * as "1234.5" without grouping. On ParseException the input comes back unchanged.
	 */
	private static String getUSNumber(String localeFormattedDouble){

		/*
		 * the desired format is set to US which contains comma as
		 * thousand seperator and decimal point as radix.
		 *
		 * the numberToBeParsed could come from any locale
		 */
		NumberFormat desiredFormat = NumberFormat.getInstance(Locale.US);
		String numberToBeParsed = localeFormattedDouble;
		try {
			/*
			 * Handle the Arabic decimal separator.
			 */
			if (numberToBeParsed.contains("\u066b")) {
				// The separator is swapped for a dot and the text trimmed before the US parse, so
				// that separator reads as a decimal point.
				numberToBeParsed = desiredFormat.parse(numberToBeParsed.replace("\u066b", ".").trim()).toString();
			} else {
				numberToBeParsed = desiredFormat.parse(numberToBeParsed).toString();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}  
		return numberToBeParsed;
	}
}
