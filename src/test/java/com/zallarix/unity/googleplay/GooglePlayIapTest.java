/*
 * Tests Google Play purchases through the calls Unity makes on Iap. Each call answers
 * asynchronously with one message to the listener object, which GooglePlayHost.take waits for and
 * removes, so tests read answers in the order they expect them. GooglePlayHost.install registers
 * PlayBillingStandIn as the service behind the billing intent; without it, init fails. Purchases
 * run through BuyActivity, opened with openBuy, and the purchase screen's result comes back
 * through playPurchaseScreen or answer. Paid purchases are signed with the private key of
 * APP_KEYS, whose public half is given to Iap.New so that it can check the signatures.
 */
package com.zallarix.unity.googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import static com.zallarix.unity.googleplay.GooglePlayHost.answer;
import static com.zallarix.unity.googleplay.GooglePlayHost.openBuy;
import static com.zallarix.unity.googleplay.GooglePlayHost.playPurchaseScreen;
import static com.zallarix.unity.googleplay.GooglePlayHost.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play purchase from Unity's calls on Iap, with the billing stand-in as Google Play. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayIapTest {
    /** The app's key pair as the Play console would hold it; the test signs paid purchases. */
    private static final KeyPair APP_KEYS = newKeyPair();
    /**
     * The public key in its standard encoded form, as Base64 on a single line (NO_WRAP), which is
     * the string Iap.New receives.
     */
    private static final String PUBLIC_KEY = Base64.encodeToString(APP_KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private Activity unity;
    private Application app;

    @Before
    public void setUp() {
        // The static list is emptied before anything runs, so take never finds a message left over
        // from an earlier test.
        UnityPlayer.messages.clear();
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        app = unity.getApplication();
    }

    /**
     * Returns only after OnInitSucceed has arrived; take throws an AssertionError if no such
     * message comes within its polling.
     */
    private Iap initedIap() throws Exception {
        Iap iap = Iap.New(PUBLIC_KEY);
        assertEquals("Init Succeed", take("OnInitSucceed"));
        return iap;
    }

    @Test
    public void initBindsBillingServiceAndRefusesEmptyKey() throws Exception {
        GooglePlayHost.install(app);
        initedIap();
        // Init binds exactly one connection to the billing service.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        Iap.New("");
        // An empty key is answered on OnResultCallback with code 2, not through the init
        // callbacks.
        assertEquals(2, new JSONObject(take("OnResultCallback")).getInt("code"));
    }

    @Test
    public void withoutBillingServiceInitFailsAndLaterCallsReportErrors() throws Exception {
        // Without install nothing answers the billing bind, so init reports code -3 with the
        // message checked below.
        Iap iap = Iap.New(PUBLIC_KEY);
        JSONObject init = new JSONObject(take("OnInitError"));
        assertEquals(-3, init.getInt("code"));
        assertEquals("GP init error:not install client!", init.getString("msg"));

        // The failed Iap object still answers each later call with an error message, and each kind
        // of call has its own code: -1 for a query, 6 for SKU details.
        iap.QueryAll();
        assertEquals(-1, new JSONObject(take("OnQueryError")).getInt("code"));
        iap.GetSkuDetails(new String[]{"gem"});
        assertEquals(6, new JSONObject(take("OnGetSkuDetailsError")).getInt("code"));
    }

    @Test
    public void queryListsNothingOwnedWhenUnpaid() throws Exception {
        GooglePlayHost.install(app);
        Iap iap = initedIap();
        iap.QueryAll();
        // With no setPaid call both the full query and the per-SKU query list nothing owned.
        assertEquals(0, new JSONObject(take("OnQueryCallback")).getJSONArray("list").length());
        iap.Query(new String[]{"gem", "coin"});
        assertEquals(0, new JSONObject(take("OnQueryCallback")).getJSONArray("list").length());
    }

    @Test
    public void unpaidBuyEndsWithoutPurchaseAndClosesBuyActivity() throws Exception {
        GooglePlayHost.install(app);
        Iap iap = initedIap();
        iap.Buy("gem", "order-1");
        // openBuy starts the BuyActivity that Buy asked for, and playPurchaseScreen feeds it the
        // purchase screen's result.
        playPurchaseScreen(openBuy(unity));

        JSONObject error = new JSONObject(take("OnBuyError"));
        assertEquals(-4, error.getInt("code"));
        // The error code is -4, and the message names the underlying result -1005.
        assertTrue(error.getString("msg"), error.getString("msg").contains("resultCode=-1005"));
        // The BuyActivity closing is reported on its own, with code 0, after the error.
        assertEquals(0, new JSONObject(take("OnCloseBuyActivityFinish")).getInt("code"));
        // Anything take did not remove stays in the list, so this check confirms no success
        // message ever arrived.
        assertTrue(UnityPlayer.messages.toString(), !UnityPlayer.messages.toString().contains("OnBuySucceed"));
    }

    @Test
    public void paidBuyIsOwnedUntilConsumed() throws Exception {
        PlayBillingStandIn billing = GooglePlayHost.install(app);
        // setPaid receives a function from purchase JSON to signature; signing with the app key
        // makes the purchase pass Iap's check.
        billing.setPaid(json -> sign(json, APP_KEYS.getPrivate()));
        Iap iap = initedIap();
        iap.Buy("gem", "order-7");
        playPurchaseScreen(openBuy(unity));

        JSONObject bought = new JSONObject(take("OnBuySucceed"));
        assertEquals("gem", bought.getString("sku"));
        assertEquals("order-7", bought.getString("order"));
        String token = bought.getString("token");
        // The receipt's data field is the purchase JSON itself, stored as a string, and it carries
        // the same token that Unity received.
        JSONObject receipt = new JSONObject(bought.getString("receipt"));
        assertEquals(token, new JSONObject(receipt.getString("data")).getString("purchaseToken"));
        assertEquals(0, new JSONObject(take("OnCloseBuyActivityFinish")).getInt("code"));

        iap.QueryAll();
        JSONArray owned = new JSONObject(take("OnQueryCallback")).getJSONArray("list");
        assertEquals(1, owned.length());
        assertEquals(token, owned.getJSONObject(0).getString("token"));
        // The owned purchase keeps the order string given to Buy.
        assertEquals("order-7", owned.getJSONObject(0).getString("order"));

        // SKUs and tokens are passed as parallel arrays, entry by entry; once the purchase is
        // consumed the next query lists nothing.
        iap.Consume(new String[]{"gem"}, new String[]{token});
        JSONObject consumed = new JSONObject(take("OnConsumeResult"));
        assertEquals(token, consumed.getJSONArray("succeed").getJSONObject(0).getString("token"));
        iap.QueryAll();
        assertEquals(0, new JSONObject(take("OnQueryCallback")).getJSONArray("list").length());
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        PlayBillingStandIn billing = GooglePlayHost.install(app);
        PrivateKey otherKey = newKeyPair().getPrivate();
        // Purchases are signed with a key whose public half Iap was never given.
        billing.setPaid(json -> sign(json, otherKey));
        Iap iap = initedIap();
        iap.Buy("gem", "order-2");
        playPurchaseScreen(openBuy(unity));

        JSONObject error = new JSONObject(take("OnBuyError"));
        assertEquals(-4, error.getInt("code"));
        // The buy fails with -4 and the underlying result -1003.
        assertTrue(error.getString("msg"), error.getString("msg").contains("resultCode=-1003"));
        // Play now holds it, but a query refuses it as well.
        iap.QueryAll();
        JSONObject queryError = new JSONObject(take("OnQueryError"));
        assertEquals(-4, queryError.getInt("code"));
        // The query reports the same -1003, now named as Code in the message.
        assertTrue(queryError.getString("msg"), queryError.getString("msg").contains("Code=-1003"));
    }

    @Test
    public void purchaseForAnotherOrderIsRefused() throws Exception {
        GooglePlayHost.install(app);
        Iap iap = initedIap();
        iap.Buy("gem", "order-3");
        ActivityController<BuyActivity> buy = openBuy(unity);
        // The test plays Play's screen: a validly signed purchase that carries another payload.
        String json = new JSONObject().put("productId", "gem").put("purchaseState", 0)
                .put("developerPayload", "order-other").put("purchaseToken", "t-3").toString();
        // The screen is answered directly: a success response code, the purchase JSON, and a valid
        // signature over exactly those bytes.
        answer(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", sign(json, APP_KEYS.getPrivate())));

        // Only the payload differs from the order given to Buy (order-3), and that alone gives the
        // distinct error -6.
        assertEquals(-6, new JSONObject(take("OnBuyError")).getInt("code"));
    }

    @Test
    public void consumeSplitsRefusedFromDone() throws Exception {
        GooglePlayHost.install(app);
        Iap iap = initedIap();
        // Play refuses "gem" as not owned (8), which counts as consumed; "coin" has no token.
        iap.Consume(new String[]{"gem", "coin"}, new String[]{"t-1", ""});
        // The result splits the SKUs into succeed and failed arrays, each entry naming its sku,
        // with exactly one entry on each side.
        JSONObject result = new JSONObject(take("OnConsumeResult"));
        assertEquals("gem", result.getJSONArray("succeed").getJSONObject(0).getString("sku"));
        assertEquals(1, result.getJSONArray("succeed").length());
        assertEquals("coin", result.getJSONArray("failed").getJSONObject(0).getString("sku"));
        assertEquals(1, result.getJSONArray("failed").length());
    }

    @Test
    public void skuDetailsListEachSkuAsked() throws Exception {
        GooglePlayHost.install(app);
        Iap iap = initedIap();
        iap.GetSkuDetails(new String[]{"gem", "coin"});
        JSONArray list = new JSONObject(take("OnGetSkuDetailsSucceed")).getJSONArray("list");
        assertEquals(2, list.length());
        // The list keeps the order the SKUs were asked in, so coin is at index 1.
        JSONObject coin = list.getJSONObject(1);
        assertEquals("coin", coin.getString("sku"));
        assertEquals("coin", coin.getString("title"));
        assertEquals("USD", coin.getString("price_currency_code"));
        // Prices are given in micros: 990000 / 1000000 = 0.99 USD.
        assertEquals(990000L, coin.getLong("price_amount_micros"));
        assertTrue(coin.has("price") && coin.has("description"));
    }

    @Test
    public void destoryUnbindsBillingService() throws Exception {
        GooglePlayHost.install(app);
        Iap iap = initedIap();
        // Destory moves the single connection from the bound list to the unbound list.
        iap.Destory();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and returns the signature as single-line Base64;
     * checked exceptions become IllegalStateException so the method can be called from the setPaid
     * lambdas.
     */
    private static String sign(String data, PrivateKey key) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call makes a fresh 1024-bit RSA pair, so otherKey never matches APP_KEYS.
     */
    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
