/*
 * Process-wide cache that decodes each drawable resource on first request and afterwards returns
 * the same Bitmap for that resource id.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.dorlabex.vampire.de.droid.misc.MyApplication;

public class BitmapCache {
	private static final BitmapCache instance = new BitmapCache();

	public static BitmapCache getInstance() {
		return instance;
	}

	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

	private BitmapCache() {
		;
	}

	private Bitmap loadBitmap(int id) {
		Resources res = MyApplication.getInstance().getResources();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;

		return BitmapFactory.decodeResource(res, id, opt);
	}

	public Bitmap getBitmap(int id) {
		Bitmap result = bitmaps.get(id);
		// A failed decode stores null, which reads back as a miss, so the decode is tried again on
		// the next request.
		if (result == null) {
			result = loadBitmap(id);
			bitmaps.put(id, result);
		}

		return result;
	}
}
