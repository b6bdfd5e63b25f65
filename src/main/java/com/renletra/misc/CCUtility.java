package com.renletra.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CCUtility {

	/** A name for a saved copy: the source's modified time before the original name. */
	public static String makeSavedImageName(String fileName, File src) {
		return src.lastModified() + "_" + fileName;
	}

	public static boolean fileCopy(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			CCLog.e("CCUtility", "fileCopy: " + e.getMessage());
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				CCLog.e("CCUtility", "fileCopy close: " + e.getMessage());
			}
		}
	}
}
