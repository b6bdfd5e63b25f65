/*
 * Stand-in for the ZM companion app (package com.zallarix.implayer, or com.zallarix.implayer.tw
 * for channel 2), the sign-in service the ZM login asks; the app is not rebuilt. This activity
 * plays the app's com.norraVik.auth.activity.AuthReceiveActivity: it takes the request the SDK's
 * ZMMessageAct sends, checks its token and checksum, and answers a login request (command type 1)
 * as the protocol defines, by starting the caller's ZMEntryActivity with the response extras:
 * the account signed in to the app (3DES-encrypted by SendAuth.Resp), or a refusal (errCode -4)
 * when no one is signed in. packageInfo() gives what the installed app shows the SDK: its package,
 * its signing certificate and the meta-data with the SDK versions it supports. Only test code
 * signs an account in.
 */
package com.zallarix.implayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.zallarix.zm.authsdk.constants.ConstantsAPI;
import com.zallarix.zm.authsdk.modelmsg.SendAuth;
import com.zallarix.zm.authsdk.util.Md5Util;

import java.nio.charset.StandardCharsets;

public class AuthReceiveActivity extends Activity {
    /** The SDK version the app is built with and supports (major 1, minor 3). */
    public static final int SDK_VERSION = 0x10003;
    /** errCode of a login the app refuses. */
    public static final int ERR_AUTH_DENIED = -4;

    /** The certificate the app is signed with (the stand-in's own, not the real app's). */
    public static final Signature SIGNATURE = new Signature("stand-in ZM app certificate".getBytes(StandardCharsets.US_ASCII));

    private static String sAccount, sPassword, sAccountId;

    /** Signs an account in to the app; a login request then gets it. */
    public static void signIn(String account, String password, String accountId) {
        sAccount = account;
        sPassword = password;
        sAccountId = accountId;
    }

    public static void signOut() {
        sAccount = sPassword = sAccountId = null;
    }

    /** The app as installed under the given package, with the meta-data the SDK reads. */
    public static PackageInfo packageInfo(String pkgName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.signatures = new Signature[]{SIGNATURE};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkgName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.zallarix.implayer.BuildInfo.OPEN_SUPPORT_SDK_VERSION", SDK_VERSION);
        info.applicationInfo.metaData.putInt("com.zallarix.implayer.BuildInfo.OPEN_SDK_VERSION", SDK_VERSION);
        return info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent req = getIntent();
        String content = req.getStringExtra("_zmmessage_content");
        int sdkVersion = req.getIntExtra("_zmmessage_sdkVersion", 0);
        String caller = req.getStringExtra("_zmmessage_appPackage");
        boolean valid = ConstantsAPI.Token.ZM_TOKEN_VALUE_MSG.equals(req.getStringExtra(ConstantsAPI.Token.ZM_TOKEN_KEY))
                && caller != null
                && Md5Util.checkSumConsistent(req.getByteArrayExtra("_zmmessage_checksum"),
                        Md5Util.makeCheckSum(content, sdkVersion, caller));
        if (valid && req.getIntExtra("_zmapi_commend_type", 0) == 1) {
            answerLogin(req, caller, content);
        }
        finish();
    }

    private void answerLogin(Intent req, String caller, String content) {
        String entry = findEntryActivity(caller);
        if (entry == null) {
            return;
        }
        SendAuth.Resp resp;
        if (sAccount != null) {
            resp = new SendAuth.Resp(sAccount, sPassword, sAccountId);
        } else {
            resp = new SendAuth.Resp();
            resp.errCode = ERR_AUTH_DENIED;
            resp.errStr = "no account signed in";
        }
        resp.transaction = new SendAuth.Req(req.getExtras()).transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);

        String self = req.getComponent().getPackageName();
        String answerContent = content.replace("zhanmeng://sendreq", "zhanmeng://sendresp");
        Intent answer = new Intent();
        answer.setClassName(caller, entry);
        answer.putExtras(bundle);
        answer.putExtra("_zmmessage_content", answerContent);
        answer.putExtra("_zmmessage_sdkVersion", SDK_VERSION);
        answer.putExtra("_zmmessage_appPackage", self);
        answer.putExtra("_zmmessage_checksum", Md5Util.makeCheckSum(answerContent, SDK_VERSION, self));
        answer.putExtra(ConstantsAPI.Token.ZM_TOKEN_KEY, ConstantsAPI.Token.ZM_TOKEN_VALUE_MSG);
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(answer);
    }

    /** The caller's activity that takes answers: its class is ZMEntryActivity in a "zmapi" package. */
    private String findEntryActivity(String caller) {
        try {
            ActivityInfo[] activities = getPackageManager().getPackageInfo(caller, PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo a : activities) {
                    if (a.name.endsWith(".zmapi.ZMEntryActivity")) {
                        return a.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the caller is gone: no one to answer
        }
        return null;
    }
}
