/*
 * Downloads files from Box given a slash-separated path, first resolving the path to a Box file id
 * and then fetching that file's content. Resolution first searches by file name and compares each
 * hit's parent folders against the path. Failing that, it walks the folder tree from the root, one
 * path component per level. Requests are authorized through the shared OAuth2Client, which calls
 * back onAccessTokenExpires to get a new token from the app server.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.api.OAuth2Client;
import com.dalledor.apps.iform.core.util.api.OAuth2Client.OAuth2AccessToken;
import com.dalledor.apps.iform.core.util.api.OAuth2Client.OnAccessTokenExpiresListener;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

public class MediaBox extends MediaProvider implements OnAccessTokenExpiresListener {
	
	private OAuth2Client mOAuth2Client = null;

	MediaBox(Context context) {
		super(context, MediaProviderType.BOX);

		mOAuth2Client = new OAuth2Client(mContext, this);
	}

	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		try {
			String fileId = getBoxIdFromFilePath(filePath);
			if (fileId == null) {
				throw new Exception("Unable to find file at path: " + filePath);
			}

			// Only reached with a resolved id. A non-200 reply becomes "File not found", and
			// exceptions, including the missing-id one, surface as MediaDownloadException with
			// their message.
			URL url = new URL(String.format("https://api.box.com/2.0/files/%s/content", fileId));

			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			request.setDoInput(true);

			request.setRequestMethod("GET");

			mOAuth2Client.addAuthorization(request);

			request.connect();

			if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("File not found");
			}

			return request.getInputStream();
		} catch (Exception e) {
			throw new MediaDownloadException(e.getMessage());
		}
	}

	/**
	 * Returns the Box id of the file at filePath, or null when neither strategy finds it or a
	 * request or JSON error stops the search. The last path component is the file name, e.g.
	 * "Forms/Logos/top.png" searches for "top.png".
	 */
	private String getBoxIdFromFilePath(String filePath) {
		String fileId = null;

		String[] pathComponents = filePath.split("/");
		String fileName = pathComponents[pathComponents.length - 1];

		try {
			int offset = 0;

			int totalCount = 0;
			// Pages through search results 200 at a time until a match is found or offset reaches
			// total_count. With total_count 450 the offsets requested are 0, 200 and 400.
			do {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("fields", "name,path_collection"));
				params.add(new BasicNameValuePair("query", fileName));
				params.add(new BasicNameValuePair("limit", Integer.valueOf(200).toString()));
				params.add(new BasicNameValuePair("offset", Integer.valueOf(offset).toString()));
				params.add(new BasicNameValuePair("type", "file"));
				params.add(new BasicNameValuePair("content_types", "name"));

				URL url = new URL("https://api.box.com/2.0/search?" + URLEncodedUtils.format(params, "UTF-8"));

				HttpURLConnection request = (HttpURLConnection) url.openConnection();
				request.setDoInput(true);

				request.setRequestMethod("GET");

				mOAuth2Client.addAuthorization(request);

				request.connect();

				JSONObject json = new JSONObject(IOUtils.toString(request.getInputStream()));

				totalCount = json.getInt("total_count");

				JSONArray jsonEntries = json.getJSONArray("entries");
				int entryCount = jsonEntries.length();

				for (int i = 0; i < entryCount; ++i) {
					JSONObject jsonEntry = jsonEntries.getJSONObject(i);

					String name = jsonEntry.getString("name");

					// Search can return files with other names or in other folders, so both the
					// exact name and the whole parent chain must agree.
					if (name.equals(fileName)) {
						if (isEqualPathCollection(pathComponents, jsonEntry.getJSONObject("path_collection"))) {
							fileId = jsonEntry.getString("id");
							ZLog.d("MediaBox", "Box search found file: " + fileName + " File id: " + fileId);
							break;
						}
					}
				}

				offset += 200;

			} while (fileId == null && totalCount > offset);

			if (fileId == null) {
				// Didn't find a unique match to the file name, scan the path instead
				String folderId = "0";

				// Each component is looked up among the items of the folder found for the previous
				// one, paging 1000 items at a time.
				for (int i = 0; i < pathComponents.length; ++i) {
					offset = 0;

					String newId = null;
					do {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("fields", "name"));
						params.add(new BasicNameValuePair("limit", Integer.valueOf(1000).toString()));
						params.add(new BasicNameValuePair("offset", Integer.valueOf(offset).toString()));

						URL url = new URL(String.format("https://api.box.com/2.0/folders/%s/items?%s", folderId, URLEncodedUtils.format(params, "UTF-8")));

						HttpURLConnection request = (HttpURLConnection) url.openConnection();
						request.setDoInput(true);

						request.setRequestMethod("GET");

						mOAuth2Client.addAuthorization(request);

						request.connect();

						JSONObject json = new JSONObject(IOUtils.toString(request.getInputStream()));

						totalCount = json.getInt("total_count");

						JSONArray jsonEntries = json.getJSONArray("entries");
						int entryCount = jsonEntries.length();

						for (int j = 0; j < entryCount; ++j) {
							JSONObject jsonEntry = jsonEntries.getJSONObject(j);

							String type = jsonEntry.getString("type");
							// Intermediate components may match only folders and the last may
							// match only a file, so a folder named like the file is skipped.
							if ((i == pathComponents.length - 1 || type.equals("folder")) &&
								(i != pathComponents.length - 1 || type.equals("file"))) {
								String name = jsonEntry.getString("name");

								if (name.equals(pathComponents[i])) {
									newId = jsonEntry.getString("id");
									ZLog.d("MediaBox", "Box scan found folder: " + pathComponents[i] + " Found id: " + newId);
									break;
								}
							}
						}

						offset += 1000;

					} while (newId == null && totalCount > offset);

					if (newId != null) {
						folderId = newId;
					}
					else {
						folderId = "0";
						break;
					}
				}

				// After a full walk folderId holds the id of the last component, which the filter
				// above required to be a file.
				if (!folderId.equals("0")) {
					fileId = folderId;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileId;
	}

	/**
	 * Walks Box's parent list, skipping the root entry with id "0", and matches each folder name
	 * against the path components in order. The result is true only when every folder matches and
	 * there are exactly length - 1 of them, e.g. "a/b/c.png" needs "a" then "b". A JSON error
	 * counts as no match.
	 */
	private boolean isEqualPathCollection(String[] pathComponents, JSONObject pathCollection) {
		boolean isEqual = false;

		try {
			JSONArray jsonEntries = pathCollection.getJSONArray("entries");

			int entryCount = jsonEntries.length();
			int j = 0;

			for (int i = 0; i < entryCount; ++i) {
				JSONObject jsonEntry = jsonEntries.getJSONObject(i);

				String boxId = jsonEntry.getString("id");
				if (!boxId.equals("0")) {
					String name = jsonEntry.getString("name");

					if (j >= pathComponents.length || !name.equals(pathComponents[j])) {
						j = -1;
						break;
					}

					++j;
				}
			}

			if (j == pathComponents.length - 1) {
				isEqual = true;
			}
		}
		catch (JSONException e)
		{
		}

		return isEqual;
	}

	@Override
	public OAuth2AccessToken onAccessTokenExpires() {
		ZLog.i("MediaBox", "Refreshing access token");

		String accessToken = null;
		long expireTime = 0;

		HashMap<String, Object> boxAccessTokenDetails;
		try {
			boxAccessTokenDetails = ServerProxy.getInstance().getMediaConnectorToken(3);
			accessToken = (String) boxAccessTokenDetails.get("ACCESS_TOKEN");
			if (accessToken != null) {
				int currentServerTime = (Integer) boxAccessTokenDetails.get("CURRENT_DATE");

				// Lifetime is measured against the server's clock: MODIFIED_DATE 10000 and
				// CURRENT_DATE 12000 give 10000 + 3500 - 12000 = 1500.
				expireTime = (Integer) boxAccessTokenDetails.get("MODIFIED_DATE") + 3500 - currentServerTime;

				ZLog.d("MediaBox", "Expire time: " + expireTime);
			}
		} catch (XMLRPCException e) {
			// An XML-RPC failure leaves accessToken null, so null is returned.
			e.printStackTrace();
		}

		return (accessToken == null ? null : (new OAuth2AccessToken(accessToken, expireTime)));
	}
}
