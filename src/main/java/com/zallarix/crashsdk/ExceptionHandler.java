/*
 * Writes crash reports to files. For Java crashes, handleException logs the stack and device info,
 * then writes a header, the stack and DEVICE_INFO to a timestamped file and appends the upload
 * manager's crash head. For native crashes, handleNativeException appends a numbered Java
 * backtrace of a chosen thread to the existing crash file, followed by the crash head. The file
 * helpers create the file and its parent directory on demand and return null when they cannot, in
 * which case that write is skipped.
 */
package com.zallarix.crashsdk;

import android.os.Looper;
import android.text.TextUtils;

import com.zallarix.upload.CrashUploadMgr;
import com.zallarix.uploaddata.Utils.DyLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ExceptionHandler {
	
	/**
	 * Built once when the class loads, with one KEY:value line per Build field.
	 */
	private final static String DEVICE_INFO = "Product:" + android.os.Build.PRODUCT + "\n" +
										 "CPU_ABI:" + android.os.Build.CPU_ABI + "\n" +
										 "TAGS:" + android.os.Build.TAGS + "\n" +
						    			 "VERSION_CODES.BASE:" + android.os.Build.VERSION_CODES.BASE + "\n" +
						    			 "MODEL:" + android.os.Build.MODEL + "\n" +
						    			 "SDK:" + android.os.Build.VERSION.SDK_INT + "\n" +
						    			 "VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE + "\n" +
						    			 "DEVICE:" + android.os.Build.DEVICE + "\n" +
						    			 "DISPLAY:" + android.os.Build.DISPLAY + "\n" +
						    			 "BRAND:" + android.os.Build.BRAND + "\n" +
						    			 "BOARD:" + android.os.Build.BOARD + "\n" +
						    			 "FINGERPRINT:" + android.os.Build.FINGERPRINT + "\n" +
						    			 "ID:" + android.os.Build.ID + "\n" +
						    			 "MANUFACTURER:" + android.os.Build.MANUFACTURER + "\n" +
						    			 "USER:" + android.os.Build.USER + "\n"; 
												 
	public static void handleException(String crashDir ,Thread thread ,Throwable ex){
		StringBuilder sb = new StringBuilder();
		// Header line of the form "Crash in Thread (id) sdkVersion:" followed by the version from
		// getSDKVersion.
		sb.append("Crash in Thread (" + thread.getId() + ") sdkVersion:" + CrashProxy.getSDKVersion());
		
		StringWriter sWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(sWriter);
		ex.printStackTrace(writer);
		String strStack = sWriter.toString();
		
		 if (strStack != null) {
			 // Split into lines so that each stack line becomes its own log entry.
			 String[] arrLines = strStack.split("\n");
			 for (String s : arrLines) {
				 DyLog.e(s);
			 }
         }
		 
		 //System info
		 DyLog.e(DEVICE_INFO);
		 DyLog.e("异常退出！！！！！！");
		 
		 Utils.md5(strStack);

	
         long crashtime = System.currentTimeMillis();
         // With an empty directory the crash is only logged and no file is written.
         if (!TextUtils.isEmpty(crashDir)) {
        	 // The directory and the file name are joined without a separator, so crashDir must
        	 // end with one for the file to land inside it.
        	 String path = crashDir + buildCrashStackFileName(CrashProxy.getSDKVersion(), crashtime);
             // File order is header, stack, then device info; handleCrashHead appends after them,
             // so the crash head ends the file.
             writeStackFile(path, new String[]{sb.toString() + "\n", strStack, DEVICE_INFO});
             handleCrashHead(path);
        }
	}
	
	/**
	 * 获取java函数栈<br/>
	 * @param name
	 * @return
	 */
	private static Thread getJavaThread(String name){
		// Returns the first thread, in the map's iteration order, whose name equals name or starts
		// with it, so "Render" can match "RenderThread". Unnamed threads are skipped, and a null
		// or empty name gives null.
		Thread thread = null;
		if (!TextUtils.isEmpty(name)) {
			Map<Thread, StackTraceElement[]> mapThread = Thread.getAllStackTraces();
			Iterator<Thread> iterator = mapThread.keySet().iterator(); 
		    Thread currentThread = null;
		    while (iterator.hasNext()) { 
		         currentThread = iterator.next();
		         if (TextUtils.equals(currentThread.getName(), name)) {
		        	thread = currentThread;
		        	break;
				 }else if (TextUtils.isEmpty(currentThread.getName())) {
					 continue;
				}else if (currentThread.getName().startsWith(name)) {
					thread = currentThread;
		        	break;
				}
		    } 
		}
		return thread;
	}
	
	/**
	 * The Java backtrace is appended first, then the crash head, which the upload reads from the
	 * file's last line. The backtrace comes from the
	 * matching thread, or from the main thread when threadName is empty or matches nothing.
	 */
	public static void handleNativeException(String crashPath ,String threadName){
        DyLog.d("native crash crashPath =" + crashPath + " ;threadName =" + threadName);
		Thread javaThread = null;
        if (!TextUtils.isEmpty(threadName)) {
        	javaThread = getJavaThread(threadName);
        }
        Looper looper = null;
        if (javaThread == null) {
            looper = Looper.getMainLooper();
            javaThread = looper.getThread();
	    }


	
	    StackTraceElement[] traceElements = javaThread.getStackTrace();
        if (traceElements != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("backtrace: (java)\n");
            for (int i = 0; i < traceElements.length; i++) {
                // Pads the frame index to two digits: frame 3 becomes "#03", frame 12 stays "#12",
                // and frame 100 is "#100".
                DecimalFormat df = new DecimalFormat("00");
                String numStr = df.format(i);
                sb.append("    #" + numStr + " " + traceElements[i].getClassName() + "("
                        + traceElements[i].getMethodName() + ":" + traceElements[i].getLineNumber() + ")\n");
			}
            // Append mode keeps the native crash data already in the file. If the write fails, the
            // crash head is still appended below.
            try (FileWriter fw = new FileWriter(crashPath, true)) {
                fw.write(sb.toString());
                fw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		handleCrashHead(crashPath);
	}

	/**
	 * Appends the upload manager's crash head to the end of the file. Returns quietly when the
	 * file can be neither found nor created.
	 */
	private static void handleCrashHead(String crashPath){
        DyLog.d("handleCrashHead =" + crashPath);

        String crashHead = CrashUploadMgr.getInstance().getCrashHead();
        File file = createFileReturnFile(crashPath);

        if (file == null) {
            return;
        }
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, true);// 前缀和堆栈数据都在这个文件中
            fileWriter.write(crashHead);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	
	/**
	 * Builds the name "Stack-[sdkver <version>]-<time>.log", with the time formatted as
	 * yyyy.MM.dd.HH.mm.ss.
	 */
	private static String buildCrashStackFileName(String strVersion ,long crashtime) {
		return String.format(Locale.getDefault(), "Stack-[sdkver %s]-%s.log", strVersion,
				Utils.getTime(crashtime, "yyyy.MM.dd.HH.mm.ss"));
	}
	
	/**
	 * Writes each string in array order in append mode, so an existing file with the same name
	 * grows instead of being overwritten.
	 */
	private static void writeStackFile(String filePath,String[] arrStack){
        DyLog.d("writeStackFile =" + filePath);


        File file = createFileReturnFile(filePath);
        if (file == null) {
            return;
        }
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, true);// 前缀和堆栈数据都在这个文件中
            for (String s : arrStack) {
                fileWriter.write(s);
            }
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}


    /**
     * An existing regular file is reused, and a directory at the path gives null. A missing file
     * is created, and null is returned if creation fails or throws.
     */
    private static File createFileReturnFile(String path) {

        try {
            File f = new File(path);
            if (f.exists()) {
                if (f.isFile()) {
                    return f;
                } else {
                    return null;
                }

            } else {
                return createOnlyFile(f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates missing parent directories first. Returns null if mkdirs fails or if createNewFile
     * reports that it did not create the file.
     */
    private static File createOnlyFile(File f) throws IOException {
        if (!f.getParentFile().exists()) {
            boolean mkDirs = f.getParentFile().mkdirs();
            if (mkDirs) {
                boolean isCreateFileSuccess = f.createNewFile();
                if (isCreateFileSuccess) {
                    return f;
                }
                return null;
            }
            return null;
        } else {
            boolean isCreateFileSuccess = f.createNewFile();
            if (isCreateFileSuccess) {
                return f;
            }
            return null;
        }

    }


	/**
	 * A separator is appended before checking. Returns true only when this call created the
	 * directory; it returns false both when the directory already existed and when mkdirs failed.
	 */
	public static boolean createDir(String dirPath) {
		String newDirPath = dirPath;
		if (!dirPath.endsWith(File.separator)) {
			newDirPath = dirPath + File.separator;
		}
		File dirFile = new File(newDirPath);
		if (dirFile.exists()) {
			return false;
		}
		boolean isSuccess = dirFile.mkdirs();
		if (isSuccess) {
			return true;
		}
		return false;
	}
}
