/*
 * Acts as the Unity host for the plug-ins: it sets a plain Activity as UnityPlayer.currentActivity
 * and calls each plug-in's static entry points with sample input, printing results rather than
 * asserting. Where a plug-in starts an activity, the test takes the intent from the starter's
 * shadow and builds the next activity from it. The sections run in a fixed order inside run() and
 * share the one activity. The crash and monitor sections first start a StubServer and write its
 * base URL into static SDK config fields, and only then initialise the SDKs. Background work is
 * waited for by polling loops with short sleeps and by idling loopers.
 */
package com.renletra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.selvetra.systemshare.ShareActivity;
import com.unity3d.player.UnityPlayer;
import com.zallarix.implayer.AuthReceiveActivity;
import com.zallarix.assetreader.AssetInfo;
import com.zallarix.buglysdk.BuglySDKProxy;
import com.zallarix.monitor.core.APMProxy;
import com.zallarix.monitor.core.monitor.MonitorManager;
import com.zallarix.stubserver.GrayConfigServer;
import com.zallarix.stubserver.QaService;
import com.zallarix.crashsdk.CrashProxy;
import com.zallarix.nativehelp.NativeHelp;
import com.zallarix.stubserver.StubServer;
import com.zallarix.upload.CrashUploadMgr;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.net.NetReachability;
import com.zallarix.netstate.NetState;
import com.zallarix.unity.googleplay.GooglePlayHost;
import com.zallarix.unity.googleplay.Iap;
import com.zallarix.zm.authsdk.constants.ConstantsAPIUtil;
import com.zallarix.zmauthsdk.ZMAuthSdk;
import com.zallarix.zmauthsdk.zmapi.ZMEntryActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPairGenerator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part. It builds a plain Activity as Unity's own, calls the plug-ins'
 * Unity-facing statics with sample input, plays the Android system where a plug-in starts an
 * activity, and prints what UnitySendMessage receives. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Every plug-in reads UnityPlayer.currentActivity, so it is set before any section runs.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        System.out.println("== Network reachability");
        // Init posts its setup to the main looper, so the looper is idled before the connectivity
        // broadcast is sent. It is idled again after the broadcast and after Clear so their work
        // is handled.
        NetReachability.Init("NetObject");
        ShadowLooper.idleMainLooper();
        unity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        NetReachability.Clear();
        ShadowLooper.idleMainLooper();

        System.out.println("== Traffic counters");
        NetState.UseUid(true);
        NetState.Clear();
        System.out.println("receive " + NetState.GetReceive() + ", send " + NetState.GetSend()
                + ", all " + NetState.GetAll());

        System.out.println("== Asset reader");
        // The stream from open is cast to AssetInputStream, the type AssetInfo takes.
        AssetInfo info = new AssetInfo((AssetManager.AssetInputStream) unity.getAssets().open("showlargeimg_resource_cannotdelete/default_img.png"));
        System.out.println("length " + info.GetLength());
        // Moves to offset 6, reads 4 bytes and prints them with the position after the read.
        info.Seek(6, 0);
        System.out.println("read at 6: " + new String(info.Read(4), "UTF-8") + ", now at " + info.GetPos());
        info.Close();

        System.out.println("== System share");
        // ShareActivity is started from Unity's activity and then starts the chooser itself; the
        // chooser's cancelled result is handed back to it.
        ShareActivity.OpenSystemShare(unity, "Come and play", "shot", null);
        Intent started = shadowOf(unity).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        System.out.println("chooser opened: " + chooser.getAction());
        shadowOf(share).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        zmLogin(unity);
        googlePlayPurchase(unity);
        deviceHelpersAndCrashes(unity);
        playGameBoard(unity);
        buglyAndMonitor(unity);
    }

    /** ZM login: the ZM app's stand-in is installed; Unity logs in, once refused and once signed in. */
    private void zmLogin(Activity unity) {
        System.out.println("== ZM login");
        // Installs the package info so the login finds the app. Setting zmAppSignature to
        // AuthReceiveActivity's signature lets its answer be accepted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(AuthReceiveActivity.packageInfo("com.zallarix.implayer"));
        ZMAuthSdk.Init(1001, 1);
        ConstantsAPIUtil.ZMApp.zmAppSignature = AuthReceiveActivity.SIGNATURE.toCharsString();
        // Two rounds: the first without a signed-in player, the second after signIn. Each round
        // passes the request to AuthReceiveActivity and its answer to ZMEntryActivity.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) {
                AuthReceiveActivity.signIn("zm_player", "secret", "10086");
            }
            System.out.println("Login: " + ZMAuthSdk.Login("server=1"));
            Intent request = shadowOf(unity).getNextStartedActivity();
            Activity zm = Robolectric.buildActivity(AuthReceiveActivity.class, request).setup().get();
            Intent answer = shadowOf(zm).getNextStartedActivity();
            Robolectric.buildActivity(ZMEntryActivity.class, answer).setup();
        }
    }

    /**
     * Google Play purchase: Unity's calls on Iap. Android's part: Google Play's billing service is
     * the unpaid stand-in, so the buy ends without a purchase. Unity holds the app's public key.
     */
    private void googlePlayPurchase(Activity unity) throws Exception {
        System.out.println("== Google Play purchase");
        GooglePlayHost.install(unity.getApplication());
        // A fresh 1024-bit RSA pair is made; only the public key, X.509-encoded and base64 without
        // line breaks, is given to Iap.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        String pubKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        Iap iap = Iap.New(pubKey);
        GooglePlayHost.take("OnInitSucceed");
        iap.QueryAll();
        GooglePlayHost.take("OnQueryCallback");
        iap.Query(new String[]{"gem"});
        GooglePlayHost.take("OnQueryCallback");
        iap.GetSkuDetails(new String[]{"gem", "coin"});
        GooglePlayHost.take("OnGetSkuDetailsSucceed");
        iap.Buy("gem", "order-1");
        // The activity openBuy returns is handed to playPurchaseScreen before the close callback
        // is awaited.
        GooglePlayHost.playPurchaseScreen(GooglePlayHost.openBuy(unity));
        GooglePlayHost.take("OnCloseBuyActivityFinish");
        iap.Consume(new String[]{"gem"}, new String[]{"token-1"});
        GooglePlayHost.take("OnConsumeResult");
        iap.Destory();
    }

    /** The device and asset helpers (NativeHelp), then crash capture and its upload. */
    private void deviceHelpersAndCrashes(Activity unity) throws Exception {
        System.out.println("== Device and asset helpers");
        System.out.println("model " + NativeHelp.GetSystemModel() + ", brand " + NativeHelp.GetDeviceBrand()
                + ", build " + NativeHelp.GetBuildVersion() + ", language " + NativeHelp.GetLC());
        System.out.println("android id " + NativeHelp.GetAndroidID() + ", imei '" + NativeHelp.GetImei()
                + "', may read phone state " + NativeHelp.HasPermission("android.permission.READ_PHONE_STATE"));
        System.out.println("net " + NativeHelp.GetNetType() + ", ip " + NativeHelp.GetIp() + ", mac " + NativeHelp.GetMac());
        System.out.println("apps '" + NativeHelp.GetAppsTimeInfo() + "'");
        System.out.println("asset default_img.png: "
                + NativeHelp.IsAssetsFile("showlargeimg_resource_cannotdelete/default_img.png") + ", "
                + NativeHelp.LoadAssetsFile("showlargeimg_resource_cannotdelete/default_img.png").length + " bytes");
        // Target folder in the app's files folder for the asset copy; its listing is printed after
        // the copy.
        File copied = new File(unity.getFilesDir(), "showlargeimg_resource_cannotdelete");
        NativeHelp.CopyAssets("showlargeimg_resource_cannotdelete", copied.getPath(), true);
        System.out.println("copied assets: " + java.util.Arrays.toString(copied.list()));

        System.out.println("== Crash capture and upload (servers: the local stand-in)");
        StubServer server = new StubServer(new File(unity.getCacheDir(), "stub-server"));
        String base = server.start(0);
        // The static hosts are set before CrashProxy.init, so crash upload goes to the StubServer.
        SDKConfig.sServerBaseUrl = base;
        BuglyConfig.sBuglyCrashHost = base + "crash";
        CrashProxy.init(unity, null);
        System.out.println("crash folder " + CrashProxy.CRASH_DIR);
        CrashProxy.testNativeCrash();
        // An uncaught exception on a thread named "game"; join waits for the thread to die before
        // the crash folder is listed.
        Thread game = new Thread(() -> {
            throw new IllegalStateException("example crash");
        }, "game");
        game.start();
        game.join();
        System.out.println("crash files: " + java.util.Arrays.toString(new File(CrashProxy.CRASH_DIR).list()));
        CrashUploadMgr.getInstance().uploadCrashLog(unity);
        // each file is deleted once the host's 2xx has come back (stopping sooner would keep it for a resend)
        for (int i = 0; i < 250 && new File(CrashProxy.CRASH_DIR).list().length > 0; i++) Thread.sleep(20);
        for (StubServer.Request r : server.received()) {
            System.out.println("crash host got " + r.method + " " + r.path + " (" + r.body.length + " bytes)");
        }
        server.stop();
    }

    /** Game board web view: Unity opens the board, then plays a page's bridge calls. */
    private void playGameBoard(Activity unity) throws Exception {
        System.out.println("== Game board");
        // Clears leftover started intents, so the next one is the board's.
        shadowOf(unity).clearNextStartedActivities();
        // The URL has no scheme; the printed loaded URL shows what the board makes of it.
        com.selvetra.gameboard.GBEntryActivity.OpenDYGameBoard("www.example.com/board");
        Activity board = Robolectric.buildActivity(com.selvetra.gameboard.GBEntryActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        android.webkit.WebView web = board.findViewById(R.id.webbroswer);
        System.out.println("board loads " + shadowOf(web).getLastLoadedUrl());
        // Shows the bar without the keyboard. The quotes in the typed text show how the message is
        // escaped in the URL the page receives.
        pageCalls(web, "replywithparamweb2c", "{\"disableImg\":false,\"disableAt\":true,\"isShowKeyboard\":false}");
        System.out.println("input bar shown: " + (board.findViewById(R.id.input_bar).getVisibility() == android.view.View.VISIBLE));
        ((android.widget.EditText) board.findViewById(R.id.edit_msg)).setText("Hello 'board' \"team\"");
        board.findViewById(R.id.send).performClick();
        System.out.println("page receives " + shadowOf(web).getLastLoadedUrl());
        pageCalls(web, "newswitchweb2c", "{\"url\":\"https://www.example.com/next\",\"showNavbar\":false}");
        System.out.println("page switched to " + shadowOf(web).getLastLoadedUrl());
        pageCalls(web, "closeallweb2c", "{}");
        System.out.println("board closed: " + board.isFinishing());

        // A second board class from another package, opened with a position and size of 640 by
        // 360.
        com.zallarix.ccwebsdk.GBEntryActivity.OpenCustomizeDYGameBoard("https://www.example.com/zone", 0f, 0f, 640f, 360f);
        Activity zone = Robolectric.buildActivity(com.zallarix.ccwebsdk.GBEntryActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        android.webkit.WebView zoneWeb = zone.findViewById(R.id.webbroswer);
        System.out.println("sized board loads " + shadowOf(zoneWeb).getLastLoadedUrl());
        pageCalls(zoneWeb, "closeallweb2c", "{}");
        System.out.println("sized board closed: " + zone.isFinishing());
    }

    /** A page's call into the board: ShadowWebView runs no script, so the bridge object is called. */
    private static void pageCalls(android.webkit.WebView web, String bridge, String json) {
        System.out.println("page calls " + bridge + " " + json);
        ((com.renletra.widget.JSKit) shadowOf(web).getJavascriptInterface(bridge)).callback(json);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The Bugly SDK entry and the performance monitor. Servers: the local stand-in, with the
     * gray-config profile of game 7. Prints what the servers receive and what the panel shows.
     */
    private void buglyAndMonitor(Activity unity) throws Exception {
        System.out.println("== Bugly SDK and performance monitor (servers: the local stand-in)");
        StubServer server = new StubServer(new File(unity.getCacheDir(), "stub-apm"));
        String base = server.start(0);
        // Registers a gray-config profile for game 7 and the QA service at the root path on the
        // same server.
        new GrayConfigServer().register(server).putProfile(7,
                "{\"enable\":1,\"monitor_options\":127,\"monitor_interval\":1,\"upload_interval\":2}");
        new QaService().register(server, "/");
        SDKConfig.sServerBaseUrl = base;
        // The error and crash hosts are paths under the server's base URL.
        BuglySDKProxy.init(unity, "{\"server\":\"s1\",\"engine_version\":\"2021.3\",\"script_version\":\"9\","
                + "\"bugly_crash_host\":\"" + base + "crash\",\"bugly_error_host\":\"" + base + "error\"}");
        BuglySDKProxy.setDebug(true);
        BuglySDKProxy.crashCapture(false);
        BuglySDKProxy.updateAccount("{\"uid\":5,\"role_id\":6}");
        System.out.println("Bugly SDK " + BuglySDKProxy.getSDKVersion());
        BuglySDKProxy.uploadError("{\"error_name\":\"LuaError\",\"stack_content\":\"main.lua:3\"}");
        BuglySDKProxy.startHandleCrashReports();

        BuglySDKProxy.initApmConfig(unity, "{\"game_id\":7,\"game_version\":\"1.0\",\"gray_config_host_address\":\""
                + base.substring(0, base.length() - 1) + "\"}");
        // Waits up to 1500 polls of 20 ms, about 30 s, idling the main looper each time until the
        // monitor runs.
        for (int i = 0; i < 1500 && !MonitorManager.isRunning(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println("monitoring after the gray answer: " + MonitorManager.isRunning());
        // Three fake seconds of 30 frames each.
        for (int second = 0; second < 3; second++) {
            for (int frame = 0; frame < 30; frame++) BuglySDKProxy.updateApmFrame();
            idleFor(1000);
        }
        // Changing the account is followed by the same wait for the monitor before everything is
        // stopped.
        BuglySDKProxy.updateAccount("{\"uid\":8,\"role_id\":6}");
        for (int i = 0; i < 1500 && !MonitorManager.isRunning(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        BuglySDKProxy.stopAllMonitor();

        APMProxy.installQA(unity);
        // Four fake seconds of 30 frames each while the QA panel is shown.
        for (int second = 0; second < 4; second++) {
            for (int frame = 0; frame < 30; frame++) APMProxy.updateFrame();
            idleFor(1000);
        }
        // Searches every view added through the window manager for the float panel, identified by
        // its ll_all view.
        for (android.view.View v : ((org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(unity.getWindowManager())).getViews()) {
            if (v.findViewById(com.zallarix.buglysdk.R.id.ll_all) != null) {
                System.out.println("float panel: " + text(v, com.zallarix.buglysdk.R.id.tv_lost_10) + " | "
                        + text(v, com.zallarix.buglysdk.R.id.tv_lost_20) + " | "
                        + text(v, com.zallarix.buglysdk.R.id.tv_floatview_net) + " | "
                        + text(v, com.zallarix.buglysdk.R.id.tv_basedata_sm));
            }
        }
        // Stops both monitors, then gives background uploads half a second before the server's log
        // is printed.
        APMProxy.stop();
        BuglySDKProxy.stopAllMonitor();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        for (StubServer.Request r : server.received()) {
            System.out.println("server got " + r.method + " " + r.path + " (" + r.body.length + " bytes)");
        }
        server.stop();
        BuglySDKProxy.setDebug(false);
    }

    private static CharSequence text(android.view.View panel, int id) {
        return ((android.widget.TextView) panel.findViewById(id)).getText();
    }

    /** Moves the fake clock on, letting the main and the background threads run. */
    private static void idleFor(long ms) throws Exception {
        // Steps the clock in 100 ms slices, so 1000 ms is 10 slices. Each slice idles the main
        // looper and every other live looper, then sleeps 2 ms so real background threads can run.
        for (long t = 0; t < ms; t += 100) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
            ShadowLooper.idleMainLooper();
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(2);
        }
    }
}
