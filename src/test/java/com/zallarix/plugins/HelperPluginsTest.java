/*
 * Runs four Android helper plug-ins under Robolectric the way Unity calls them, then checks what
 * reached Unity by reading the static UnityPlayer.messages list, whose entries take the form
 * object|method|text. Before each test, setUp builds a fresh activity, installs it as
 * UnityPlayer.currentActivity and empties the shared message list, so one test's messages never
 * appear in another's exact-list assertions. The network tests set the active network on the
 * ConnectivityManager shadow and then broadcast the connectivity action. The share tests register
 * a ContentProvider under the media store authority, so the image inserts and file writes that
 * sharing makes land in a provider the test controls.
 */
package com.zallarix.plugins;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.Base64;

import com.selvetra.systemshare.ShareActivity;
import com.unity3d.player.UnityPlayer;
import com.zallarix.assetreader.AssetInfo;
import com.zallarix.net.NetReachability;
import com.zallarix.netstate.NetState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network, traffic counter, asset reader and share plug-ins, each from the call Unity makes. */
@RunWith(RobolectricTestRunner.class)
public class HelperPluginsTest {
    /**
     * The activity that plays Unity's part; it is rebuilt for every test, so receivers and started
     * intents from one test are not carried over.
     */
    private Activity unity;

    @Before
    public void setUp() {
        // setup() takes the activity through creation up to the resumed state, as a running game
        // activity would be.
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // The list is static and lives across tests; without clearing it, the assertEquals calls
        // on the whole list would also see entries from earlier tests.
        UnityPlayer.messages.clear();
    }

    /**
     * Makes a network of the given type the active one, either connected or disconnected; plug-ins
     * see the change only after connectivityChange sends the broadcast.
     */
    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0 and available=true stay fixed; only the connected flag varies, and it also
        // picks the detailed state that matches it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Idling the main looper runs the receivers the broadcast reached; without it the assertions
     * would run before any onReceive.
     */
    private void connectivityChange() {
        unity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void netReachabilitySendsEachChangeUntilCleared() {
        NetReachability.Init("NetObj");
        // Idling after Init lets any main-thread work that Init posted finish before the first
        // broadcast goes out.
        ShadowLooper.idleMainLooper();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        connectivityChange();
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        connectivityChange();
        // A Wi-Fi network that is disconnected must be reported as NETWORK_NONE rather than
        // NETWORK_WIFI, as the third expected entry shows.
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        connectivityChange();
        NetReachability.Clear();
        ShadowLooper.idleMainLooper();
        // This broadcast comes after Clear and must add nothing: the expected list has exactly the
        // three messages sent before it.
        connectivityChange();
        assertEquals(Arrays.asList("NetObj|NetChange|NETWORK_WIFI", "NetObj|NetChange|NETWORK_MOBILE",
                "NetObj|NetChange|NETWORK_NONE"), UnityPlayer.messages);
    }

    @Test
    public void netStateCountsBytesSinceClear() {
        // With UseUid(false) the device-wide totals are read, and those are the counters
        // ShadowTrafficStats sets below.
        NetState.UseUid(false);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(200);
        // Clear takes the current totals as the baseline, rx 1000 and tx 200.
        NetState.Clear();
        ShadowTrafficStats.setTotalRxBytes(4500);
        ShadowTrafficStats.setTotalTxBytes(250);
        // Each figure is the current total minus the baseline: receive 4500 - 1000 = 3500, send
        // 250 - 200 = 50, and all 3500 + 50 = 3550.
        assertEquals(3500.0, NetState.GetReceive(), 0);
        assertEquals(50.0, NetState.GetSend(), 0);
        assertEquals(3550.0, NetState.GetAll(), 0);

        // Counted for the app's uid, the device's traffic does not count.
        NetState.UseUid(true);
        NetState.Clear();
        ShadowTrafficStats.setTotalRxBytes(9000);
        // After this Clear only the device total moved to 9000, so the per-uid figure stays at its
        // new baseline and the difference is 0.
        assertEquals(0.0, NetState.GetAll(), 0);
    }

    @Test
    public void assetInfoSeeksAndReadsTheAsset() throws Exception {
        // AssetInfo takes the AssetInputStream type that the asset manager returns for a bundled
        // asset, hence the cast; this asset is 72 bytes long.
        AssetInfo info = new AssetInfo((AssetManager.AssetInputStream) unity.getAssets().open("showlargeimg_resource_cannotdelete/default_img.png"));
        long length = info.GetLength();
        assertEquals(72, length);
        // The second Seek argument picks the origin, as the calls show: 0 counts from the start, 1
        // from the current position and 2 from the end. Here 0 + 1 = 1.
        assertEquals(1, info.Seek(1, 0));
        assertEquals("PNG", new String(info.Read(3), "ISO-8859-1"));
        // Reading three bytes moved the position from 1 to 4, so seeking 8 from there gives 12.
        assertEquals(12, info.Seek(8, 1));
        // Seeking -5 from the end gives 72 - 5 = 67, which leaves five bytes to read.
        assertEquals(length - 5, info.Seek(-5, 2));
        // A read past the end returns only what is left.
        assertEquals("D\u00aeB`\u0082", new String(info.Read(20), "ISO-8859-1"));
        assertEquals(length, info.GetPos());
        // At the end nothing more is read and the position stays.
        assertArrayEquals(new byte[0], info.Read(3));
        assertEquals(length, info.GetPos());
        // A backward seek rewinds.
        assertEquals(0, info.Seek(0, 0));
        assertEquals("\u0089PNG", new String(info.Read(4), "ISO-8859-1"));
        // Sought before the start, the stream holds fewer bytes than asked: only those come back.
        info.Seek(-10, 0);
        // All 72 bytes come back, so the negative seek left the position at 0 rather than failing
        // or moving it elsewhere.
        assertEquals(length, info.Read(80).length);
        info.Reset();
        assertEquals(0, info.GetPos());
        // A negative count gives null, not an empty array; this differs from the read at the end,
        // which gave zero bytes.
        assertNull(info.Read(-1));
        info.Close();
    }

    /**
     * Drives one whole share. OpenSystemShare starts ShareActivity from the Unity activity, and
     * building that activity must start the system chooser. The chooser is then answered with
     * RESULT_OK and no data, and ShareActivity must finish. The SEND intent wrapped in the
     * chooser's EXTRA_INTENT is returned so callers can check its text, type and stream.
     */
    private Intent openShare(String text, String name, String image) {
        ShareActivity.OpenSystemShare(unity, text, name, image);
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's answer gives no data, which is the case the Unity callback messages in the
        // test below are checked against.
        shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(share.isFinishing());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The system's media store, the host's part: keeps each inserted image in a file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts the inserts and so gives each one a new row id: the first insert returns the
         * table URI with /1 appended, the second with /2.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Appending the id to the requested table URI keeps every inserted row under that table,
         * which the EXTERNAL_CONTENT_URI prefix check in the share test relies on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 1; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row maps to its own cache file named after the row id, for example media-1, so
            // bytes written through the resolver for one insert never overwrite another.
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * A 4x4 ARGB bitmap is compressed to PNG and Base64-encoded with DEFAULT flags, the text form
     * passed to OpenSystemShare as its image argument.
     */
    private static String pngBase64() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void systemShareOpensTheChooserAndReportsToUnity() {
        // Registering under MediaStore.AUTHORITY makes every MediaStore URI the plug-in uses
        // resolve to this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // With a null image the shared intent carries text only, so its type is text/plain.
        Intent send = openShare("Come and play", "shot", null);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));

        send = openShare("With a picture", "shot", pngBase64());
        assertEquals("image/*", send.getType());
        assertEquals("With a picture", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The stream is a row URI that the provider's insert built from the external images table.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        // Each of the two shares sends exactly one callback, and both report User Canceled even
        // though the chooser was answered with RESULT_OK.
        assertEquals(Arrays.asList("NativeShareCallbackAndroid|OnNativeShare|User Canceled",
                "NativeShareCallbackAndroid|OnNativeShare|User Canceled"), UnityPlayer.messages);
    }

    /** The media store refuses the image (no storage permission): reported to Unity as not shared. */
    public static class RefusingMediaStore extends MediaStoreProvider {
        /**
         * With a null insert result there is no row to write the image to.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    }

    @Test
    public void systemShareReportsAFailedImageInsert() {
        Robolectric.buildContentProvider(RefusingMediaStore.class).create(MediaStore.AUTHORITY);
        ShareActivity.OpenSystemShare(unity, "With a picture", "shot", pngBase64());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        // No chooser is started once the image cannot be stored; the activity finishes and reports
        // a single User Canceled, as the message list shows.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertTrue(share.isFinishing());
        assertEquals(Arrays.asList("NativeShareCallbackAndroid|OnNativeShare|User Canceled"), UnityPlayer.messages);
    }
}
