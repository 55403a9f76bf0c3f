/*
 * Downloads from an ordinary URL by rejoining the scheme and path that ExternalMedia split apart
 * and issuing a plain GET with no authorization.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaUrl extends MediaProvider {
	
	private String mProtocol = null;

	MediaUrl(Context context, String protocol) {
		super(context, MediaProviderType.URL);
		
		mProtocol = protocol;
	}

	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		try {
			URL url = new URL(String.format("%s://%s", mProtocol, filePath));

			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			request.setDoInput(true);

			request.setRequestMethod("GET");

			request.connect();

			// No status check here; HttpURLConnection throws an IOException from getInputStream
			// for error statuses, which becomes a MediaDownloadException.
			return request.getInputStream();
		} catch (Exception e) {
			throw new MediaDownloadException(e.getMessage());
		}
	}

}
