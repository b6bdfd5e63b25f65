/*
 * Defines the share-message command. Req wraps a ZMMediaMessage together with a target scene and a
 * stay flag, and Resp carries only the base reply fields; both report command type 2. Req.toBundle
 * merges the message's own bundle into the request bundle next to its own keys. fromBundle
 * rebuilds the message from that same flat bundle, so message keys and request keys share one
 * namespace. buildTransaction makes a time-based id string.
 */
package com.zallarix.zm.authsdk.modelmsg;

import android.os.Bundle;

import com.zallarix.zm.authsdk.modelbase.BaseReq;
import com.zallarix.zm.authsdk.modelbase.BaseResp;
import com.zallarix.zm.authsdk.util.ZMAuthSdkLog;

public class SendMessageToZM {

  private SendMessageToZM(){}
    public static String buildTransaction(final String type){
        // Appends the current millisecond count. For example, type "img" at 1000 ms gives
        // "img1000", and a null type gives "1000"; two calls in the same millisecond give equal
        // ids.
        return (type == null)? String.valueOf(System.currentTimeMillis()): type + System.currentTimeMillis();
    }



    public static class Req extends BaseReq{
        public Req(){}
        public Req(Bundle bundle){
            fromBundle(bundle);
        }

        /**
         * 发送请求到zm的消息体
         */
        public ZMMediaMessage message;

        /**
         * 发送到聊天界面
         */
        public static final int ZMSceneChat = 0;
        /**
         * 发送到朋友圈
         */
        public static final int ZMSceneZone = 1;
        /**
         * One of ZMSceneChat or ZMSceneZone; the default 0 selects chat.
         */
        public int scene;

        /**
         * 请求是否能停留在展盟
         */
        public boolean isCanStayZm = true;

        private static final String KEY_CAN_STAY_IN_ZM = "zmapi_sendmessagetowx_is_can_stay_in_zm";
        private static final String KEY_REQ_MEDIA_TYPE = "zmapi__sendmessagetowx_req_media_type";
        private static final String KEY_SCENE = "zmapi_sendmessagetowx_req_scene";
        /**
         * 转成bundle
         * @param bundle
         */
        @Override
        public void toBundle(Bundle bundle){
            super.toBundle(bundle);
            // message must be non-null here, because Builder.toBundle dereferences it; sendReq
            // guarantees this by calling checkArgs first.
            bundle.putAll(ZMMediaMessage.Builder.toBundle(message));
            bundle.putInt(KEY_SCENE,scene);
            bundle.putBoolean(KEY_CAN_STAY_IN_ZM,isCanStayZm);
            // Records TYPE_UNKNOWN (0) when the message has no media object; fromBundle does not
            // read this key back.
            bundle.putInt(KEY_REQ_MEDIA_TYPE,message.getType());
        }

        /**
         * 从bundle中赋值
         * @param bundle
         */
        @Override
        public void fromBundle(Bundle bundle){
            super.fromBundle(bundle);
            message = ZMMediaMessage.Builder.formBundle(bundle);
            scene = bundle.getInt(KEY_SCENE);
            // Bundle.getBoolean returns false for a missing key, so a bundle without the flag
            // turns the default true into false.
            isCanStayZm = bundle.getBoolean(KEY_CAN_STAY_IN_ZM);
        }

        @Override
        public boolean checkArgs(){
            // Rejects a null message before delegating, because ZMMediaMessage.checkArgs could not
            // be called on null.
            if(message == null){
                ZMAuthSdkLog.d("SendMessageToZM.Req checkArgs fail,message is null");
                return false;
            }
            return message.checkArgs();
        }

        @Override
        public int getType(){
            return 2;
        }

    }

    public static class Resp extends BaseResp{

        /**
         * Holds only the BaseResp fields; there is no share-specific payload.
         */
        public Resp(){
            super();
        }

        /**
         * Decodes the base reply fields from an incoming intent's extras, as
         * ZMApiImplV1.handleIntent does for case 2.
         */
        public Resp(Bundle bundle){
            fromBundle(bundle);
        }

        @Override
        public int getType(){
            return 2;
        }

        @Override
        public boolean checkArgs(){
            return true;
        }
    }


}
