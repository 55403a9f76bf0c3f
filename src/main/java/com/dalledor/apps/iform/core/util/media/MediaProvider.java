/*
 * Maps a URI scheme to the object that downloads from that source and defines the download
 * contract the sources implement. dropbox, box and privatecloudfiles get one provider per type per
 * company profile, created on first use and then reused. Any other scheme gets a new MediaUrl on
 * each call.
 */
package com.dalledor.apps.iform.core.util.media;

import android.content.Context;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.util.media.ExternalMedia.MediaDownloadException;

import java.io.InputStream;
import java.util.HashMap;

public abstract class MediaProvider {
	
	public enum MediaProviderType {
		URL,
		DROPBOX,
		BOX,
		PRIVATE_CLOUDFILES
	}
	
	/**
	 * Keyed by profile id, each value a map from MediaProviderType to its provider, so switching
	 * profiles yields providers built with that profile's credentials.
	 */
	private static HashMap sMediaProviderList = new HashMap();

	protected MediaProviderType mType = MediaProviderType.URL;
	protected Context mContext = null;
	
	protected MediaProvider(Context context, MediaProviderType type) {
		mType = type;
		mContext = context;
	}

	public static MediaProvider getMediaProvider(Context context, String protocol) {
		MediaProviderType type = MediaProviderType.URL;

		if (protocol.equals("dropbox")) {
			type = MediaProviderType.DROPBOX;
		} else if (protocol.equals("box")) {
			type = MediaProviderType.BOX;
		} else if (protocol.equals("privatecloudfiles")) {
			type = MediaProviderType.PRIVATE_CLOUDFILES;
		} else {
            // Plain URL schemes return before the cache is touched, so MediaUrl instances are
            // never cached.
            return (new MediaUrl(context, protocol));
        }

		Long profileId = ZCCompanyInfo.getSharedCompanyInfo().getProfileId();
		
		if (!sMediaProviderList.containsKey(profileId)) {
			sMediaProviderList.put(profileId, new HashMap());
		}

		HashMap cache = (HashMap) sMediaProviderList.get(profileId);
		
		if (!cache.containsKey(type)) {
			switch (type) {
			case URL:
				// Should never get here, but don't cache the MediaURL
				break;
			case DROPBOX:
				cache.put(type, new MediaDropbox(context));
				break;
			case BOX:
				cache.put(type, new MediaBox(context));
				break;
			case PRIVATE_CLOUDFILES:
				cache.put(type, new MediaPrivateCloudFiles(context));
				break;
			default:
				break;
			}
		}

		return (MediaProvider) cache.get(type);
	}

	public abstract InputStream download(String filePath) throws MediaDownloadException;
}
