package org.belrito.iris.util;

import java.io.File;

import app.log.Logger2;

/**
 * The app's local file cache (downloaded images, attachments, decrypted voicemail copies in the cache
 * directory). Cleared when the stored data of a user is dropped.
 */
public class CacheManager {

	private static CacheManager instance;

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public void clear() {
		File dir = Utils.getContext().getCacheDir();
		int deleted = delete(dir.listFiles());
		Logger2.debug("CacheManager", "cleared " + deleted + " cached files");
	}

	private int delete(File[] files) {
		int count = 0;
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					count += delete(file.listFiles());
				}
				if (file.delete()) {
					count++;
				}
			}
		}
		return count;
	}
}
