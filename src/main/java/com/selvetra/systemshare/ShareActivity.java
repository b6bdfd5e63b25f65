/*
 * Shows the system share chooser for text or a Base64-encoded image and reports the outcome to
 * Unity through UnitySendMessage on the NativeShareCallbackAndroid object. OpenSystemShare stores
 * its arguments in static fields before starting the activity, and onCreate reads them from there.
 * The chooser opens only on a fresh create; a recreated instance restores the flag written by
 * onSaveInstanceState instead. onActivityResult sends an empty message when that flag is set and
 * "User Canceled" otherwise, then finishes.
 */
package com.selvetra.systemshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

public class ShareActivity extends Activity {
    private final int DEFAULT_REQUEST_CODE = 1;

    private final String BUNDLE_HAS_CREATE = "bundle_has_create";

    /**
     * Shared between the static launcher and the instance; each OpenSystemShare call overwrites
     * them for the next onCreate.
     */
    private static String mText;
    private static String mTextureName;
    private static String mImageContent;

    /**
     * Set only from saved state, which onSaveInstanceState always writes as true, so it is true
     * only for an instance restored from a bundle.
     */
    private boolean mSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ShareActivity","onCreate: " + this + ", savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 重启后强制不再弹起系统分享框
            mSuccess = savedInstanceState.getBoolean(BUNDLE_HAS_CREATE);
        } else {
            // Runs only without saved state, so a recreated instance does not reopen the chooser.
            _OpenSystemShare(mText, mTextureName, mImageContent);
        }
    }

    public static void OpenSystemShare(Activity context, String text, String textureName, String imageContent) {
        Intent intent = new Intent(context, ShareActivity.class);
        mText = text;
        mTextureName = textureName;
        mImageContent = imageContent;
        context.startActivity(intent);
    }

    private void _OpenSystemShare(String text, String textureName, String imageContent) {
        Log.i("ShareActivity","OpenSystemShare");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // Null image content means a text-only share.
        if (imageContent == null) {
            // text only
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            // decode the Base64 image data into a bitmap
            byte[] bytes = Base64.decode(imageContent, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);

            // store the image in the media store so the target app can read it
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), image, textureName, "");
            // A refused insert (e.g. no storage permission) is reported as not shared, and no chooser opens.
            if (url == null) {
                UnityPlayer.UnitySendMessage("NativeShareCallbackAndroid", "OnNativeShare", "User Canceled");
                finish();
                return;
            }
            // insertImage returned a content URI string for the new media entry; it is sent as the
            // stream, with the text alongside as EXTRA_TEXT.
            Uri uri = Uri.parse(url);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // The chooser's result returns to onActivityResult under DEFAULT_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(shareIntent, "Share to"), DEFAULT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ShareActivity","onActivityResult: " + mSuccess);
        switch (requestCode) {
            case DEFAULT_REQUEST_CODE: {
                // resultCode and data are not read; only mSuccess picks the message Unity gets.
                if (mSuccess)
                    UnityPlayer.UnitySendMessage("NativeShareCallbackAndroid", "OnNativeShare", "");
                else
                    UnityPlayer.UnitySendMessage("NativeShareCallbackAndroid", "OnNativeShare", "User Canceled");
                break;
            }
            default:
                break;
        }
        // Called for every request code, so the activity finishes after any result.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always true, so any instance restored from this bundle skips opening the chooser.
        outState.putBoolean(BUNDLE_HAS_CREATE, true);
        super.onSaveInstanceState(outState);
    }
}
