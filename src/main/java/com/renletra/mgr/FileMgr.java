/*
 * Picks a storage root and creates a PTemp working folder under it. The root is external storage
 * when it is mounted, otherwise the app's files directory. If the storage read and write
 * permissions are both missing, the app-specific external files directory is used instead. The
 * folder path, with a trailing separator, is handed out by getRootPath and used by the Base64
 * writer.
 */
package com.renletra.mgr;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.renletra.misc.CCLog;
import com.renletra.misc.PermissionController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class FileMgr {


	public static final String MAIN_FOLDER 	= "PTemp";
	/**
	 * 20 MiB, that is 20,971,520 bytes.
	 */
	public static final long RESERVED_SPACE = 1024 * 1024 * 20;

	private String m_rootPath = null;
	private String m_path = null;

	public FileMgr(Context context) {
		File rootPath;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			/* 已挂载SD卡, 使用SD卡路径 */
			rootPath = Environment.getExternalStorageDirectory();
		} else {
			/* 未挂载SD卡, 使用内置存储路径 */
			rootPath = context.getFilesDir();
		}

		// This check runs after the mounted test and overrides its choice whenever either
		// permission is missing.
		if (!PermissionController.hasPermissions(context,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
			rootPath = context.getExternalFilesDir(null);
			CCLog.i("test", "change external to internal");
		}

		m_rootPath = rootPath.getPath();

		m_path = rootPath.getPath() + File.separator + MAIN_FOLDER +File.separator;
		createFolder(m_path);
	}

	/**
	 * Returns the PTemp folder path with its trailing separator, not the storage root stored in
	 * m_rootPath.
	 */
	public String getRootPath(){
		return m_path;
	}

	/**
	 * 
	 * 函数描述：创建路径文件夹
	 *
	 * @param path
	 */
	public static void createFolder(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			return;
		}
		// mkdir creates only the last level, so the parent folder must already exist.
		dir.mkdir();
	}

	/**
	 * 
	 * 函数描述：检查文件是否正确存在
	 *
	 * @param path
	 */
	public static boolean isFileExist(String path) {
		File temp = new File(path);
		boolean ret = temp.exists() && temp.isFile();
		if (ret) {
			// An empty file is deleted and reported as missing
			if(temp.length() == 0){
				temp.delete();
				ret = false;
			}
		}
		return ret;
	}


	/**
	 *
	 *@param filename:文件名
	 *@param baseStr:Base64类型的字符串
	 */
	public void writePhotoStrBase64(String filename,String baseStr){
		try {
			File t = new File(m_path);
			if(!t.exists()){
				t.mkdirs();
			}

			// The file is named by the given name plus ".txt", and any existing file of that name
			// is replaced.
			File f = new File(m_path+filename+".txt");

			if(f.exists()) {
				f.delete();
			}

			f.createNewFile();//创建文件
			FileWriter fileWriter = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			try {
				bw.write(baseStr);
			} finally {
				bw.close();
			}
		} catch (Exception e) {
			// Exceptions are only printed, so callers get no sign of whether the write succeeded.
			e.printStackTrace();
		}

	}


}
