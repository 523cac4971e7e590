/*
 * Static helpers for connectivity, for the image cache and download folders, and for folder size.
 * Both network checks read the same active NetworkInfo through getActiveNetwork and give false
 * when there is no ConnectivityManager or no active network. The folder helpers create their
 * directory when it is missing and fall back to internal storage when external storage is
 * unavailable.
 */
package com.quasarix.mm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 网络、存储路径等工具方法
 */
public class Helper {

	/**
	 * 是否有可用网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否在使用移动网络(2G/3G/4G)
	 */
	public static boolean is3G(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the network type is checked, so this can be true for a mobile network that is still
		// connecting.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 图片缓存目录(universal-image-loader)
	 */
	public static File getCachePath(Context context) {
		File root = context.getExternalCacheDir();
		if (root == null) {//没有sd卡时用内部缓存
			root = context.getCacheDir();
		}
		File dir = new File(root, "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 图片下载保存目录
	 */
	public static File getDownloadPath(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MeituAlbum");
		// The fallback runs only when the public folder is missing and cannot be created; a public
		// folder that already exists is returned as it is.
		if (!dir.exists() && !dir.mkdirs()) {
			//公共目录不可写时存到应用自己的目录
			File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (root == null) {
				root = context.getFilesDir();
			}
			dir = new File(root, "MeituAlbum");
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	 * 文件夹大小,单位M,保留两位小数
	 */
	public static double getFolderSize(File file) {
		// Bytes become megabytes with two decimals, e.g. 5,767,168 bytes / 1024 / 1024 = 5.5,
		// returned as 5.50.
		double size = getFileSize(file) / 1024.0 / 1024.0;
		return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private static long getFileSize(File file) {
		// A null or missing path counts as 0 bytes, so an absent cache folder reports 0.00.
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// listFiles gives null when the folder cannot be read, and such a folder then adds nothing
		// to the total.
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}
}
