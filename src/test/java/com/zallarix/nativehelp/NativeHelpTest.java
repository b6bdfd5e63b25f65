/*
 * Calls NativeHelp's static helpers as Unity calls them, with UnityPlayer.currentActivity set to a
 * new activity before each test. Device figures are checked against values put in place through
 * Robolectric shadows: permissions, telephony, settings, build fields, network state and an
 * installed package. Asset tests check lookup, loading and folder copying with and without
 * overwrite. The default locale and time zone, which tests change, are saved when the test
 * instance is built and restored after each test.
 */
package com.zallarix.nativehelp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device and asset helpers, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeHelpTest {
    private Activity unity;
    /**
     * Captured as the instance is built, before any test changes the defaults; restoreDefaults
     * puts them back.
     */
    private final Locale locale = Locale.getDefault();
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    @org.junit.After
    public void restoreDefaults() {
        Locale.setDefault(locale);
        java.util.TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helpers take no context argument, so the activity is set here for them to use.
        UnityPlayer.currentActivity = unity;
    }

    @Test
    public void deviceFiguresForUnity() {
        // Without READ_PHONE_STATE, GetImei answers an empty string; after the grant and
        // setDeviceId it returns the set id.
        assertFalse(NativeHelp.HasPermission(Manifest.permission.READ_PHONE_STATE));
        assertEquals("", NativeHelp.GetImei());
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        assertTrue(NativeHelp.HasPermission(Manifest.permission.READ_PHONE_STATE));
        assertEquals("358240051111110", NativeHelp.GetImei());

        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", NativeHelp.GetAndroidID());

        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setBrand("google");
        ShadowBuild.setId("AP2A.240805.005");
        assertEquals("Pixel 8", NativeHelp.GetSystemModel());
        assertEquals("google", NativeHelp.GetDeviceBrand());
        assertEquals("AP2A.240805.005", NativeHelp.GetBuildVersion());
        // Locale.TAIWAN reads back as language_country, "zh_TW".
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("zh_TW", NativeHelp.GetLC());

        ConnectivityManager cm = (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected WIFI network reads as "WI-FI"; with no active network the answer is
        // "unknown".
        assertEquals("WI-FI", NativeHelp.GetNetType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("unknown", NativeHelp.GetNetType());
        // The empty alternative before "|" accepts "" when no address is found; otherwise a dotted
        // IPv4 address or colon-separated lowercase hex pairs are required.
        assertTrue(NativeHelp.GetIp().matches("|\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(NativeHelp.GetMac().matches("|[0-9a-f]{2}(:[0-9a-f]{2})+"));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.puzzle";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Puzzle";
        game.firstInstallTime = 0;
        // 86_400_000 ms is one day after the epoch, so in UTC the install and update times format
        // as 1970-01-01 00:00:00 and 1970-01-02 00:00:00.
        game.lastUpdateTime = 86_400_000L;
        shadowOf(unity.getPackageManager()).installPackage(game);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        // Entries are joined by "&"; wrapping the result in "&" lets one whole entry,
        // Label_install_update, be matched wherever it sits.
        assertTrue(NativeHelp.GetAppsTimeInfo(),
                ("&" + NativeHelp.GetAppsTimeInfo() + "&").contains("&Puzzle_1970-01-01 00:00:00_1970-01-02 00:00:00&"));
    }

    @Test
    public void assetsAreFoundLoadedAndCopiedAsAFolder() throws Exception {
        assertTrue(NativeHelp.IsAssetsFile("showlargeimg_resource_cannotdelete/default_img.png"));
        // A missing asset is reported as absent, and LoadAssetsFile returns null for it.
        assertFalse(NativeHelp.IsAssetsFile("showlargeimg_resource_cannotdelete/missing.png"));
        byte[] image = NativeHelp.LoadAssetsFile("showlargeimg_resource_cannotdelete/default_img.png");
        assertNull(NativeHelp.LoadAssetsFile("showlargeimg_resource_cannotdelete/missing.png"));

        File out = new File(unity.getFilesDir(), "res/showlargeimg_resource_cannotdelete");
        // The first copy writes each asset of the folder to out, byte for byte the same as the
        // loaded image.
        NativeHelp.CopyAssets("showlargeimg_resource_cannotdelete", out.getPath(), false);
        File copy = new File(out, "default_img.png");
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));

        try (FileOutputStream w = new FileOutputStream(copy)) {
            w.write("changed".getBytes(StandardCharsets.UTF_8));
        }
        // With overwrite false an existing file is kept, so the edited "changed" survives; with
        // true the asset's bytes replace it.
        NativeHelp.CopyAssets("showlargeimg_resource_cannotdelete", out.getPath(), false);
        assertEquals("changed", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        NativeHelp.CopyAssets("showlargeimg_resource_cannotdelete", out.getPath(), true);
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
    }
}
