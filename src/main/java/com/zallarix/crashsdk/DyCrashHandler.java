/*
 * Handles uncaught exceptions. While the capture flag is on it writes a crash file through
 * ExceptionHandler, then passes the exception to the handler that was default at construction, if
 * there was one.
 */
package com.zallarix.crashsdk;

import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

public class DyCrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler originalHandler;
	
	DyCrashHandler(){
		originalHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
	    if (BuglyConfig.sIsCaptureCrash) {
	        ExceptionHandler.handleException(CrashProxy.CRASH_DIR ,thread ,ex);
        }

		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, ex);
		}
	}
}
