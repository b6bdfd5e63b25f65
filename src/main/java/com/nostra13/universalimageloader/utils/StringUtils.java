/*
 * Static string helpers for image loading: a byte count formatted as a parenthesised size,
 * absolute paths turned into file URLs, and cache keys built from a URL plus target dimensions.
 * Every key builder returns an empty string for a null or empty URL.
 */
package com.nostra13.universalimageloader.utils;

import android.text.TextUtils;

import java.io.File;

public class StringUtils {
	public static String byte2M(String prefix, long sizeByte){
		StringBuilder sb = new StringBuilder(prefix);
		float sizeKb = sizeByte / 1024F;
		double sizeM = sizeKb / 1024D;
		String sizeText;
		// Below 0.01 MB the size is shown in KB, e.g. prefix "Size" with 5120 bytes gives
		// "Size(5.00KB)" and 2097152 bytes gives "Size(2.00M)"; String.format uses the default
		// locale's decimal separator.
		if(sizeM<0.01){
			sizeText = String.format("%.2f", sizeByte/1024D) + "KB)";// 小于0.01M时以KB显示
		}else{
			sizeText = String.format("%.2f", sizeM) + "M)";
		}
		sb.append("(").append(sizeText);
		return sb.toString();
	}
	
	public static String handleUrl(String url){
		return url;
	}
	
	
	public static String handleUrl(String url, int width){
		if(url !=null && url.startsWith(File.separator)){
			url = "file://"+url;
		}
		return url;
	}

	public static String getCacheImageKey(String url,boolean isGif, int width, int height,int iterationCount){
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// E.g. "a.png", 200, 100, 3 gives "a.png_200x100_3".
		return new StringBuilder(url).append("_").append(width).append("x")
				.append(height).append("_").append(iterationCount).toString();
	}
	/**
	 * 聊天图片图片走这个方法
	 */
	public static String getCacheChatImageKey(String url, int width, int faceSize) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// The key ends with an underscore, e.g. "u", 300, 24 gives "u_300x24_".
		StringBuilder sb = new StringBuilder(url).append("_");
		sb.append(width).append("x").append(faceSize).append("_");
		return sb.toString();
	}

	public static String getCacheImageKey(String url,boolean isGif, int width, int height) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		return new StringBuilder(url).append("_").append(width).append("x")
				.append(height).toString();
	}
}
