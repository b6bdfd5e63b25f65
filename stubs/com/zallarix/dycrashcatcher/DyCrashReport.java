/*
 * Stand-in for the JNI side of the native crash catcher (a .so that is not in the tree and is not
 * rebuilt; no library is loaded). It keeps the calls CrashProxy makes. InstallJNI arms it on a crash
 * folder, UninstallJNI disarms it, UpdateAccount keeps the account figures. CrashJNI stands for a
 * native crash: while armed it writes a crash file (signal, account, native backtrace) in the
 * installed folder and calls ExceptionHandler.handleNativeException(file, threadName), as the native
 * library does from its signal handler. Unlike a real crash the process goes on.
 */
package com.zallarix.dycrashcatcher;

import com.zallarix.crashsdk.ExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DyCrashReport {
    private static String sCrashDir;
    private static String sAccount = "";

    public void InstallJNI(String crashDir) {
        sCrashDir = crashDir;
    }

    public void UninstallJNI() {
        sCrashDir = null;
    }

    public void UpdateAccount(int gameId, int channel, String appVersion) {
        sAccount = "gameId:" + gameId + " channel:" + channel + " appVersion:" + appVersion;
    }

    /** Returns the crash file written, or null when the catcher is not installed. */
    public String CrashJNI() {
        String dir = sCrashDir;
        if (dir == null) {
            return null;
        }
        File file = new File(dir, "Native-" + System.currentTimeMillis() + ".dmp");
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n");
            w.write(sAccount + "\n");
            w.write("backtrace: (native)\n    #00 pc 0000000000001000  libdycrashcatcher.so (CrashJNI)\n");
        } catch (IOException e) {
            return null;
        }
        ExceptionHandler.handleNativeException(file.getPath(), Thread.currentThread().getName());
        return file.getPath();
    }
}
