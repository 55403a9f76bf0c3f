package com.dalledor.apps.iform.core.util.api;

import android.content.Context;

import com.dalledor.apps.iform.core.R;

import java.net.HttpURLConnection;

/**
 * OAuth2 client that adds a bearer access token to requests
 */
public class OAuth2Client {

	private Context mContext = null;
	private OAuth2AccessToken mAccessToken = null;
	private OnAccessTokenExpiresListener mAccessTokenExpiresListener = null;

	/**
	 * Constructor
	 */
	public OAuth2Client(Context context, OnAccessTokenExpiresListener onAccessTokenExpiresListener) {
		mContext = context;
		mAccessTokenExpiresListener = onAccessTokenExpiresListener;
	}

	/**
	 * The token is fetched lazily and renewed through the listener when it is missing or close to
	 * expiry. If the listener returns null, this throws before any header is set.
	 */
	public void addAuthorization(HttpURLConnection connection) throws AccessTokenRefreshException {
		// OAuth 2 headers for the request
		if (mAccessToken == null || !mAccessToken.isAccessTokenValid()) {
			// Acquire access token
			mAccessToken = mAccessTokenExpiresListener.onAccessTokenExpires();
			if (mAccessToken == null) {
				throw new AccessTokenRefreshException(mContext);
			}
		}
		connection.setRequestProperty("Authorization", "Bearer " + mAccessToken.getAccessToken());
	}

	/**
	 * Exception to be thrown in case refreshing access token failed.
	 */
	public static class AccessTokenRefreshException extends Exception {

		public AccessTokenRefreshException(Context context) {
			// The message comes from a string resource, so a Context is required.
			super(context.getResources().getString(R.string.media_error_refresh_access_token));
		}
	}

	/**
	 * OAuth2 access token
	 */
	public static class OAuth2AccessToken {

		private String mAccessToken = null;
		private long mAccessTokenExpirationTime = -1;

		public OAuth2AccessToken(String accessToken, long accessTokenExpiration) {
			mAccessToken = accessToken;
			if (accessTokenExpiration != -1) {
				// The expiration is given in seconds from now and stored as absolute epoch
				// seconds, so at 1000 s, 3600 becomes 4600. -1 means the token never expires.
				mAccessTokenExpirationTime = System.currentTimeMillis() / 1000 + accessTokenExpiration;
			}
		}

		public String getAccessToken() {
			return mAccessToken;
		}

		public boolean isAccessTokenValid() {
			// The token counts as expired 100 s early. With an expiry of 4600 it stops being valid
			// at 4500.
			return mAccessTokenExpirationTime == -1 ? true : ((System.currentTimeMillis() / 1000) < mAccessTokenExpirationTime - 100);
		}
		
		@Override
		public String toString() {
			return mAccessToken;
		}
	}

	/**
	 * Listener to be notified when token expires
	 */
	public interface OnAccessTokenExpiresListener {

		/**
		 * Callback when token expires.
		 * Implement this to update token if needed.
		 */
		public OAuth2AccessToken onAccessTokenExpires();
	}

}
