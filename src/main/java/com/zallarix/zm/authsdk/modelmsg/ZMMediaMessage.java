/*
 * Holds one share payload: title, description, JPEG thumbnail bytes and a pluggable media object,
 * plus an SDK version stamped at construction. checkArgs enforces size limits and requires a media
 * object before the message may be sent. Builder flattens a message into one Bundle: it stores the
 * media object's class name under KEY_IDENTIFIER and lets the object write its own keys.
 * formBundle reverses this by creating that class reflectively and calling unserialize on the same
 * bundle.
 */
package com.zallarix.zm.authsdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallarix.zm.authsdk.constants.Build;
import com.zallarix.zm.authsdk.util.ZMAuthSdkLog;

import java.io.ByteArrayOutputStream;

/*
 * 分享消息：标题、描述、缩略图以及具体的IMediaObject
 */
public final class ZMMediaMessage {

    public String title;

    public String description;

    /**
     * Filled by setThumbImage or assigned directly; checkArgs caps it at THUMB_LENGTH_LIMIT bytes.
     */
    public byte[] thumbData;



    /**
     * 消息体
     * @see IMediaObject
     */
    public IMediaObject mediaObject;

    /**
     * sdk版本信息
     */
    public int sdkVer;


    /**
     * 标题字符串长度限制
     */
    public static final int TITLE_LENGTH_LIMIT = 512;

    /**
     * 描述语字符串长度限制
     */
    public static final int DESCRIPTION_LENGTH_LIMIT = 1024;

    /**
     * 缩略图字节数组大小限制
     */
    public static final int THUMB_LENGTH_LIMIT = 32*1024;

    public ZMMediaMessage(){
        this(null);
    }

    public ZMMediaMessage(IMediaObject mediaObject){
        this.mediaObject = mediaObject;
        // Stamped from the local Build.SDK_INT; formBundle overwrites it with the value carried in
        // the bundle.
        sdkVer = Build.SDK_INT;
    }

    /**
     * A missing media object reports TYPE_UNKNOWN instead of throwing, so checkArgs and toBundle
     * can call this safely on an empty message.
     */
    public final int getType(){
        return mediaObject == null ? IMediaObject.TYPE_UNKNOWN : mediaObject.type();
    }
    /**
     * 设置消息体的缩略图
     * @param bmp
     */
    public final void setThumbImage(Bitmap bmp){
        // A null bitmap or a compression failure is caught and logged, and thumbData keeps its
        // previous value.
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 85; the resulting byte count is what checkArgs later compares
            // against 32768.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            thumbData = out.toByteArray();
            out.close();
        }catch (Exception ex){
           ZMAuthSdkLog.e("ZMMediaMessage setThumbImage exception:"+ex.getMessage());
        }
    }
    /**
     * 检查信息体
     * @return
     */
    final boolean checkArgs(){
        // Checks run in order and stop at the first failure. A URL message must carry a thumbnail;
        // other types may leave it null.
        if(getType() == IMediaObject.TYPE_URL && (thumbData == null) ){
            ZMAuthSdkLog.e("ZMMediaMessage checkArgs fail thumbData should not be null");
            return false;
        }

        // The limit is 32*1024 = 32768 bytes, so 32768 bytes passes and 32769 fails.
        if(thumbData != null && thumbData.length > THUMB_LENGTH_LIMIT){
            ZMAuthSdkLog.e("ZMMediaMessage checkArgs fail thumbData should not over 32k");
            return false;
        }

        // String.length counts UTF-16 chars, not bytes, so 512 Chinese characters still pass.
        if(title != null && title.length() > TITLE_LENGTH_LIMIT){
            ZMAuthSdkLog.e("ZMMediaMessage checkArgs fail title should not over 512byte");
            return false;
        }

        if(description != null && description.length() > DESCRIPTION_LENGTH_LIMIT){
            ZMAuthSdkLog.e("ZMMediaMessage checkArgs fail description should not over 1024byte");
            return false;
        }

        // Reached only after the size checks. A null object gives TYPE_UNKNOWN from getType, so
        // the URL rule above never fires for it.
        if(mediaObject == null){
            ZMAuthSdkLog.e("ZMMediaMessage checkArgs fail mediaObject should not be null");
            return false;
        }


        // The final verdict belongs to the concrete media object's own rules.
        return mediaObject.checkArgs();
    }


    /**
     * 消息体接口
     */
    public static interface IMediaObject {
        /**
         * 默认未知
         */
        public static final int TYPE_UNKNOWN = 0;

        /**
         * Type codes are not contiguous; 9 and 18, among others, have no constant here, and
         * TYPE_PRODUCT (10) is declared last.
         */
        public static final int TYPE_TEXT = 1;

        public static final int TYPE_IMAGE = 2;

        public static final int TYPE_MUSIC = 3;

        public static final int TYPE_VIDEO = 4;

        public static final int TYPE_URL = 5;

        public static final int TYPE_FILE = 6;

        public static final int TYPE_APPDATA = 7;

        public static final int TYPE_EMOJI = 8;

        public static final int TYPE_EMOTICON_GIFT = 11;

        public static final int TYPE_DEVICE_ACCESS = 12;

        public static final int TYPE_MALL_PRODUCT = 13;

        public static final int TYPE_OLD_TV = 14;

        public static final int TYPE_EMOTICON_SHARED = 15;

        public static final int TYPE_CARD_SHARE = 16;

        public static final int TYPE_LOCATION_SHARE = 17;

        public static final int TYPE_RECORD = 19;

        public static final int TYPE_TV = 20;

        public static final int TYPE_NOTE = 24;

        public static final int TYPE_DESIGNER_SHARED = 25;

        public static final int TYPE_EMOTIONLIST_SHARED = 26;

        public static final int TYPE_EMOJILIST_SHARED = 27;

        public static final int TYPE_LOCATION = 30;

        public static final int TYPE_APPBRAND = 33;

        public static final int TYPE_GIFTCARD = 34;

        public static final int TYPE_OPENSDK_APPBRAND = 36;

        public static final int TYPE_VIDEO_FILE = 38;

        public static final int TYPE_GAME_VIDEO_FILE = 39;

        public static final int TYPE_PRODUCT = 10;

        /**
         * 序列化
         * @param bundle
         */
        public void serialize(Bundle bundle);

        /**
         * 解析化
         * @param bundle
         */
        public void unserialize(Bundle bundle);

        /**
         * 消息类型
         * @return
         */
        public int type();

        /**
         * 检查消息
         * @return
         */
        public boolean checkArgs();
    }


    /**
     * Converts between a message and the flat Bundle form that SendMessageToZM.Req embeds.
     */
    public static class Builder {

        private static final String KEY_TITLE = "zmobject_title";
        private static final String KEY_THUMDATA = "zmobject_thumdata";
        private static final String KEY_DESCRIPTION = "zmobject_descroption";
        private static final String KEY_SDK_VER = "zmobject_sdkVer";
        /**
         * Holds the fully qualified class name of the media object; formBundle uses it to recreate
         * that object.
         */
        public  static final String KEY_IDENTIFIER = "_zmobject_identifier_";


        /**
         * 将messge对象转换成bundle
         * @param msg
         * @return
         */
        public static Bundle toBundle(ZMMediaMessage msg){
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_SDK_VER,msg.sdkVer);
            bundle.putString(KEY_TITLE,msg.title);
            bundle.putString(KEY_DESCRIPTION,msg.description);
            // A null thumbnail is stored as null and read back as null.
            bundle.putByteArray(KEY_THUMDATA,msg.thumbData);
            if(msg.mediaObject != null){
                // The receiver can recreate the object only if a class with this exact name and a
                // no-argument constructor exists on its side.
                bundle.putString(KEY_IDENTIFIER,msg.mediaObject.getClass().getName());
                // The object writes into the same bundle, so its keys must not collide with the
                // zmobject_ keys above.
                msg.mediaObject.serialize(bundle);
            }

            return bundle;
        }

        /**
         * 将bundle转成mesage对象
         * @param bundle
         * @return
         */
        public static ZMMediaMessage formBundle(Bundle bundle){
            ZMMediaMessage msg = new ZMMediaMessage();
            // Bundle.getInt returns 0 when the key is missing, so a message without a version
            // reads back as sdkVer 0.
            msg.sdkVer = bundle.getInt(KEY_SDK_VER);
            msg.title = bundle.getString(KEY_TITLE);
            msg.description = bundle.getString(KEY_DESCRIPTION);
            msg.thumbData = bundle.getByteArray(KEY_THUMDATA);
            String classname = bundle.getString(KEY_IDENTIFIER);
            // A missing or empty identifier leaves mediaObject null, which checkArgs later
            // rejects.
            if(!TextUtils.isEmpty(classname)){
                try {
                    // Failures such as an unknown class, no usable constructor, a class that is
                    // not an IMediaObject, or unserialize throwing are caught and logged. If
                    // unserialize throws, mediaObject stays assigned but only partly filled.
                    msg.mediaObject = (IMediaObject) Class.forName(classname).newInstance();
                    msg.mediaObject.unserialize(bundle);
                }catch (Exception ex){
                    ZMAuthSdkLog.e("ZMMediaMessage formBundle get media object from bundle failed: unknown ident " +
                            classname + ", ex = " +ex.getMessage());
                }
            }
            // Always returns a message object, even when the media object could not be rebuilt.
            return msg;
        }

    }

}
