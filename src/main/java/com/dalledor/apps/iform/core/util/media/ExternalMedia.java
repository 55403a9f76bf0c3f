package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalMedia {

	private Context mContext = null;
	private MediaProvider mMediaProvider = null;
	private String mFilePath = null;
	
	public ExternalMedia(Context context, String uri) {
		mContext = context;
		// Only alphanumeric schemes match. Without a match, mMediaProvider stays null and download
		// later fails with the unknown-protocol error.
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9]+)://(.*)$");
		Matcher matcher = pattern.matcher(uri);
		if (matcher.find()) {
			String protocol = matcher.group(1).toLowerCase(Locale.US);
			mFilePath = matcher.group(2);
			ZLog.i("ExternalMedia", "Protocol: " + protocol + " File path: " + mFilePath);
			mMediaProvider = MediaProvider.getMediaProvider(mContext, protocol);
		}
	}
	
	public static InputStream downloadFile(Context context, String uri) throws MediaDownloadException {
		return (new ExternalMedia(context, uri)).download();
	}
	
	public InputStream download() throws MediaDownloadException {
		if (mMediaProvider == null) {
			throw new MediaDownloadException(mContext.getResources().getString(R.string.media_error_unknown_protocol));
		}

		return mMediaProvider.download(mFilePath);
	}

	/**
	 * Provider failures reach callers as this single checked type, carrying the caught exception's
	 * message.
	 */
	public static class MediaDownloadException extends Exception {
		public MediaDownloadException(String str) {
			super(str);
		}
	}
}
