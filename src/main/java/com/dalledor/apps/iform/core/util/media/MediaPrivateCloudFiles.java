/*
 * Downloads files from a private CloudFiles container whose location is encoded in the path as
 * auth/container/session/server/profile/filename. The path is checked against the current company
 * profile and its valid server list. It is then fetched with a storage URL and auth token obtained
 * from the app server and cached per auth and container. A 401 reply triggers one retry with a
 * freshly requested token.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.xmlrpc.android.XMLRPCException;

public class MediaPrivateCloudFiles extends MediaProvider {

	/**
	 * Static, so tokens are shared across instances; keys are auth + "_" + container and values
	 * are maps holding AUTH_TOKEN and STORAGE_URL.
	 */
	private static HashMap sCloudFilesContainerList = new HashMap();
	
	MediaPrivateCloudFiles(Context context) {
		super(context, MediaProviderType.PRIVATE_CLOUDFILES);
	}
	
	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		// Nothing to download
		if (filePath == null || filePath.length() == 0) {
			return null;
		}
		
		// Parse the file path
		String[] storageComponents = filePath.split("/", 6);
		if (storageComponents.length < 6) {
			return null;
		}
		
		String auth = storageComponents[0];
		String container = storageComponents[1];
		String sessionId = storageComponents[2];
		String serverId = storageComponents[3];
		long profileId = Long.parseLong(storageComponents[4]);
		String filename = storageComponents[5];

		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();

		// Verify profile is still valid
		if (companyInfo.getProfileId() != profileId) {
			return null;
		}
		
		// Verify server is in the list of valid servers
		if (!companyInfo.getValidServerIdList().contains(serverId)) {
			return null;
		}
		
		try {
			// Download the file from CloudFiles
			InputStream inputStream = null;
			int authAttemptCount = 0;
			int responseCode;
			// At most two requests: the first may use a cached token. A 401 sets authAttemptCount
			// to 1 so the second forces a refresh, and a second 401 (count 2) ends the loop.
			do
			{
				// First run try to load from cache, otherwise get a fresh token
				// If 401 error, it means we had stale token so get a fresh one
				HashMap storageAccessToken = getToken(auth, container, (authAttemptCount > 0));

				String storageUrl = (String) storageAccessToken.get("STORAGE_URL");
				String authToken = (String) storageAccessToken.get("AUTH_TOKEN");

				if (storageUrl == null || storageUrl.length() == 0 || authToken == null || authToken.length() == 0) {
					throw new Exception("Failed to get access to CloudFiles");
				}

				// Only the path part is escaped by URI; the storage URL is prepended as received,
				// so a name "x y.png" is sent as "x%20y.png".
				URL url = new URL(storageUrl + new URI(null, null, String.format(Locale.US, "/%s/%s/%d/%s", sessionId, serverId, profileId, filename), null).toASCIIString());

				HttpURLConnection request = (HttpURLConnection) url.openConnection();
				request.setDoInput(true);

				request.setRequestMethod("GET");

				request.setRequestProperty("X-Auth-Token", authToken);

				request.connect();

				responseCode = request.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					inputStream = request.getInputStream();
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					++authAttemptCount;
				}
			} while (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && authAttemptCount <= 1);

			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("File not found");
			}

			return inputStream;
		} catch (Exception e) {
			throw new MediaDownloadException(e.getMessage());
		}
	}

	/**
	 * Returns the cached entry unless none exists or ignoreCache is set, in which case the server
	 * is asked, with ignoreCache passed along. A failed request leaves the old entry, or null if
	 * there was none.
	 */
	private HashMap getToken(String auth, String container, boolean ignoreCache) {
		String key = auth + "_" + container;
		
		if (!sCloudFilesContainerList.containsKey(key) || ignoreCache) {
			HashMap storageAccessToken = new HashMap();

			try {
				HashMap<String, Object> cloudFilesToken = ServerProxy.getInstance().getPrivateCloudFilesToken(auth, container, ignoreCache);

				String authToken = (String) cloudFilesToken.get("AUTH_TOKEN");
				if (authToken != null) {
					storageAccessToken.put("AUTH_TOKEN", authToken);
					String storageUrl = (String) cloudFilesToken.get("STORAGE_URL");
					storageAccessToken.put("STORAGE_URL", storageUrl);

					ZLog.d("MediaPrivateCloudFiles", "Storage URL: " + storageAccessToken.get("STORAGE_URL"));
				}
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}

			// Cache it
			if (storageAccessToken.size() == 2) {
				sCloudFilesContainerList.put(key, storageAccessToken);
			}
		}

		return (HashMap) sCloudFilesContainerList.get(key);
	}
}
