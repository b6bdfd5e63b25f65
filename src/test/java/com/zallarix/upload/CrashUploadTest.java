/*
 * Tests crash capture and the upload paths end to end against a StubServer on a local port.
 * CrashProxy.init installs DyCrashHandler and the network receivers, crash files are written under
 * CrashProxy.CRASH_DIR, and CrashUploadMgr, BuglyUploader, QAUploader and OkHttpUtil post to paths
 * under the server's base URL. Both the server and the static config fields are shared by every
 * test: startServer runs once, setUp points SDKConfig and BuglyConfig at the server and resets
 * their flags, and stopServer restores the JVM's default handler and clears the hosts. Background
 * work is waited for with await, and network changes are made by setNetwork's broadcast.
 */
package com.zallarix.upload;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.zallarix.crashsdk.CrashProxy;
import com.zallarix.crashsdk.DyCrashHandler;
import com.zallarix.stubserver.QaService;
import com.zallarix.stubserver.StubServer;
import com.zallarix.uploaddata.Utils.FileUtil;
import com.zallarix.uploaddata.localCache.FileLogCache;
import com.zallarix.uploaddata.upload.datapacker.BuglyPostDP;
import com.zallarix.uploaddata.upload.datapacker.QADataPacker;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgrChangeCallBack;
import com.zallarix.uploaddata.upload.misc.OkHttpUtil;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;
import com.zallarix.uploaddata.upload.uploader.QAUploader;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crash capture and the uploads, from their starts, against the local stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {
    /**
     * One server for the whole class; each test clears its recorded requests and handlers instead
     * of starting a new server.
     */
    private static StubServer server;
    /**
     * Replaced in every setUp; its tokens set shows which token the QA chain fetched.
     */
    private static QaService qa;
    /**
     * The server's base URL. It ends in a slash, so base + "crash" reaches the path /crash.
     */
    private static String base;
    /**
     * The JVM default handler before any test ran; setUp replaces the default in every test, so it
     * is put back after the class.
     */
    private static Thread.UncaughtExceptionHandler jvmHandler;

    private Application app;
    /** The handler that was the default before init: DyCrashHandler must hand on to it. */
    private final List<Throwable> handedOn = new ArrayList<Throwable>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Saved before any test replaces it.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = new StubServer(Files.createTempDirectory("stub").toFile());
        // Port 0 lets the server pick a free port; the returned base URL is used by every host
        // setting.
        base = server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        SDKConfig.sServerBaseUrl = null;
        BuglyConfig.sBuglyCrashHost = null;
        BuglyConfig.sBuglyErrorHost = null;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.clear();
        // Removing the /crash and /error handlers returns those paths to the server's default
        // answer, so a failure set up by one test does not leak into the next.
        server.remove("/crash");
        server.remove("/error");
        // QaService registers at the root, where it serves the token and the QA upload paths.
        qa = new QaService().register(server, "/");
        SDKConfig.sServerBaseUrl = base;
        BuglyConfig.sBuglyCrashHost = base + "crash";
        BuglyConfig.sBuglyErrorHost = base + "error";
        // These statics survive between tests, so the upload-failed flag, the user id and the
        // capture switches are reset to known values.
        BuglyConfig.sIsUploadFailed = false;
        BuglyConfig.sUserId = 0;
        CrashProxy.setCrashCapture(false);
        BuglyConfig.sIsCaptureCrash = true;
        // Set before CrashProxy.init, so this is the handler DyCrashHandler hands crashes on to,
        // and handedOn records what it receives.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    }

    /**
     * Polls the condition every 20 ms and throws an AssertionError naming the wait once 10 s have
     * passed without it becoming true.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
        }
    }

    /**
     * Marks the other of Wi-Fi and mobile as disconnected and the given type as connected and
     * active. It then broadcasts the change and idles the main looper, so the NetWorkStateMgr
     * receivers have run when the method returns.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                other, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(type, on);
        shadowOf(cm).setActiveNetworkInfo(on);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private File[] crashFiles(String prefix) {
        // listFiles returns null when the folder does not exist; an empty array is returned
        // instead, so tests can check a length of 0.
        File[] files = new File(CrashProxy.CRASH_DIR).listFiles((d, n) -> n.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    /**
     * Crash files end with a one-line JSON head, so the last line split on \n is that head.
     */
    private static String lastLine(File f) throws Exception {
        String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n");
        return lines[lines.length - 1];
    }

    /** The pairs the crash upload puts in its ?key= parameter. */
    private static String keyOf(StubServer.Request r) {
        // Everything after key= in the query, URL-decoded; the pairs inside it are separated by |,
        // as the contains checks show.
        return Uri.decode(r.query.substring("key=".length()));
    }

    @Test
    public void initSetsFolderHandlerNativeCatcherAndUploader() {
        long before = System.currentTimeMillis();
        CrashProxy.init(app, null);

        // The crash folder is the app's files folder plus crash/.
        assertEquals(app.getFilesDir() + "/crash/", CrashProxy.CRASH_DIR);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DyCrashHandler);
        assertSame(app, BuglyUploader.getContext());
        // The start time is taken during init, so it cannot be earlier than the moment just before
        // the call.
        assertTrue(BuglyConfig.sStartTime >= before);
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NetWorkStateMgr) receivers++;
        }
        // Two NetWorkStateMgr receivers are registered by init.
        assertEquals("uploader's and crash manager's network receivers", 2, receivers);
        // the native catcher is armed on the crash folder
        CrashProxy.testNativeCrash();
        assertEquals(1, crashFiles("Native-").length);
    }

    @Test
    public void javaCrashWritesStackDeviceInfoAndHeadThenHandsOn() throws Exception {
        CrashProxy.init(app, null);
        // Set after init yet expected in the head, so these values are read when the crash
        // happens.
        BuglyConfig.sUserId = 42;
        BuglyConfig.sCrashExtension = "scene:lobby";
        // An uncaught exception runs the default handler on the dying thread itself, so after join
        // the crash file is written and handedOn is filled.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom in game");
        }, "game-thread");
        t.start();
        t.join();

        File[] files = crashFiles("Stack-[sdkver 2.4]-");
        assertEquals(1, files.length);
        // The name is the Stack- prefix with the SDK version, then a timestamp of six
        // dot-separated number groups (four digits, then two each), then .log.
        assertTrue(files[0].getName().matches("Stack-\\[sdkver 2\\.4]-\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.log"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("Crash in Thread (" + t.getId() + ") sdkVersion:2.4\n"));
        assertTrue(text.contains("IllegalStateException: boom in game"));
        assertTrue(text.contains("MODEL:" + android.os.Build.MODEL));
        JSONObject head = new JSONObject(lastLine(files[0]));
        for (String k : new String[]{"usetime", "availablemem", "usemem", "storage", "usestorage"}) {
            assertTrue(k, head.has(k));
        }
        assertEquals(42, head.getInt("user_id"));
        assertEquals("scene:lobby", head.getString("crash_extension"));
        // The crash is handed on exactly once to the handler that was the default before init.
        assertEquals(1, handedOn.size());
        assertEquals("boom in game", handedOn.get(0).getMessage());
    }

    @Test
    public void nativeCrashFileEndsWithHeadAndItsFiguresAreUploaded() throws Exception {
        // Capture is off in BuglyConfig when init runs and is switched on only afterwards through
        // CrashProxy.setCrashCapture; the native crash below must still be recorded.
        BuglyConfig.sIsCaptureCrash = false;
        CrashProxy.init(app, null);
        CrashProxy.setCrashCapture(true);
        BuglyConfig.sUserId = 7;
        BuglyConfig.sRoleId = 3;
        CrashProxy.testNativeCrash();

        File[] files = crashFiles("Native-");
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("backtrace: (java)\n    #00 "));
        // The head written at crash time records user 7.
        assertEquals(7, new JSONObject(lastLine(files[0])).getInt("user_id"));

        // the account changes before the upload: the crash's own figures must go out
        BuglyConfig.sUserId = 0;
        BuglyConfig.sRoleId = 0;
        CrashUploadMgr.getInstance().uploadCrashLog(app);
        // The uploader deletes the file once its post succeeds, so the file being gone marks the
        // end of the upload.
        await("crash upload", () -> !files[0].exists());
        String key = keyOf(server.received("/crash").get(0));
        assertTrue(key, key.contains("|uid=7|role_id=3|"));
        // A native crash is sent with col_type C1003.
        assertTrue(key, key.contains("|col_type=C1003|"));
    }

    @Test
    public void crashFilePostedOnceKeptOnFailureAndRetriedOnNetworkChange() throws Exception {
        CrashProxy.init(app, null);
        // Every post to /crash now gets 503 until the handler is removed.
        server.on("/crash", r -> StubServer.Response.text(503, "busy"));
        // handleException writes a Stack- file straight away, without a thread having to die.
        com.zallarix.crashsdk.ExceptionHandler.handleException(CrashProxy.CRASH_DIR, Thread.currentThread(),
                new RuntimeException("lost"));
        File crash = crashFiles("Stack-")[0];
        byte[] content = Files.readAllBytes(crash.toPath());

        CrashUploadMgr.getInstance().uploadCrashLog(app);
        await("failed upload", () -> BuglyConfig.sIsUploadFailed);
        // The extra wait gives any second post time to arrive before the count of one is checked.
        Thread.sleep(300);
        assertEquals("each crash file is posted once", 1, server.received("/crash").size());
        // A failed post keeps the file for a later try.
        assertTrue(crash.exists());

        server.remove("/crash");
        // With /crash back to its default answer, the Wi-Fi change alone must trigger the retry.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        await("retry", () -> !crash.exists());
        List<StubServer.Request> posts = server.received("/crash");
        assertEquals(2, posts.size());
        StubServer.Request post = posts.get(1);
        assertEquals("application/octet-stream", post.contentType);
        // The file goes out unchanged as the raw octet-stream body.
        assertTrue(java.util.Arrays.equals(content, post.body));
        String key = keyOf(post);
        assertTrue(key, key.startsWith("ftime="));
        assertTrue(key, key.contains("|logname=c_collapse_monitor_2.0|"));
        // A Java crash is sent with col_type C1002, where the native crash above used C1003.
        assertTrue(key, key.contains("|col_type=C1002|stats_col=inside:0"));
        // A successful retry clears the failure flag.
        assertFalse(BuglyConfig.sIsUploadFailed);
    }

    @Test
    public void crashUploadWithoutHostGoesToTheStatsHostNotToNull() throws Exception {
        CrashProxy.init(app, null);
        BuglyConfig.sBuglyCrashHost = null;
        com.zallarix.crashsdk.ExceptionHandler.handleException(CrashProxy.CRASH_DIR, Thread.currentThread(),
                new RuntimeException("x"));
        CrashUploadMgr.getInstance().uploadCrashLog(app);
        await("upload", () -> crashFiles("Stack-").length == 0);
        // With no crash host the post goes to path / of the base URL, which
        // SDKConfig.sServerBaseUrl points at.
        assertEquals("/", server.received().get(0).path);
    }

    @Test
    public void crashScanWithoutExternalFolderUploadsTheInternalOne() throws Exception {
        CrashProxy.init(app, null);
        com.zallarix.crashsdk.ExceptionHandler.handleException(CrashProxy.CRASH_DIR, Thread.currentThread(),
                new RuntimeException("no sd card"));
        // external storage unavailable: the platform gives no external files folder
        Context noExternal = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        CrashUploadMgr.getInstance().uploadCrashLog(noExternal);
        await("upload", () -> crashFiles("Stack-").length == 0);
        assertEquals(1, server.received("/crash").size());
    }

    /** A packer as the monitor and the error report make them (serializable, no outer instance). */
    static class ReportPacker extends BuglyPostDP {
        /**
         * Reported as the packer's id; the cache file name is built from it, as the Report-1 check
         * below shows.
         */
        final String id;
        final String body;

        ReportPacker(String id, String body) {
            this.id = id;
            this.body = body;
        }

        @Override
        public JSONObject getContent() {
            // The body the server receives ends with tab, report, tab, the text, as the
            // cached-packer test checks.
            return innerBuild(getTimeStr(), "report", body);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getTargetAddress() {
            // Read at call time, so the host setUp set for the current test is used.
            return BuglyConfig.sBuglyErrorHost;
        }

        @Override
        public String getTargetAddressSuffix() {
            return null;
        }
    }

    @Test
    public void cachedPackerStaysOnFailureAndIsSentOnNetworkChange() throws Exception {
        CrashProxy.init(app, null);
        // Every post to /error fails until the handler is removed.
        server.on("/error", r -> StubServer.Response.text(500, "down"));
        BuglyUploader.getInstance().upload(new ReportPacker("Report-1", "first"));
        await("failed post", () -> server.received("/error").size() == 1);
        Thread.sleep(200);
        // After the failure the packer stays in the cache as exactly one file, whose name holds
        // its id.
        assertEquals(1, FileLogCache.getInstance().getAllFile().size());
        assertTrue(FileLogCache.getInstance().getAllFile().get(0).contains("Report-1_1_"));

        server.remove("/error");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        await("cache emptied", () -> FileLogCache.getInstance().getAllFile().isEmpty());
        StubServer.Request sent = server.received("/error").get(1);
        assertTrue(sent.contentType.startsWith("application/json"));
        // The cached packer is sent as a JSON array with one item per packer.
        JSONObject item = new org.json.JSONArray(sent.bodyText()).getJSONObject(0);
        assertTrue(item.getString("body").endsWith("\treport\tfirst"));
    }

    @Test
    public void packerStillBeingSentIsNotSentAgainOnNetworkChange() throws Exception {
        CrashProxy.init(app, null);
        server.on("/error", r -> {
            try {
                // The handler holds the first post open for 500 ms, so the network change below
                // arrives while that post is still under way.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            return StubServer.Response.text(200, "ok");
        });
        BuglyUploader.getInstance().upload(new ReportPacker("Report-2", "once"));
        await("post under way", () -> server.received("/error").size() == 1);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        await("cache emptied", () -> FileLogCache.getInstance().getAllFile().isEmpty());
        // The wait is longer than the handler's delay, so any second post would have been recorded
        // by now.
        Thread.sleep(800);
        assertEquals(1, server.received("/error").size());
    }

    @Test
    public void failedCacheWriteLeavesNoFileAndTheNextSaveStoresTheData() {
        SDKConfig.sContext = app;
        FileLogCache cache = FileLogCache.getInstance();
        // An array holding a plain Object cannot be stored; the failed save must leave no file
        // behind.
        cache.save("Report-3", new Object[]{new Object()});
        assertTrue(cache.getAllFile().isEmpty());
        cache.save("Report-3", "the report");
        // A later save under the same key still stores its data and can be read back.
        assertEquals("the report", cache.getByKey("Report-3"));
    }

    @Test
    public void probeAndDownloadReportSuccessOnlyOnceAndOnlyFor2xx() throws Exception {
        OkHttpUtil.init(app);
        List<String> probes = Collections.synchronizedList(new ArrayList<String>());
        // Both hosts are the same server, so both probes reach /probe; success must still be
        // reported once, not once per host.
        OkHttpUtil.headInEnqueueForHosts(Arrays.asList(base, base), "probe", new OkHttpUtil.OkHttpResponseCallBack() {
            @Override
            public void onSuccess(String response, String url) {
                probes.add("success");
            }

            @Override
            public void onFailure() {
                probes.add("failure");
            }
        });
        // The download target answers 404.
        server.on("/gone", r -> StubServer.Response.text(404, "no such file"));
        File target = new File(app.getCacheDir(), "dl/page.bin");
        List<Object> downloads = Collections.synchronizedList(new ArrayList<Object>());
        OkHttpUtil.getDownloadInEnqueue(base + "gone", target.getPath(), new OkHttpUtil.OkHttpDownloadCallBack() {
            @Override
            public void onSuccess(Object response) {
                downloads.add("success");
            }

            @Override
            public void onFailure(Object error) {
                downloads.add("failure");
            }
        });
        await("answers", () -> server.received("/probe").size() == 2 && !downloads.isEmpty());
        Thread.sleep(300);
        assertEquals("[success]", probes.toString());
        assertEquals("[failure]", downloads.toString());
        // A non-2xx download reports failure and leaves no file at the target path.
        assertFalse(target.exists());
    }

    /** A certificate for other.example only. */
    private static final String OTHER_CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBoTCCAUegAwIBAgIUb3a6ry8uBMLzMs2baxr5vUV2UqYwCgYIKoZIzj0EAwIw"
            + "GDEWMBQGA1UEAwwNb3RoZXIuZXhhbXBsZTAgFw0yNjEyMTgwMzQxMDhaGA8yMTI2"
            + "MTEyNDAzNDEwOFowGDEWMBQGA1UEAwwNb3RoZXIuZXhhbXBsZTBZMBMGByqGSM49"
            + "AgEGCCqGSM49AwEHA0IABFXPry5AzxPJ+xCTT6MhT9d91DkRdD6tsGRjOIa9/jfM"
            + "NgBnxyemev0dC+8Cz4MDkMUCFJLsgoHeYfxLi0QAxECjbTBrMB0GA1UdDgQWBBRM"
            + "hy7Q/2D9GH+rx5nLxL/Hj42bojAfBgNVHSMEGDAWgBRMhy7Q/2D9GH+rx5nLxL/H"
            + "j42bojAPBgNVHRMBAf8EBTADAQH/MBgGA1UdEQQRMA+CDW90aGVyLmV4YW1wbGUw"
            + "CgYIKoZIzj0EAwIDSAAwRQIhAJTrqdNUqFs/1cRA812UB6I2I/fiPq/u6zC32Tc7"
            + "PW5NAiBJFIBQS5dGjpEggjyOsLtdwhnD5Wnz/09m+qSz4P2zBg==\n-----END CERTIFICATE-----\n";

    @Test
    public void hostCheckOfARecordedAddressStillNeedsItsOwnCertificate() throws Exception {
        OkHttpUtil.init(app);
        // The address is recorded as trusted, but the verifier below must still match the host
        // against the presented certificate.
        OkHttpUtil.pushTrustAbleIp("https://127.0.0.1:8443");
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(OTHER_CERT.getBytes(StandardCharsets.US_ASCII)));
        // The proxy session answers only getPeerCertificates; every other method returns null.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SSLSession.class},
                (p, m, a) -> "getPeerCertificates".equals(m.getName()) ? new Certificate[]{cert} : null);
        HostnameVerifier verifier = OkHttpUtil.genClient(app).hostnameVerifier();
        assertTrue(verifier.verify("other.example", session));
        assertFalse(verifier.verify("127.0.0.1", session));
    }

    /**
     * A QA packer that only gives a path suffix; with a null target address the post goes to
     * upload_dy_info under the base URL, as the QA test shows.
     */
    static class ReportQAPacker extends QADataPacker {
        @Override
        public String getId() {
            return "qa";
        }

        @Override
        public String getTargetAddress() {
            return null;
        }

        @Override
        public String getTargetAddressSuffix() {
            return "upload_dy_info";
        }

        @Override
        public String build() {
            // mToken holds the token the uploader fetched, since the form body sent carries the
            // same token as qa.tokens.
            return innerBuild("token_id", mToken, "scene", "boss fight", "fps", 58);
        }
    }

    /**
     * Screen captures are taken from apm/QAScreenCapture on external storage; the folder is
     * created so the test can put a file there.
     */
    private File captureDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "apm/QAScreenCapture");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void qaUploadGetsTokenPostsFormAndZipsCaptures() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(captureDir(), "1001.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        QAUploader.getInstance().init(app);
        QAUploader.getInstance().upload(new ReportQAPacker());
        // The zip post is the last step of the chain, so waiting for it means the token and form
        // posts have already been made.
        await("zip posted", () -> server.received("/upload_dy_picfiles").size() == 1);

        String token = qa.tokens.iterator().next();
        assertEquals(1, server.received("/get_dy_token").size());
        StubServer.Request form = server.received("/upload_dy_info").get(0);
        assertTrue(form.contentType.startsWith("application/x-www-form-urlencoded"));
        // The form body is ordered by key (fps, scene, token_id), and the space in "boss fight"
        // becomes an underscore.
        assertEquals("fps=58&scene=boss_fight&token_id=" + token, form.bodyText());
        String zipPost = new String(server.received("/upload_dy_picfiles").get(0).body, StandardCharsets.ISO_8859_1);
        assertTrue(zipPost.contains("name=\"type\"") && zipPost.contains("name=\"picfiles\"; filename=\"" + token + ".zip\""));
        File zip = new File(Environment.getExternalStorageDirectory(), "apm/" + token + ".zip");
        // The zip is written next to the capture folder, named after the token, and deleted after
        // the post.
        await("zip deleted after ret true", () -> !zip.exists());
        // ISO-8859-1 maps each byte to one char and back, so cutting the text at the first PK and
        // re-encoding it gives back the zip's bytes.
        byte[] zipBytes = zipPost.substring(zipPost.indexOf("PK")).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("1001.jpg", new ZipInputStream(new ByteArrayInputStream(zipBytes)).getNextEntry().getName());
    }

    @Test
    public void failedQaPostEndsTheChainWithoutAnUncaughtException() throws Exception {
        // The form post fails with 502, so the chain must stop before the zip post.
        server.on("/upload_dy_info", r -> StubServer.Response.text(502, "gateway"));
        QAUploader.getInstance().init(app);
        QAUploader.getInstance().upload(new ReportQAPacker());
        await("form posted", () -> server.received("/upload_dy_info").size() == 1);
        // a later job on the same worker still runs, and nothing reached the uncaught handler
        QAUploader.getInstance().upload(new ReportQAPacker());
        await("second token", () -> server.received("/get_dy_token").size() == 2);
        assertTrue(handedOn.toString(), handedOn.isEmpty());
        assertEquals(0, server.received("/upload_dy_picfiles").size());
    }

    @Test
    public void networkStateGivesTypeAndCallsCallbacksOnChange() {
        final List<String> changes = new ArrayList<String>();
        NetWorkStateMgr mgr = new NetWorkStateMgr(app);
        mgr.registerNetworkStateChangeCallback(new NetWorkStateMgrChangeCallBack() {
            @Override
            public void onNetWorkStateMgrChange(int from, int to) {
                changes.add(from + ">" + to);
            }
        });
        // Before any broadcast the manager reports MOBILE.
        assertEquals(NetWorkStateMgr.MOBILE, mgr.getCurrentNet());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(NetWorkStateMgr.WIFI, mgr.getCurrentNet());
        // getNetworkString gives the text WI-FI for a Wi-Fi network.
        assertEquals("WI-FI", NetWorkStateMgr.getNetworkString(app));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Each of the three broadcasts calls the callback once, even when the type repeats, and
        // the expected string fixes the exact from>to pairs.
        assertEquals("[1>1, 1>0, 0>1]", changes.toString());
    }

    @Test
    public void collectCacheFilesLandInsideTheCollectFolder() {
        // The collect cache folder sits on external storage, so it is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDKConfig.sContext = app;
        // The file name is appended straight onto the folder path, so that path ends with a
        // separator, and the file's parent is the collectcache folder under the app's external
        // files folder.
        File written = new File(FileUtil.getCollectCacheDir() + "1001.apm");
        assertEquals(app.getExternalFilesDir("collectcache"), written.getParentFile());
    }
}
