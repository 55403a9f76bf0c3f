/*
 * Downloads Dropbox files by path through the v1 content endpoint, authorizing each request
 * through the shared OAuth2Client. When the token expires, the current company's stored OAuth1
 * token and secret are exchanged for a new OAuth2 token.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.api.OAuth2Client;
import com.dalledor.apps.iform.core.util.api.OAuth2Client.OAuth2AccessToken;
import com.dalledor.apps.iform.core.util.api.OAuth2Client.OnAccessTokenExpiresListener;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class MediaDropbox extends MediaProvider implements OnAccessTokenExpiresListener {

	/**
	 * OAuth1 credentials read once, in the constructor, from the shared company info; they serve
	 * only to obtain OAuth2 tokens.
	 */
	private String mOAuth1Token = null;
	private String mOAuth1TokenSecret = null;
	private OAuth2Client mOAuth2Client = null;

	MediaDropbox(Context context) {
		super(context, MediaProviderType.DROPBOX);

		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		mOAuth1Token = companyInfo.getDropboxAccessToken();
		mOAuth1TokenSecret = companyInfo.getDropboxTokenSecret();
		
		mOAuth2Client = new OAuth2Client(mContext, this);
	}

	@Override
	public InputStream download(String filePath) throws MediaDownloadException {
		try {
			// filePath is appended with the characters a URL path cannot hold (spaces, '#', '?') escaped.
			URL url = new URL(new URI("https", "api-content.dropbox.com", "/1/files/auto/" + filePath, null).toASCIIString());

			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			request.setDoInput(true);

			request.setRequestMethod("GET");

			mOAuth2Client.addAuthorization(request);

			request.connect();

			// A non-200 status becomes "File not found"; exceptions are rethrown as
			// MediaDownloadException with their message.
			if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("File not found");
			}

			return request.getInputStream();
		} catch (Exception e) {
			throw new MediaDownloadException(e.getMessage());
		}
	}

	@Override
	public OAuth2AccessToken onAccessTokenExpires() {
		ZLog.i("MediaDropbox", "Refreshing access token");

		String accessToken = null;
		// Without both OAuth1 values no exchange is attempted and null is returned.
		if (mOAuth1Token != null && mOAuth1TokenSecret != null) {
			try {
				URL url = new URL("https://api.dropbox.com/1/oauth2/token_from_oauth1");

				HttpURLConnection request = (HttpURLConnection) url.openConnection();
				request.setDoInput(true);

				request.setRequestMethod("POST");
				
				// PLAINTEXT signing sends the signature as the app secret and the token secret
				// joined by "&", over HTTPS.
				request.setRequestProperty("Authorization", String.format("OAuth oauth_signature_method=\"PLAINTEXT\", oauth_consumer_key=\"%s\", oauth_token=\"%s\", oauth_signature=\"%s&%s\"", "YOUR_DROPBOX_APP_KEY", mOAuth1Token, "YOUR_DROPBOX_APP_SECRET", mOAuth1TokenSecret));

				request.connect();

				JSONObject json = new JSONObject(IOUtils.toString(request.getInputStream()));
				accessToken = json.getString("access_token");

				if (accessToken != null) {
					ZLog.d("MediaDropbox", "Token received");
				}
			} catch (Exception e) {
				// A request or JSON failure is printed and leaves accessToken null.
				e.printStackTrace();
			}
		}
		// The exchanged token carries -1 as its expiry instead of a computed lifetime.
		return (accessToken == null ? null : (new OAuth2AccessToken(accessToken, -1)));
	}
}
