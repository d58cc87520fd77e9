/*
 * Keeps decoded bitmaps in a two-level cache shared across the process: an in-memory LRU sized
 * from the device memory class, and a 5 MB disk cache named "hallo". The memory layer is keyed by
 * the raw data string, while the disk layer is keyed by ImageUtils.getCacheKey(data).
 * getImageCache creates the single instance on first use and reopens the disk layer if it has been
 * closed. Reads are per layer, so callers choose memory or disk, and a disk hit is not copied into
 * memory.
 */
package com.velvano.android.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.velvano.android.media.ImageUtils;

public class HalloImageCache {
	/**
	 * Shared instance, created from the first context passed to getImageCache.
	 */
	private static HalloImageCache imageCache = null;

	public static HalloImageCache getImageCache(Context activity) {
		if (imageCache == null) {
			imageCache = new HalloImageCache(activity);
		} else if (imageCache.isDiskClosed()) {
			imageCache.reOpenDisk();
		}
		return imageCache;
	}

	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruImageCache mDiskCache;

	private HalloImageCache(Context activity) {
		final ActivityManager am = ((ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass();
		// One sixth of the memory class in bytes, so a memory class of 48 gives 48*1024*1024/6 =
		// 8,388,608 bytes; sizeOf returns bitmap byte sizes, so the limit counts bytes, not
		// entries.
		final int memCacheSize = 1024 * 1024 * memClass / 6;

		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Utils.getBitmapSize(bitmap);
			}
		};
		// 5*1024*1024 = 5,242,880 bytes.
		mDiskCache = new DiskLruImageCache("hallo", 5 * 1024 * 1024);
	}

	/**
	 * Null data or a null bitmap is ignored, and an entry already present in either layer is left
	 * as it is rather than overwritten.
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if ((data == null) || (bitmap == null)) {
			return;
		}
		// Add to memory cache
		if (mMemoryCache != null && mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, bitmap);
		}
		if (mDiskCache != null
				&& !mDiskCache.containsKey(ImageUtils.getCacheKey(data))) {
			mDiskCache.put(ImageUtils.getCacheKey(data), bitmap);
		}
	}
	
	/**
	 * True if either layer holds the key; the memory check also marks that entry as recently used.
	 */
	public boolean hasKey(String data) {
		boolean hasInMem = (mMemoryCache != null && mMemoryCache.get(data) != null);
		boolean hasInDisk = (mDiskCache != null && mDiskCache.containsKey(ImageUtils.getCacheKey(data)));
		if (hasInMem || hasInDisk)
			return true;
		else
			return false;
	}

	public Bitmap getBitmapFromMemCache(String data) {
		if (mMemoryCache != null) {
			final Bitmap memBitmap = mMemoryCache.get(data);
			if (memBitmap != null) {
				return memBitmap;
			}
		}
		return null;
	}
	
	public void removeBitmap(String data) {
		if (mMemoryCache != null) {
			mMemoryCache.remove(data);
		}
		if (mDiskCache != null) {
			mDiskCache.remove(ImageUtils.getCacheKey(data));
		}
	}
	
	public boolean isDiskClosed() {
		return mDiskCache.checkClosed();
	}
	
	/**
	 * Replaces the disk layer with a fresh instance of the same name and size; the memory layer is
	 * untouched.
	 */
	public void reOpenDisk() {
		mDiskCache = new DiskLruImageCache("hallo", 5 * 1024 * 1024);
	}

	/**
	 * A disk hit is returned without being added to the memory cache.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		final Bitmap diskBitmap = mDiskCache != null ? mDiskCache
				.getBitmap(ImageUtils.getCacheKey(data)) : null;

		return diskBitmap;
	}

	public void clearCaches() {
		mDiskCache.clearCache();
		mMemoryCache.evictAll();
	}
}
