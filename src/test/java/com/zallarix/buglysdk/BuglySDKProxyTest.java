/*
 * Drives the static calls of BuglySDKProxy, as the Unity side makes them, against a local
 * StubServer that records each request under its path. The one test configures the SDK from a JSON
 * string and checks the BuglyConfig fields it fills. It then sets the account, uploads an error
 * and a crash file, and starts the APM monitor while an error upload is still pending. All shared
 * state is static (BuglyConfig, SDKConfig, APMController, BuglySDKProxy.sInitApm), so the test
 * puts back the fields it changed before it ends. Uploads finish on other threads, which is why
 * results are awaited by polling.
 */
package com.zallarix.buglysdk;

import android.app.Activity;
import android.app.Application;

import com.zallarix.crashsdk.CrashProxy;
import com.zallarix.monitor.core.APMController;
import com.zallarix.uploaddata.localCache.FileLogCache;
import com.zallarix.stubserver.StubServer;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Bugly SDK entry as Unity calls it, against the stand-in crash and error hosts. */
@RunWith(RobolectricTestRunner.class)
public class BuglySDKProxyTest {
    private static StubServer server;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Calls done, then sleeps 20 ms, and repeats until done returns true; after 30 seconds it
     * fails with an AssertionError naming what. Because the check comes before the first sleep, a
     * condition that already holds returns at once, and an exception thrown by done propagates
     * unchanged.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
        }
    }

    @Test
    public void unityCallsConfigureTheSdkAndUploadErrorsAndCrashes() throws Exception {
        server = new StubServer(Files.createTempDirectory("stub-bugly").toFile());
        // The returned base is joined directly with crash and error, and the requests that reach
        // those hosts are then looked up as /crash and /error.
        String base = server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Kept so the log name that init sets (lua_err) can be put back once the upload checks are
        // done.
        String errorLogName = BuglyConfig.sErrorLogName;
        // The asserts below show the mapping: server goes to sLogicServiceId, engine_version to
        // sEngineVer, bugly_error_host to sBuglyErrorHost, inside 1 to sBuglyIsInside true, and
        // enable_crash_capture 0 to sIsCaptureCrash false.
        BuglySDKProxy.init(app, "{\"server\":\"s1\",\"logname_error\":\"lua_err\",\"log_type\":\"lt\",\"engine_version\":\"u2021\","
                + "\"script_version\":\"9\",\"bugly_crash_host\":\"" + base + "crash\",\"bugly_error_host\":\""
                + base + "error\",\"inside\":1,\"enable_crash_capture\":0}");
        assertEquals("s1", BuglyConfig.sLogicServiceId);
        assertEquals("u2021", BuglyConfig.sEngineVer);
        assertEquals(base + "error", BuglyConfig.sBuglyErrorHost);
        assertTrue(BuglyConfig.sBuglyIsInside);
        assertFalse(BuglyConfig.sIsCaptureCrash);

        BuglySDKProxy.updateAccount("{\"uid\":5,\"role_id\":6,\"crash_extension\":\"guild\"}");
        assertEquals(5, BuglyConfig.sUserId);
        assertEquals(6, BuglyConfig.sRoleId);

        // The error carries the session figures taken when it was reported.
        BuglyConfig.sStartTime = System.currentTimeMillis() - 90000;
        // sStartTime sits 90000 ms in the past, so the body reports usetime:90 (90000 / 1000, i.e.
        // in seconds).
        BuglySDKProxy.uploadError("{\"error_name\":\"LuaError\",\"stack_content\":\"main.lua:3\"}");
        await("error upload", () -> server.received("/error").size() == 1);
        String body = server.received("/error").get(0).bodyText();
        // The body is percent-encoded with lowercase hex, so the colon in main.lua:3 arrives as
        // %3a.
        assertTrue(body.contains("error_name:LuaError") && body.contains("main.lua%3a3"));
        assertTrue(body, body.contains("usetime:90"));
        assertTrue(body, body.contains("lua_err"));
        BuglyConfig.sErrorLogName = errorLogName;
        try {
            // The refusal is thrown synchronously with the message "miss error_name", before
            // anything is sent.
            BuglySDKProxy.uploadError("{\"stack_content\":\"x\"}");
            fail("an error without a name is refused");
        } catch (Exception e) {
            assertEquals("miss error_name", e.getMessage());
        }

        BuglySDKProxy.crashCapture(true);
        assertTrue(BuglyConfig.sIsCaptureCrash);
        // Switched back off so the flags are at their defaults for what follows.
        BuglySDKProxy.crashCapture(false);
        BuglySDKProxy.setDebug(true);
        assertTrue(SDKConfig.DEBUG);
        BuglySDKProxy.setDebug(false);
        assertEquals("2.4", BuglySDKProxy.getSDKVersion());

        // Named in the Stack-[sdkver ...]-timestamp.log form and placed in CrashProxy.CRASH_DIR,
        // where startHandleCrashReports picks it up; the content is a header line followed by a
        // JSON line.
        File crash = new File(CrashProxy.CRASH_DIR, "Stack-[sdkver 2.4]-2026.01.01.10.00.00.log");
        crash.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(crash)) {
            w.write("Crash in Thread (1)\n{\"usetime\":12,\"user_id\":5}\n");
        }
        BuglySDKProxy.startHandleCrashReports();
        await("crash upload", () -> server.received("/crash").size() == 1);
        // After a successful upload the report file is deleted, so both the request and the
        // deletion are awaited.
        await("crash file removed after upload", () -> !crash.exists());

        // The monitor's start inits the uploader again while an error is still on its way: it goes out once.
        server.on("/error", r -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            return StubServer.Response.text(200, "ok");
        });
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        BuglySDKProxy.uploadError("{\"error_name\":\"NilError\",\"stack_content\":\"ui.lua:8\"}");
        // Gives the APM configuration requests a base URL on the same local server.
        SDKConfig.sServerBaseUrl = base;
        BuglySDKProxy.initApmConfig(unity, "{\"cancel_request_gray_config\":1,\"local_monitor_config\":{\"enable\":1}}");
        // An empty FileLogCache means the cached error has been taken for sending.
        await("cache emptied", () -> FileLogCache.getInstance().getAllFile().isEmpty());
        // This wait is longer than the 500 ms reply delay, so a duplicate upload would have
        // reached the server by now.
        Thread.sleep(800);
        // Monitor, upload way, init flag and base URL are reset so other tests do not see this
        // test's APM state.
        BuglySDKProxy.stopAllMonitor();
        APMController.sUploadWay = 0;
        BuglySDKProxy.sInitApm = false;
        SDKConfig.sServerBaseUrl = null;
        // Had the second init reset sStartTime, less than 90000 ms would have passed since it.
        assertTrue("usetime still counts from the SDK's init", System.currentTimeMillis() - BuglyConfig.sStartTime >= 90000);
        int sent = 0;
        // Counts only NilError bodies, so the earlier LuaError upload to the same path is ignored.
        for (StubServer.Request r : server.received("/error")) {
            if (r.bodyText().contains("NilError")) sent++;
        }
        assertEquals(1, sent);
    }
}
