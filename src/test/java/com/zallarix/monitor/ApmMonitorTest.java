/*
 * Drives the monitor library through the static calls Unity makes (APMProxy, BuglySDKProxy) under
 * Robolectric, with a StubServer that answers gray-config requests from GrayConfigServer profiles
 * and records every stats and QA upload. setUp creates the server once and keeps it in static
 * fields, then resets per-test state: recorded requests, the game's profile, static SDK settings
 * and host counters. Time-driven behaviour is pushed forward with advance, which moves the shadow
 * clock and idles the main looper and every live background looper. Asynchronous results such as
 * gray answers and uploads are polled with await. Panel tests find the float window among the
 * activity's WindowManager views and drive it with synthesized touches and fragment lookups.
 */
package com.zallarix.monitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.compat.Compatibility;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallarix.buglysdk.BuglySDKProxy;
import com.zallarix.buglysdk.R;
import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.APMProxy;
import com.zallarix.monitor.core.collector.FpsSampler;
import com.zallarix.monitor.core.monitor.MonitorManager;
import com.zallarix.monitor.graycontrol.HttpClient;
import com.zallarix.monitor.uploadlog.QAUploaderProxy;
import com.zallarix.monitor.uploadlog.screencapture.ScreenCaptureByMediaUtil;
import com.zallarix.monitor.uploadlog.screencapture.ScreenCaptureUtil;
import com.zallarix.stubserver.GrayConfigServer;
import com.zallarix.stubserver.QaService;
import com.zallarix.stubserver.StubServer;
import com.zallarix.uploaddata.localCache.FileLogCache;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The performance monitor from Unity's calls (APMProxy, BuglySDKProxy) and the float panel's
 * touches, against the stand-in gray-config, stats and QA servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApmMonitorTest.HostTraffic.class, ApmMonitorTest.HostMemory.class})
public class ApmMonitorTest {
    // Game id whose profile setUp puts on the gray server; noProfileNoMonitoring swaps in 99,
    // which has no profile.
    private static final int GAME = 7;
    // Static so the server, its port and its registered handlers outlive each test; setUp builds
    // them only while this is null.
    private static StubServer server;
    private static GrayConfigServer gray;
    // Server address from start(0); config() drops its last character to form the gray host
    // address, while SDKConfig.sServerBaseUrl takes it whole.
    private static String base;
    // A new activity per test, passed wherever the library expects Unity's activity; its window
    // manager holds the float panel.
    private Activity unity;

    /** The host's traffic counters of this app (Robolectric's shadow answers -1). */
    @Implements(TrafficStats.class)
    public static class HostTraffic extends ShadowTrafficStats {
        /**
         * Returned for any uid by the two shadowed calls; setUp zeroes both, and
         * qaInstallShowsTheLivePanelAndItsMenu raises them to check the panel's Net figure.
         */
        static long tx, rx;
        @Implementation protected static long getUidTxBytes(int uid) { return tx; }
        @Implementation protected static long getUidRxBytes(int uid) { return rx; }
    }

    /** The host's memory figure of this process, total PSS in KB (Robolectric's gives none). */
    @Implements(ActivityManager.class)
    public static class HostMemory extends ShadowActivityManager {
        /**
         * Read on each getProcessMemoryInfo call; setUp resets it to 0.
         */
        static int pssKb;
        @Implementation protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Only otherPss is set, so total PSS equals pssKb; 200 * 1024 KB shows as "内存:200MB".
            // One entry is returned whatever pids are asked for.
            info.otherPss = pssKb;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Before
    public void setUp() throws Exception {
        // Later tests reuse the first test's server, gray and QA registrations.
        if (server == null) {
            server = new StubServer(Files.createTempDirectory("stub-apm").toFile());
            base = server.start(0);
            gray = new GrayConfigServer().register(server);
            new QaService().register(server, "/");
        }
        // Unity feeds the frames (updateFrame), so BlockMonitor posts no Choreographer callback.
        APMProxy.setIsFpsGpu(true);
        // Empties the recorded requests so counts such as grayRequests().get(0) see only this
        // test's traffic.
        server.clear();
        // blockListAndDetailDeleteARecord sets a 503 answer on "/" with server.on; removing it
        // here stops that answer carrying over into the next test.
        server.remove("/");
        // Rewritten each test because noProfileNoMonitoring replaces it with a disabled profile.
        // upload_interval 2 is what periodicSamplesAreUploaded waits past with advance(2500).
        gray.putProfile(GAME, "{\"enable\":1,\"monitor_options\":127,\"monitor_interval\":1,"
                + "\"upload_interval\":2,\"monitor_times\":3600}");
        SDKConfig.sServerBaseUrl = base;
        SDKConfig.DEBUG = true;
        // User 0 is the zm_id the first gray request must carry;
        // accountChangeRestartsWithTheNewUser changes it.
        BuglyConfig.sUserId = 0;
        // Zeroed so traffic and memory figures from one test do not show in another's panel.
        HostTraffic.tx = HostTraffic.rx = 0;
        HostMemory.pssKb = 0;
        unity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops monitors before the flags below are reset. The Choreographer is unpaused for the
        // block test's sake. The final advance lets the loopers run the work posted by the stop
        // calls.
        BuglySDKProxy.stopAllMonitor();
        APMProxy.stop();
        ShadowChoreographer.setPaused(false);
        APMController.sUploadWay = 0;
        BuglySDKProxy.sInitApm = false;
        SDKConfig.SHOW_FLOAT_UI = false;
        SDKConfig.DEBUG = false;
        advance(100);
    }

    // Builds the install JSON from the game id, a fixed version and the gray host. extra is pasted
    // before the closing brace, so it must start with a comma, e.g. ",\"is_debug\":1".
    private String config(String extra) {
        return "{\"game_id\":" + GAME + ",\"game_version\":\"1.0\",\"gray_config_host_address\":\""
                + base.substring(0, base.length() - 1) + "\"" + extra + "}";
    }

    /** Moves the (fake) clock on in steps, letting the main and the monitor threads run. */
    private static void advance(long ms) {
        // Runs in 100 ms steps and rounds up: advance(150) takes 2 steps, advance(2500) takes 25.
        for (long t = 0; t < ms; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper was idled just above; loopers of threads that have ended are
                // skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Both sleeps give real background threads, such as the monitor's, a moment to act on
            // what the idled loopers delivered before the next step.
            SystemClock.sleep(0);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 30 s of real time. It idles only the main looper and never
        // moves the shadow clock, so anything waiting on the clock needs an advance first. On
        // timeout it throws an AssertionError naming what.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
        }
    }

    private static List<StubServer.Request> grayRequests() {
        return server.received(GrayConfigServer.PATH);
    }

    /** The uploads of one log name (APM, block) that reached the stats host. */
    private static int statsUploads(String logName) {
        // Counts requests, not occurrences: a body naming logName several times counts once.
        int n = 0;
        for (StubServer.Request r : server.received("/")) {
            if (r.bodyText().contains(logName)) n++;
        }
        return n;
    }

    private List<View> windows() {
        // The views added through this activity's window manager, read from its Robolectric
        // shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(unity.getWindowManager())).getViews();
    }

    /** The float panel among the activity's windows, or null. */
    private View panel() {
        for (View v : windows()) {
            // The panel is recognised by holding an R.id.ll_all view; the first such window is
            // returned.
            if (v.findViewById(R.id.ll_all) != null) return v;
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0, event time now, meta state 0; the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private <T extends DialogFragment> T fragment(Class<T> type) {
        // Pending transactions and main-looper posts run first, so a fragment shown by a click is
        // attached. The lookup uses the class's simple name as tag and yields null when none is
        // found.
        unity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return type.cast(unity.getFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The config goes to the gray server, whose ConfigJson starts the monitors. */
    @Test
    public void installAsksTheGrayServerAndStartsWithItsConfig() throws Exception {
        // initApmConfig answers before the gray reply arrives, hence the wait on
        // MonitorManager.isRunning().
        BuglySDKProxy.initApmConfig(unity, config(""));
        await("gray answer", () -> MonitorManager.isRunning());
        // The first recorded gray request, parsed from its body.
        JSONObject sent = new JSONObject(grayRequests().get(0).bodyText());
        assertEquals(GAME, sent.getInt("game_id"));
        // 0 because setUp set BuglyConfig.sUserId to 0.
        assertEquals(0, sent.getInt("zm_id"));
        assertTrue(sent.has("device") && sent.has("system_version") && sent.has("device_model"));
        // 127 comes from the profile setUp put on the gray server.
        assertEquals(127, BuglyConfig.mMonitorOptions);
        // An address without a port goes to its scheme's port.
        assertEquals("http://127.0.0.1:80/api/x", HttpClient.encode("127.0.0.1/api/x"));
        assertEquals("https://apm.test:443/api/x", HttpClient.encode("https://apm.test/api/x"));
    }

    /** Local branch: no gray request; the local config is used. */
    @Test
    public void cancelledGrayRequestUsesTheLocalConfig() {
        // cancel_request_gray_config with a local config starts the monitors synchronously, so no
        // await is needed and monitor_options 3 is read at once.
        APMProxy.install(unity, config(",\"cancel_request_gray_config\":1,"
                + "\"local_monitor_config\":{\"enable\":1,\"monitor_options\":3}"));
        assertTrue(MonitorManager.isRunning());
        assertEquals(3, BuglyConfig.mMonitorOptions);
        assertTrue(grayRequests().isEmpty());
    }

    /** Without a local config, the config the gray server gave this user before is used. */
    @Test
    public void cancelledGrayRequestFallsBackToTheLastGrayConfigOfTheUser() throws Exception {
        APMProxy.install(unity, config(""));
        await("gray answer", () -> MonitorManager.isRunning());
        // The second install has no local config, so the profile from the first run's gray answer
        // (127) is used, and the request count stays at 1.
        APMProxy.install(unity, "{\"cancel_request_gray_config\":1}");
        assertTrue(MonitorManager.isRunning());
        assertEquals(127, BuglyConfig.mMonitorOptions);
        assertEquals(1, grayRequests().size());
    }

    /** A game the gray server has no profile for, or a disabled one, is not monitored, nor from the cache. */
    @Test
    public void noProfileNoMonitoring() throws Exception {
        // Game 99 has no profile, so after the request and 500 ms of clock the monitors stay off.
        APMProxy.install(unity, config("").replace("\"game_id\":" + GAME, "\"game_id\":99"));
        await("gray request", () -> grayRequests().size() == 1);
        advance(500);
        assertFalse(MonitorManager.isRunning());

        // Game 7 now has a disabled profile.
        gray.putProfile(GAME, "{\"enable\":0,\"monitor_options\":127}");
        APMProxy.install(unity, config(""));
        // Waits for the second request and for no thread named "apm-gray" to remain, so the answer
        // has been handled before the state is asserted.
        await("gray answer handled", () -> grayRequests().size() == 2 && Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t.getName().equals("apm-gray")));
        advance(500);
        assertFalse(MonitorManager.isRunning());
        // With no local config the cached gray config would be used, but the disabled profile must
        // not have been stored.
        APMProxy.install(unity, "{\"cancel_request_gray_config\":1}");
        assertFalse("a disabled profile is not kept", MonitorManager.isRunning());
    }

    /** Samples go into the model and are uploaded every upload_interval to the stats host. */
    @Test
    public void periodicSamplesAreUploaded() throws Exception {
        BuglySDKProxy.initApmConfig(unity, config(""));
        await("gray answer", () -> MonitorManager.isRunning());
        // 2500 ms of clock passes the profile's upload_interval of 2, so at least one APM upload
        // is due.
        advance(2500);
        await("apm upload", () -> statsUploads(BuglyConfig.sApmLogName) >= 1);
        String body = null;
        // Keeps the last APM body if several arrived.
        for (StubServer.Request r : server.received("/")) {
            if (r.bodyText().contains(BuglyConfig.sApmLogName)) body = r.bodyText();
        }
        // The upload carries each sampled figure and the profile's monitor_options as
        // "monitor_option:127".
        for (String key : new String[]{"memory_pss", "cpu_uti", "fps", "battery_power", "network_flow",
                "battery_charge", "battery_temp", "monitor_option:127"}) {
            assertTrue(key, body.contains(key));
        }
    }

    /** ApmUploadMonitor.stop drops the monitor_times timer: a restarted run is not ended by the old one. */
    @Test
    public void restartedRunIsNotEndedByTheOldTimer() throws Exception {
        // Local run: upload_interval 2, monitor_times 5. The first run's 5 s would end 2000 ms
        // into the second run, while 4500 ms gives two 2 s uploads only if that old timer no
        // longer stops it.
        String local = config(",\"cancel_request_gray_config\":1,\"local_monitor_config\":"
                + "{\"enable\":1,\"monitor_options\":1,\"upload_interval\":2,\"monitor_times\":5}");
        APMProxy.openBugly();
        APMProxy.install(unity, local);
        advance(3000);
        APMProxy.install(unity, local);
        // Drops the first run's uploads so only the second run's are counted.
        server.clear();
        advance(4500);
        await("uploads of the second run", () -> statsUploads(BuglyConfig.sApmLogName) >= 2);
    }

    /** Jobs 3, 5: the QA install shows the panel; it fills, drags, and a tap opens the menu and charts. */
    @Test
    public void qaInstallShowsTheLivePanelAndItsMenu() throws Exception {
        // installQA runs with no context left behind in SDKConfig by earlier tests.
        SDKConfig.sContext = null;
        // 200 MB given in KB, as HostMemory reports it.
        HostMemory.pssKb = 200 * 1024;
        APMProxy.installQA(unity);
        // Runs the main-thread posts that add the panel window before panel() searches for it.
        ShadowLooper.idleMainLooper();
        View panel = panel();
        advance(1000);
        // Counters start at 0 and are raised after the first second, so the traffic seen is
        // 100_000 + 200_000 = 300_000 bytes, formatted as the panel formats it.
        HostTraffic.tx = 100_000;
        HostTraffic.rx = 200_000;
        advance(5500);
        TextView cpu = panel.findViewById(R.id.tv_lost_10);
        assertTrue(cpu.getText().toString().startsWith("cpu:"));
        assertEquals("内存:200MB", ((TextView) panel.findViewById(R.id.tv_lost_20)).getText().toString());
        assertEquals("Net:" + Formatter.formatFileSize(unity, 300_000),
                ((TextView) panel.findViewById(R.id.tv_floatview_net)).getText().toString());
        assertTrue(((TextView) panel.findViewById(R.id.tv_basedata_sm)).getText().length() > 0);

        View drag = panel.findViewById(R.id.ll_all);
        // Down at (5,5) and move to (200,300): the window's x and y must follow past 100.
        touch(drag, MotionEvent.ACTION_DOWN, 5, 5);
        touch(drag, MotionEvent.ACTION_MOVE, 200, 300);
        touch(drag, MotionEvent.ACTION_UP, 200, 300);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel.getLayoutParams();
        assertTrue(lp.x > 100 && lp.y > 100);

        // Down and up at the same point count as a tap, which opens ApmMenuFragment.
        touch(drag, MotionEvent.ACTION_DOWN, 5, 5);
        touch(drag, MotionEvent.ACTION_UP, 5, 5);
        DialogFragment menu = fragment(com.zallarix.monitor.ui.ApmMenuFragment.class);
        TextView cpuValue = menu.getView().findViewById(R.id.item_cpu_value_tv);
        assertTrue(cpuValue.getText().toString().endsWith("%"));
        // About three seconds of clock before the menu's frame-rate value is read with its "fps"
        // suffix.
        advance(3100);
        assertTrue(((TextView) menu.getView().findViewById(R.id.item_sm_value_tv)).getText().toString().endsWith("fps"));

        // The memory item opens the line chart, titled in MB with a "now " summary.
        menu.getView().findViewById(R.id.item_memory).performClick();
        DialogFragment chart = fragment(com.zallarix.monitor.ui.ApmDetailLineChartFragment.class);
        assertEquals("Memory (MB)", ((TextView) chart.getView().findViewById(R.id.text_title)).getText().toString());
        assertTrue(((TextView) chart.getView().findViewById(R.id.text_result)).getText().toString().startsWith("now "));
        chart.dismiss();
        // Without the upload part's init the block item still finds the (empty) upload cache.
        menu.getView().findViewById(R.id.item_block).performClick();
        menu.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Block rows: the menu's block item lists the cached records; a row's detail deletes it. */
    @Test
    public void blockListAndDetailDeleteARecord() throws Exception {
        // Every stats upload fails with 503, so block records stay in FileLogCache for the menu to
        // list.
        server.on("/", r -> StubServer.Response.text(503, "busy"));
        APMProxy.openBugly();
        APMProxy.install(unity, config(",\"is_debug\":1,\"cancel_request_gray_config\":1,"
                + "\"local_monitor_config\":{\"enable\":1}"));
        // With setUp's setIsFpsGpu(true) and no updateFrame calls, no frames are counted; the
        // record checked below reports 1000 ms.
        advance(1200);
        await("a block record kept after a failed upload", () -> FileLogCache.getInstance().hasLogFile());
        touch(panel().findViewById(R.id.ll_all), MotionEvent.ACTION_DOWN, 5, 5);
        touch(panel().findViewById(R.id.ll_all), MotionEvent.ACTION_UP, 5, 5);
        DialogFragment menu = fragment(com.zallarix.monitor.ui.ApmMenuFragment.class);
        // The monitor is stopped before the list opens, so no new record joins it between the two
        // counts.
        APMProxy.stop();
        menu.getView().findViewById(R.id.item_block).performClick();
        DialogFragment list = fragment(com.zallarix.monitor.ui.BlockListFragment.class);
        ListView rows = list.getView().findViewById(R.id.apm_block_lv);
        int before = rows.getAdapter().getCount();
        assertTrue(before > 0);
        // Opens the first row's record in BlockDetailFragment.
        shadowOf(rows).performItemClick(0);
        DialogFragment detail = fragment(com.zallarix.monitor.ui.BlockDetailFragment.class);
        String record = ((TextView) detail.getView().findViewById(R.id.block_tv)).getText().toString();
        assertTrue(record.contains("stack =") && record.contains("time cost = 1000 ms"));
        // Deleting in the detail view must also drop the row from the list's adapter, one fewer
        // than before.
        detail.getView().findViewById(R.id.image_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(before - 1, rows.getAdapter().getCount());
        list.dismiss();
        menu.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Long press starts a recording; a tap opens the form whose confirm uploads to QA. */
    @Test
    public void qaRecordingIsUploadedFromTheForm() throws Exception {
        APMProxy.installQA(unity);
        ShadowLooper.idleMainLooper();
        View light = panel().findViewById(R.id.expand_btn);
        // A long press on expand_btn shows a popup whose button starts a recording.
        light.performLongClick();
        PopupWindow choice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("开始记录", ((TextView) choice.getContentView().findViewById(R.id.btStartMonitor)).getText().toString());
        choice.getContentView().findViewById(R.id.btStartMonitor).performClick();
        // 9500 ms of recording leaves at least two samples in QAUploaderProxy.uploadDataTest.
        advance(9500);
        assertTrue(QAUploaderProxy.uploadDataTest.size() >= 2);

        // A plain tap then opens the upload form, whose scene field is filled before confirming.
        light.performClick();
        PopupWindow form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((TextView) form.getContentView().findViewById(R.id.sceneEt)).setText("battle");
        form.getContentView().findViewById(R.id.uploadToQARl).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed report goes to /upload_dy_info with scene and content fields, and the
        // recorded samples are cleared afterwards.
        await("QA report", () -> server.received("/upload_dy_info").size() == 1);
        String report = server.received("/upload_dy_info").get(0).bodyText();
        assertTrue(report.contains("scene=battle"));
        assertTrue(report.contains("content="));
        assertTrue(QAUploaderProxy.uploadDataTest.isEmpty());
    }

    /** An approved screen capture answers the listener; a screenshot lands in the capture folder. */
    @Test
    public void approvedScreenCaptureAnswersAndScreenshotsAreSaved() throws Exception {
        // A one-element array lets the anonymous listener hand its answer back to the test.
        String[] answer = new String[1];
        ScreenCaptureUtil.startScreenCapture(unity, new ScreenCaptureByMediaUtil.OnScreenCaptureListener() {
            @Override public void onScreenCaptureSuccess(Bitmap bitmap) { answer[0] = "bitmap"; }
            @Override public void onScreenCaptureFail(String cause) { answer[0] = cause; }
        });
        // Consent is asked through startActivityForResult with request code 111, the code fed back
        // to onActivityResult below.
        assertEquals(111, shadowOf(unity).getNextStartedActivityForResult().requestCode);
        // The system's consent carries a projection token; this one answers each call with a default.
        Binder token = new Binder();
        // asBinder returns the token; a primitive return type gets its default by reading element
        // 0 of a new one-element array of that type; void and object types get null.
        token.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                        ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // As on a device for this target SDK (28): no projection callback is asked for.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        APMProxy.onActivityResult(111, Activity.RESULT_OK, new Intent().putExtras(extras));
        // Cleared right after the call, so later code runs without the override.
        Compatibility.clearOverrides();
        // Clock and real time for the capture attempt to answer the listener.
        advance(1600);
        await("capture answer", () -> answer[0] != null);
        assertEquals("截图失败", answer[0]); // nothing draws on the mirrored screen here

        // An 8x8 bitmap saved under the name 1001 lands as apm/QAScreenCapture/1001.jpg in
        // external storage.
        QAUploaderProxy.saveScreenCapture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "1001");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "apm/QAScreenCapture/1001.jpg").isFile());
    }

    /** Unity's frames are counted over the last second. */
    @Test
    public void unityFramesFeedTheFrameRate() throws Exception {
        // Each pass calls both entry points, so 20 passes give 40 frames within the current
        // second.
        for (int i = 0; i < 20; i++) {
            APMProxy.updateFrame();
            BuglySDKProxy.updateApmFrame();
        }
        assertEquals(40, FpsSampler.getInstance().getCurSm());
        // A real-time sleep of 1100 ms leaves no frame in the last second, so the count falls to
        // 0.
        Thread.sleep(1100);
        assertEquals(0, FpsSampler.getInstance().getCurSm());
    }

    /**
     * The block monitor counts the Choreographer's frames; when the main thread draws none
     * for a second (while the samplers still run), a block record is uploaded.
     */
    @Test
    public void aSecondWithoutFramesIsUploadedAsABlock() throws Exception {
        // With the Choreographer paused, frames are drawn only when the main looper is idled.
        // setIsFpsGpu(false) makes the block monitor count Choreographer frames.
        ShadowChoreographer.setPaused(true);
        APMProxy.setIsFpsGpu(false);
        APMProxy.openBugly();
        APMProxy.install(unity, config(",\"cancel_request_gray_config\":1,\"local_monitor_config\":{\"enable\":1}"));
        // advance idles the main looper, so frames are drawn and the rate is above 0.
        advance(1500);
        assertTrue(FpsSampler.getInstance().getCurSm() > 0);
        server.clear();
        // 11 steps of 100 ms idle only background loopers: 1100 ms with no frame drawn, past the
        // one-second block threshold.
        for (int step = 0; step < 11; step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            Thread.sleep(100);
        }
        assertEquals(0, FpsSampler.getInstance().getCurSm());
        await("block upload", () -> statsUploads(BuglyConfig.sCrashLogName) >= 1);
        // The block upload also carries sampled figures such as memory_pss.
        assertTrue(server.received("/").get(0).bodyText().contains("memory_pss"));
    }

    /** A new account asks again with the game's id and the new user. */
    @Test
    public void accountChangeRestartsWithTheNewUser() throws Exception {
        BuglySDKProxy.initApmConfig(unity, config(""));
        await("gray answer", () -> MonitorManager.isRunning());
        // The monitors stop at once and start again only after the gray server answers the new
        // request, which carries uid 42 as zm_id.
        BuglySDKProxy.updateAccount("{\"uid\":42,\"role_id\":3}");
        assertFalse(MonitorManager.isRunning());
        await("restart", () -> MonitorManager.isRunning());
        JSONObject sent = new JSONObject(grayRequests().get(1).bodyText());
        assertEquals(GAME, sent.getInt("game_id"));
        assertEquals(42, sent.getInt("zm_id"));

        // Unity's own account call, spelled as the library spells it, makes a third request with
        // zm_id 43.
        APMProxy.updateAccout(43);
        await("restart from Unity's call", () -> grayRequests().size() == 3 && MonitorManager.isRunning());
        assertEquals(43, new JSONObject(grayRequests().get(2).bodyText()).getInt("zm_id"));
        assertEquals("uploads go under the new user", 43, BuglyConfig.sUserId);
    }

    /** Job 10 and the start calls without a config, which must not throw. */
    @Test
    public void stopEndsSamplingAndRemovesThePanel() {
        APMProxy.installQA(unity);
        ShadowLooper.idleMainLooper();
        assertTrue(panel() != null);
        // stop turns the monitors off; forceStartDefault starts them again without any config.
        APMProxy.stop();
        assertFalse(MonitorManager.isRunning());
        APMProxy.forceStartDefault();
        assertTrue(MonitorManager.isRunning());
        // stopAllMonitor also removes the panel, once the main looper has run its posts.
        BuglySDKProxy.stopAllMonitor();
        ShadowLooper.idleMainLooper();
        assertFalse(MonitorManager.isRunning());
        assertEquals(null, panel());
        // init and start with no config still start the monitors, and no gray request is sent.
        APMProxy.init(unity);
        APMProxy.start();
        assertTrue(MonitorManager.isRunning());
        assertTrue(grayRequests().isEmpty());
    }
}
