/*
 * Builds four static, immutable Universal Image Loader display configurations that differ only in
 * their placeholder drawables and in whether images are cached in memory and on disk; every one
 * decodes with power-of-two subsampling into ARGB_8888 bitmaps and leaves the view's current image
 * in place while loading.
 */
package com.galvitra.app;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class CustomImageOptions {

	/**
	 * Cached in memory only; wait shows while loading, for an empty URI and on failure.
	 */
	public static final DisplayImageOptions	CACHE_MEMORY		= new DisplayImageOptions.Builder().showStubImage(R.drawable.wait).showImageForEmptyUri(R.drawable.wait).showImageOnFail(R.drawable.wait)
																		.resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
																		.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * Like CACHE_MEMORY but with the wait_cam placeholder and disk caching as well.
	 */
	public static final DisplayImageOptions	CACHE_MEMORY_CAM	= new DisplayImageOptions.Builder()
																		.showStubImage(R.drawable.wait_cam)
																		.showImageForEmptyUri(R.drawable.wait_cam)
																		.showImageOnFail(R.drawable.wait_cam).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(true)
																		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * Never cached; no stub while loading, wait only for an empty URI or failure.
	 */
	public static final DisplayImageOptions	NO_CACHE			= new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.wait).showImageOnFail(R.drawable.wait)
																		.resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisc(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
																		.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * Cached in memory and on disk, with no placeholder for any state.
	 */
	public static final DisplayImageOptions	CACHE_NO_STUB		= new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(true)
																		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).build();

}
