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
import com.zallarix.net.NetReachability;
import com.zallarix.netstate.NetState;
import com.zallarix.unity.googleplay.GooglePlayHost;
import com.zallarix.unity.googleplay.Iap;
import com.zallarix.zmauthsdk.ZMAuthSdk;
import com.zallarix.zmauthsdk.zmapi.ZMEntryActivity;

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
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        System.out.println("== Network reachability");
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
        AssetInfo info = new AssetInfo((AssetManager.AssetInputStream) unity.getAssets().open("example/hello.txt"));
        System.out.println("length " + info.GetLength());
        info.Seek(6, 0);
        System.out.println("read at 6: " + new String(info.Read(4), "UTF-8") + ", now at " + info.GetPos());
        info.Close();

        System.out.println("== System share");
        ShareActivity.OpenSystemShare(unity, "Come and play", "shot", null);
        Intent started = shadowOf(unity).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        System.out.println("chooser opened: " + chooser.getAction());
        shadowOf(share).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        zmLogin(unity);
        googlePlayPurchase(unity);
    }

    /** ZM login: the ZM app's stand-in is installed; Unity logs in, once refused and once signed in. */
    private void zmLogin(Activity unity) {
        System.out.println("== ZM login");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(AuthReceiveActivity.packageInfo("com.zallarix.implayer"));
        ZMAuthSdk.Init(1001, 1);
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
        GooglePlayHost.playPurchaseScreen(GooglePlayHost.openBuy(unity));
        GooglePlayHost.take("OnCloseBuyActivityFinish");
        iap.Consume(new String[]{"gem"}, new String[]{"token-1"});
        GooglePlayHost.take("OnConsumeResult");
        iap.Destory();
    }
}
