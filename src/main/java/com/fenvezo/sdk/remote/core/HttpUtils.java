/*
 * Static helpers behind resumable video caching. One private preferences file holds a record for
 * each video, under keys made of the video key plus a suffix: _len, _breakpoint, _complete,
 * _isDowning or _filepath. Callers in this package pass the MD5 hex of the video URL as that key,
 * so VideoAd and VideoService read and write the same entries. Other helpers hash strings with MD5
 * and pick a storage directory with enough free space, trying internal storage first and external
 * storage second.
 */
package com.fenvezo.sdk.remote.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.fenvezo.sdk.remote.util.ErrorLogger;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpUtils {

	
	/**
	 * Stores the expected file length; getFileLen returns 0 when nothing was saved.
	 */
	public static void saveFilelen(Context context,String key,long value) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = videoInfoSettings.edit();
		editor.putLong(key+"_len", value);
		editor.commit();
	}
	
	public static long getFileLen(Context context,String key) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		return videoInfoSettings.getLong(key+"_len", 0);
	}

	/**
	 * Stores the byte offset to resume from; VideoService.onDestroy and VideoAd.destroyAd write
	 * it, and getFileBreakpoint reads it back with 0 as the default.
	 */
	public static void saveFileBreakpoint(Context context, String key, long value) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = videoInfoSettings.edit();
		editor.putLong(key+"_breakpoint", value);
		editor.commit();
	}

	/**
	 * This class only ever sets the completion flag, never clears it; VideoAd.requestAd checks it
	 * through isFileComplete before building the player.
	 */
	public static void saveFileComplete(Context context, String key) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = videoInfoSettings.edit();
		editor.putInt(key+"_complete", 1);
		editor.commit();
	}

	public static boolean isFileComplete(Context context, String key) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		return videoInfoSettings.getInt(key+"_complete", 0) == 1;
	}

	/**
	 * Any state other than 1 reads back as not downloading in isFileDowning; VideoService writes 0
	 * when it is destroyed.
	 */
	public static void saveFileIsDowning(Context context, String key, int state) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = videoInfoSettings.edit();
		editor.putInt(key+"_isDowning", state);
		editor.commit();
	}

	public static boolean isFileDowning(Context context, String key) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		return videoInfoSettings.getInt(key+"_isDowning", 0) == 1;
	}

	public static long getFileBreakpoint(Context context, String key) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		return videoInfoSettings.getLong(key+"_breakpoint", 0);
	}

	/**
	 * Stores the full file path, not the directory. For path /d/adroisdkvideo and key k, the saved
	 * value is /d/adroisdkvideo/k. getVideoFilePath returns an empty string when nothing was
	 * saved.
	 */
	public static void saveVideoFilePath(Context context, String key,
			String path) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = videoInfoSettings.edit();
		editor.putString(key+"_filepath", path + File.separator + key);
		editor.commit();
	}

	public static String getVideoFilePath(Context context, String key) {
		SharedPreferences videoInfoSettings = context.getSharedPreferences(
				"FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE);
		return videoInfoSettings.getString(key+"_filepath", "");
	}

	/**
	 * Returns 32 lowercase hex characters, or null if MD5 is unavailable; getBytes uses the
	 * platform default charset, so non-ASCII input is hashed in that encoding.
	 */
	public static String getMD5(String val) { 
        MessageDigest md5=null; 
        try { 
            md5 = MessageDigest.getInstance("MD5"); 
        } catch (NoSuchAlgorithmException e) { 
            e.printStackTrace(); 
            return null; 
        } 
        md5.update(val.getBytes()); 
        byte[] m = md5.digest();
        return toHexString(m); 
    } 
      
    /**
     * Expects exactly 16 bytes, which an MD5 digest always is. Each byte yields two characters,
     * high nibble first. Because >>> on a negative byte sign-extends, the & 0x0f mask is what
     * keeps the index in 0..15; for example, byte 0xA3 (-93) gives 'a' then '3'.
     */
    private static String toHexString(byte[] b){ 
            char[] key = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',  
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' }; 
            int j = 0; 
            char[] s = new char[32]; 
            for (int i = 0; i < 16; i++) { 
                byte inb = b[i]; 
                s[j++] = key[(inb >>> 4) & 0x0f]; 
                s[j++] = key[inb & 0x0f]; 
            } 
            return new String(s); 
    } 
    
    
    
    
    public static long getAvailaleSize(String filePath){  
      
        StatFs statFs = new StatFs(filePath);  
          
        //获取block的SIZE  
        long blocSize;
        long availaBlock;
        // The long-returning StatFs getters exist only from JELLY_BEAN_MR2; older levels fall back
        // to the int getters.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){
        	blocSize = statFs.getBlockSize();
        	availaBlock = statFs.getAvailableBlocks();
        }else{
        	blocSize = statFs.getBlockSizeLong();
        	availaBlock = statFs.getAvailableBlocksLong();
        }
       
        return blocSize*availaBlock; // 单位byte  
      
    }
    
    
    /**
     * Returns the directory to save a video of fileSize bytes in, or an empty string when neither
     * location has more than fileSize bytes free. For example, with 50 MB free internally and
     * fileSize at 80 MB, the external files directory is tried instead. That happens only if media
     * is mounted and WRITE_EXTERNAL_STORAGE is granted.
     */
    public static String getAvailableFilePath(Context context,String name,long fileSize){
		String videoPath = context.getFilesDir().getAbsolutePath()+File.separator+"adroisdkvideo";
		File videoPathFile = new File(videoPath);
		if (!videoPathFile.exists()) {
			videoPathFile.mkdir();
		}else if(videoPathFile.exists()&&videoPathFile.isFile()){
			videoPathFile.delete();
			videoPathFile.mkdir();
		}
		long availaSize = HttpUtils.getAvailaleSize(videoPath);
		if (availaSize <=fileSize) {// 如果小于预估视频的文件大小，就要看看compact sdcard 大小了
			String sdcardstateString = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdcardstateString)
					&& context.getPackageManager().checkPermission(
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				videoPath = context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"adroisdkvideo";
				File videoPathFile2 = new File(videoPath);
				if (!videoPathFile2.exists()) {
					videoPathFile2.mkdir();
				}else if(videoPathFile2.exists()&&videoPathFile2.isFile()){
					videoPathFile2.delete();
					videoPathFile2.mkdir();
				}
				availaSize = HttpUtils.getAvailaleSize(videoPath);
				// Free space equal to fileSize counts as too little, here as in the internal
				// check.
				if (availaSize <=fileSize) {
					videoPath = "";
				}
			} else {
				videoPath = "";
			}
		}
		ErrorLogger.log("计划在 path== " + videoPath + " 下存储该名称视频");
		return videoPath;
	}
	
}
