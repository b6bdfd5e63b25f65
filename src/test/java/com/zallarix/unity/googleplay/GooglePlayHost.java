package com.zallarix.unity.googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part for Google Play purchase under Robolectric (tests and the start example):
 * makes the billing stand-in the service bound for the billing Intent, starts the activities the
 * code asks for and carries the purchase screen's result back.
 */
public final class GooglePlayHost {
    private GooglePlayHost() { }

    /** Registers a new billing stand-in as the service that resolves and binds for the billing Intent. */
    public static PlayBillingStandIn install(Application app) {
        PlayBillingStandIn billing = new PlayBillingStandIn(app);
        Intent bind = new Intent(PlayBillingStandIn.BIND_ACTION).setPackage(PlayBillingStandIn.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PlayBillingStandIn.PACKAGE;
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingStandIn.PACKAGE, info.serviceInfo.name), billing);
        return billing;
    }

    /** Starts the BuyActivity that Iap.Buy asked Android for; its onCreate runs the purchase flow. */
    public static ActivityController<BuyActivity> openBuy(Activity unity) {
        Intent started = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(BuyActivity.class, started).setup();
    }

    /** Opens Play's purchase screen from the buy intent the flow sent, and returns its result. */
    public static void playPurchaseScreen(ActivityController<BuyActivity> buy) {
        Intent screenIntent = shadowOf(buy.get().getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class, screenIntent).setup().get();
        answer(buy, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Delivers a purchase screen's result to the BuyActivity and closes it once it finishes. */
    public static void answer(ActivityController<BuyActivity> buy, int resultCode, Intent data) {
        ShadowActivity.IntentSenderRequest request = shadowOf(buy.get()).getLastIntentSenderRequest();
        shadowOf(buy.get()).callOnActivityResult(request.requestCode, resultCode, data);
        if (buy.get().isFinishing()) buy.pause().stop().destroy();
    }

    /**
     * Runs the main looper until Unity has received method on "GooglePlayIAPListener"; takes that
     * message off UnityPlayer.messages and returns its text.
     */
    public static String take(String method) throws InterruptedException {
        String prefix = Iap.UnityListenerObjName + "|" + method + "|";
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        UnityPlayer.messages.remove(m);
                        return m.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Unity got no " + method + ": " + UnityPlayer.messages);
    }
}
