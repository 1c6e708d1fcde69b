/*
 * Caches app icons as bitmaps in one shared LRU memory cache and fills ImageViews from it. Icons
 * are loaded on the AsyncTask thread pool, either from an installed package by package name or
 * from an APK file by path. Both paths use the string passed in as the cache key. On a miss the
 * view is cleared and a task loads the icon and caches it. The task sets the icon on the view only
 * if the view's tag still equals that key, so callers set the tag to the key before loading.
 */
package com.eldeto.core.frame.widget;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.eldeto.core.frame.app.Utilty;

public class LoadAppIconCache {
	private static LoadAppIconCache instance = null;

	/**
	 * Creates the single instance on the first call, so every caller shares one cache.
	 */
	public static LoadAppIconCache getInstance() {
		if (instance == null) {
			instance = new LoadAppIconCache();
		}
		return instance;
	}

	private LoadAppIconCache() {
		// Heap limit in KiB, the same unit that sizeOf reports.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// One eighth of the heap; with a 256 MiB limit this is 262144 / 8 = 32768 KiB.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
                // Charges each entry by its pixel bytes in KiB, so eviction follows memory use
                // rather than entry count.
                return bitmap.getByteCount() / 1024;
			}
		};
	}

	public void loadBitmap(String pk, ImageView imageView, PackageManager pm) {
		final Bitmap bitmap = getBitmapFromMemCache(pk);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// Cleared so a reused view does not keep showing another app's icon while the load
			// runs.
			imageView.setImageBitmap(null);
			new DownloadImageTaskViaWeb(imageView, pm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    pk);
		}
	}
    public void loadApkBitmap(String souce, ImageView imageView, PackageManager pm) {
        final Bitmap bitmap = getBitmapFromMemCache(souce);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(null);
            new DownloadImageTaskViaApk(imageView, pm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    souce);
        }
    }

    /**
     * Ignores null keys and bitmaps, and keeps the first bitmap stored for a key instead of
     * replacing it.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/***
	 * via web.
	 */
	class DownloadImageTaskViaWeb extends AsyncTask<String, Void,Bitmap> {
		ImageView bmImage;
		final PackageManager pm;

		public DownloadImageTaskViaWeb(ImageView bmImage, PackageManager pm) {
			this.bmImage = bmImage;
			this.pm = pm;
		}

		protected Bitmap doInBackground(String... keys) {
			Bitmap mIcon = null;
			String key = keys[0];
			if (key != null) {
				try {
					Drawable dr = Utilty.getPackageInfo(pm, key).applicationInfo
							.loadIcon(pm);
					mIcon = Utilty.drawableToBitmap(dr);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Caches the icon even if the view now wants another key; a failed load leaves
				// mIcon null, which is not cached, so a later call tries again.
				addBitmapToMemoryCache(String.valueOf(key), mIcon);
				// The view may have been rebound to a different key while this ran; returning null
				// then makes onPostExecute leave the view alone.
				if (key.equals(bmImage.getTag().toString())) {
					return mIcon;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bmImage.setImageBitmap(result);
			}
		}

	}

	/***
	 * via apk.
	 */
	class DownloadImageTaskViaApk extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		final PackageManager pm;

		public DownloadImageTaskViaApk(ImageView bmImage, PackageManager pm) {
			this.bmImage = bmImage;
			this.pm = pm;
		}

		protected Bitmap doInBackground(String... keys) {
			Bitmap mIcon = null;
			String key = keys[0];
			if (key != null) {
				try {
					PackageInfo packageInfo = pm.getPackageArchiveInfo(
		    				key, PackageManager.GET_META_DATA);
		    		// A file that cannot be parsed as a package returns null here without caching
		    		// anything.
		    		if(packageInfo == null)
		    			return null;
		    		// Points both source paths at the archive so loadIcon reads the icon resources
		    		// from the APK file itself.
		    		packageInfo.applicationInfo.publicSourceDir = key;               
		            packageInfo.applicationInfo.sourceDir = key;
		            Drawable dr = packageInfo.applicationInfo.loadIcon(pm);
					mIcon = Utilty.drawableToBitmap(dr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				addBitmapToMemoryCache(String.valueOf(key), mIcon);
				if (key.equals(bmImage.getTag().toString())) {
					return mIcon;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bmImage.setImageBitmap(result);
			}
		}

	}
	private LruCache<String, Bitmap> mMemoryCache;
}
