/*
 * Robolectric tests that drive the ZM SDK the way Unity does, with a ZM package installed into the
 * shadow package manager. setUp resets the static state every test shares, install adds a signed
 * ZM package, and loginAndGetAnswer plus deliver carry the login request Intent into
 * AuthReceiveActivity and its answer on to ZMEntryActivity. Each test then checks what reached
 * UnityPlayer.messages, which Intents were started or broadcast, or what the IZMAPI queries
 * report.
 */
package com.zallarix.zmauthsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.zallarix.implayer.AuthReceiveActivity;
import com.zallarix.zm.authsdk.constants.ConstantsAPI;
import com.zallarix.zm.authsdk.constants.ConstantsAPIUtil;
import com.zallarix.zm.authsdk.modelmsg.SendMessageToZM;
import com.zallarix.zm.authsdk.modelmsg.ZMMediaMessage;
import com.zallarix.zm.authsdk.openapi.IZMAPI;
import com.zallarix.zm.authsdk.openapi.ZMAPIFactory;
import com.zallarix.zm.authsdk.util.Md5Util;
import com.zallarix.zmauthsdk.zmapi.ZMEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ZM login and the ZM app API, driven from Unity's calls with the ZM app's stand-in installed. */
@RunWith(RobolectricTestRunner.class)
public class ZMAuthSdkTest {
    private static final String ZM = "com.zallarix.implayer";
    /**
     * Channel 2's package: Init(7, 2) sends the login request here, while channel 1 uses ZM.
     */
    private static final String ZM_TW = "com.zallarix.implayer.tw";

    /**
     * Host activity; the tests read the Intents the SDK starts from its shadow.
     */
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Messages and the signed-in account are static, so both are reset here to keep one test's
        // results out of the next.
        UnityPlayer.messages.clear();
        AuthReceiveActivity.signOut();
        // Game 1001 on channel 1 by default; tests that need another pair call Init again.
        ZMAuthSdk.Init(1001, 1);
        // The SDK now expects AuthReceiveActivity.SIGNATURE, so a package carrying any other
        // signature is refused, as zmAppSignedOtherwise_isRefused checks.
        ConstantsAPIUtil.ZMApp.zmAppSignature = AuthReceiveActivity.SIGNATURE.toCharsString();
    }

    private void install(String pkg) {
        // The SDK finds ZM packages through this package manager, so the install queries change
        // only after this call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(AuthReceiveActivity.packageInfo(pkg));
    }

    /** Unity logs in; the ZM app takes the request and answers; returns the answer Intent. */
    private Intent loginAndGetAnswer() {
        // Login returns true when it started a request; the request is taken from unity's shadow
        // and becomes the launching Intent of AuthReceiveActivity, whose next started activity is
        // the answer.
        assertTrue(ZMAuthSdk.Login("server=1"));
        Intent req = shadowOf(unity).getNextStartedActivity();
        Activity zm = Robolectric.buildActivity(AuthReceiveActivity.class, req).setup().get();
        return shadowOf(zm).getNextStartedActivity();
    }

    private ZMEntryActivity deliver(Intent answer) {
        return Robolectric.buildActivity(ZMEntryActivity.class, answer).setup().get();
    }

    @Test
    public void login_signedInAccountReachesUnity() {
        install(ZM);
        AuthReceiveActivity.signIn("zm_user", "s3cret", "42");
        Intent answer = loginAndGetAnswer();
        assertEquals("com.zallarix.zmauthsdk.zmapi.ZMEntryActivity", answer.getComponent().getClassName());
        String sent = answer.getStringExtra("_zm_api_device_account");
        // The account travels encoded in this extra, so the raw name must not appear in it.
        assertNotEquals("zm_user", sent);

        ZMEntryActivity entry = deliver(answer);
        // ZMEntryActivity decodes the answer and forwards exactly one message: object, method and
        // JSON joined by '|', with code 0 and the decoded account fields.
        assertEquals(List.of("ZMAuthSdkListener|OnLoginResult|{\"code\":0,\"account\":\"zm_user\",\"password\":\"s3cret\",\"accountId\":\"42\"}"),
                UnityPlayer.messages);
        // The entry activity finishes once it has forwarded the result.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void login_refusalReachesUnityWithItsCode() {
        install(ZM);
        // With no signIn, the ZM app refuses; code -4 arrives with empty strings, not nulls, for
        // the account fields.
        ZMEntryActivity entry = deliver(loginAndGetAnswer());
        assertEquals(List.of("ZMAuthSdkListener|OnLoginResult|{\"code\":-4,\"account\":\"\",\"password\":\"\",\"accountId\":\"\"}"),
                UnityPlayer.messages);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void login_requestCarriesGameAndGoesToTheChannelsApp() {
        install(ZM_TW);
        ZMAuthSdk.Init(7, 2);
        assertTrue(ZMAuthSdk.Login("server=1"));
        Intent req = shadowOf(unity).getNextStartedActivity();
        assertEquals(ZM_TW, req.getComponent().getPackageName());
        assertEquals("com.norraVik.auth.activity.AuthReceiveActivity", req.getComponent().getClassName());
        // The game id goes into the content URI, the Login argument into its own extra, and
        // command type 1 marks a login.
        assertEquals("zhanmeng://sendreq?gameid=7", req.getStringExtra("_zmmessage_content"));
        assertEquals("server=1", req.getStringExtra("_zmapi_basereq_game_info"));
        assertEquals(1, req.getIntExtra("_zmapi_commend_type", 0));

        // Back on channel 1, whose package ZM is not installed in this test, so Login returns
        // false and starts nothing.
        ZMAuthSdk.Init(7, 1);
        assertFalse("channel 1's app is not installed", ZMAuthSdk.Login("server=1"));
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void intentNotFromZMOrWithBadChecksum_isNotHandled() {
        install(ZM);
        AuthReceiveActivity.signIn("zm_user", "s3cret", "42");
        Intent answer = loginAndGetAnswer();

        // Each copy breaks one part of a valid answer: the token is removed, the content no longer
        // matches its checksum, or the checksum is removed.
        Intent foreign = new Intent(answer);
        foreign.removeExtra(ConstantsAPI.Token.ZM_TOKEN_KEY);
        deliver(foreign);

        Intent forged = new Intent(answer);
        forged.putExtra("_zmmessage_content", "zhanmeng://sendresp?gameid=9999");
        deliver(forged);

        Intent unsigned = new Intent(answer);
        unsigned.removeExtra("_zmmessage_checksum");
        deliver(unsigned);

        // None of the three may reach Unity.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void zmAppQueries_followInstallAndMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        IZMAPI api = ZMAPIFactory.createZMAPI(app, 1001, 1);
        // With nothing installed, every query fails and the supported version reads 0.
        assertFalse(api.isZMAppInstalled());
        assertFalse(api.isZMAppSupportAPI());
        assertEquals(0, api.getZMAppSupportAPI());

        install(ZM);
        assertTrue(api.isZMAppInstalled());
        // This 0x10003 comes from the installed package's metadata, which
        // olderZMApp_doesNotSupportTheApi lowers.
        assertEquals(0x10003, api.getZMAppSupportAPI());
        assertEquals(0x10003, api.getZMAppSDKAPI());
        assertTrue(api.isZMAppSupportAPI());

        assertTrue(api.registerApp(55));
        // registerApp broadcasts instead of starting an activity; the newest broadcast is the
        // registration.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent reg = sent.get(sent.size() - 1);
        assertEquals("com.zallarix.implayer.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", reg.getAction());
        assertEquals(ZM, reg.getPackage());
        assertEquals("zhanmeng://registerapp?appid=55", reg.getStringExtra("_zmmessage_content"));
        // The checksum is Md5Util.makeCheckSum over the content, the version 0x10003 and the
        // sender's package name, tying all three together.
        assertArrayEquals(Md5Util.makeCheckSum("zhanmeng://registerapp?appid=55", 0x10003, app.getPackageName()),
                reg.getByteArrayExtra("_zmmessage_checksum"));
        assertEquals(ConstantsAPI.Token.ZM_TOKEN_VALUE_MSG, reg.getStringExtra(ConstantsAPI.Token.ZM_TOKEN_KEY));
    }

    @Test
    public void zmAppSignedOtherwise_isRefused() {
        android.content.pm.PackageInfo other = AuthReceiveActivity.packageInfo(ZM);
        // Same package with a signature other than the one set in setUp: the SDK treats it as not
        // installed, so every call that needs the app fails.
        other.signatures = new Signature[]{new Signature("0badc0de")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        IZMAPI api = ZMAPIFactory.createZMAPI(unity, 1001, 1);
        assertFalse(api.isZMAppInstalled());
        assertEquals(0, api.getZMAppSupportAPI());
        assertFalse(api.registerApp(55));
        assertFalse(ZMAuthSdk.Login("server=1"));
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void olderZMApp_doesNotSupportTheApi() {
        android.content.pm.PackageInfo old = AuthReceiveActivity.packageInfo(ZM);
        // 0x10002 is one below the value the other tests see; that is enough for isZMAppSupportAPI
        // to return false while the app still counts as installed.
        old.applicationInfo.metaData.putInt("com.zallarix.implayer.BuildInfo.OPEN_SUPPORT_SDK_VERSION", 0x10002);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        IZMAPI api = ZMAPIFactory.createZMAPI(unity, 1001, 1);
        assertTrue(api.isZMAppInstalled());
        assertFalse(api.isZMAppSupportAPI());
    }

    /** A caller's media object: plain text. */
    public static class TextObject implements ZMMediaMessage.IMediaObject {
        public String text;

        public TextObject() {
        }

        TextObject(String text) {
            this.text = text;
        }

        @Override
        public void serialize(Bundle bundle) {
            bundle.putString("_zmtextobject_text", text);
        }

        @Override
        public void unserialize(Bundle bundle) {
            text = bundle.getString("_zmtextobject_text");
        }

        @Override
        public int type() {
            return TYPE_TEXT;
        }

        @Override
        public boolean checkArgs() {
            // Null and empty text both fail here; sendReq refuses the empty case below.
            return text != null && !text.isEmpty();
        }
    }

    @Test
    public void share_sendsMediaMessageToZMApp_andRefusesBadRequests() {
        IZMAPI api = ZMAPIFactory.createZMAPI(unity, 1001, 1);
        SendMessageToZM.Req req = new SendMessageToZM.Req();
        req.transaction = SendMessageToZM.buildTransaction("text");
        req.scene = SendMessageToZM.Req.ZMSceneZone;
        req.message = new ZMMediaMessage(new TextObject("join my room"));
        req.message.title = "Invite";
        assertTrue(api.sendReq(req));

        Intent sent = shadowOf(unity).getNextStartedActivity();
        assertEquals(ZM, sent.getComponent().getPackageName());
        // Command type 2 marks a share, against 1 for a login.
        assertEquals(2, sent.getIntExtra("_zmapi_commend_type", 0));
        // Rebuilding a Req from the sent extras checks that transaction, scene, title and text all
        // survive the trip.
        SendMessageToZM.Req read = new SendMessageToZM.Req(sent.getExtras());
        assertEquals(req.transaction, read.transaction);
        assertEquals(SendMessageToZM.Req.ZMSceneZone, read.scene);
        assertEquals("Invite", read.message.title);
        assertEquals("join my room", ((TextObject) read.message.mediaObject).text);

        // Three bad messages follow: empty text fails checkArgs, then a message with no media
        // object, then no message at all; each makes sendReq return false.
        req.message = new ZMMediaMessage(new TextObject(""));
        assertFalse(api.sendReq(req));
        req.message = new ZMMediaMessage();
        assertFalse(api.sendReq(req));
        req.message = null;
        assertFalse(api.sendReq(req));
        // None of the refused requests may have started an activity.
        assertNull(shadowOf(unity).getNextStartedActivity());
    }
}
