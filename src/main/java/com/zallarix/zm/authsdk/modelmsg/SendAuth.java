/*
 * Carries the login command between the caller and the other app as Bundle entries. Req holds an
 * opaque game-info string. Resp holds a device account, password and account id. The
 * three-argument constructor encrypts these with 3DES using the fixed key and IV, and fromBundle
 * decrypts them again, but only when the base errCode is 0. Both types report command type 1,
 * which is how ZMApiImplV1.handleIntent picks SendAuth.Resp for an incoming reply.
 */
package com.zallarix.zm.authsdk.modelmsg;

import android.os.Bundle;

import com.zallarix.zm.authsdk.modelbase.BaseReq;
import com.zallarix.zm.authsdk.modelbase.BaseResp;
import com.zallarix.zm.authsdk.util.DesUtil;

/**
 * SendAuth发送认证消息
 */
public final class SendAuth {

    public static class Req extends BaseReq{
        /**
         * Rebuilds a request from a received bundle; fromBundle reads the base fields before the
         * game info.
         */
        public Req(Bundle bundle){
            fromBundle(bundle);
        }

        public Req(String gameInfo){
            this.gameInfo = gameInfo;
        }

        private static final String GAME_INFO = "_zmapi_basereq_game_info";
        /**
         * Starts as an empty string, but fromBundle can set it to null, because Bundle.getString
         * returns null for a missing key.
         */
        public String gameInfo = "";
        /**
         * 转化成为bundle
         * @param bundle
         */
        @Override
        public void toBundle(Bundle bundle){
            super.toBundle(bundle);
            bundle.putString(GAME_INFO, gameInfo);
        }

        /**
         * bundle转成BaseReq
         * @param bundle
         */
        @Override
        public void fromBundle(Bundle bundle){
            super.fromBundle(bundle);
            gameInfo = bundle.getString(GAME_INFO);
        }

        /**
         * Accepts any content, so sendReq always goes on to serialize this request.
         */
        @Override
        public boolean checkArgs(){
            return true;
        }

        /**
         * Must stay equal to the value handled by case 1 in ZMApiImplV1.handleIntent.
         */
        @Override
        public int getType(){
            return 1;
        }


    }


    public static class Resp extends BaseResp{


        public Resp(Bundle bundle){
            fromBundle(bundle);
        }
        public Resp(){
        }

        /**
         * The fields hold ciphertext straight away, and toBundle writes them out unchanged.
         */
        public Resp(String account,String password,String accountId){

            deviceAccount = DesUtil.encryptBy3DES(account,DES_3KEY, DES_IV);
            devicePassword = DesUtil.encryptBy3DES(password,DES_3KEY,DES_IV);
            deviceAccountId = DesUtil.encryptBy3DES(accountId, DES_3KEY,DES_IV);

        }

        private static final String DEVICE_ACCOUNT = "_zm_api_device_account";
        private static final String DEVICE_PASSWORD = "_zm_api_device_password";
        private static final String DEVICE_ACCOUNT_ID = "_zm_api_device_account_id";

        // 3DES加解密所用的密钥和向量
        private static final String DES_3KEY = "<3DES_KEY>";
        /**
         * Used together with DES_3KEY for every encrypt and decrypt here, so both ends must share
         * the same key and IV.
         */
        private static final String DES_IV = "84309872";

        /**
         * Hold ciphertext after the three-argument constructor but plain text after fromBundle;
         * toBundle writes whatever the fields hold.
         */
        public String deviceAccount ="";
        public String devicePassword = "";
        public String deviceAccountId = "";

        /**
         * 转化为bundle
         * @param bundle
         */
        @Override
        public void toBundle(Bundle bundle){
            super.toBundle(bundle);
            bundle.putString(DEVICE_ACCOUNT,deviceAccount);
            bundle.putString(DEVICE_PASSWORD,devicePassword);
            bundle.putString(DEVICE_ACCOUNT_ID,deviceAccountId);
        }

        @Override
        public void fromBundle(Bundle bundle){
            super.fromBundle(bundle);
            // errCode comes from super.fromBundle, so that call must run first. On a non-zero code
            // the three fields keep their empty defaults.
            if(errCode == 0){
                deviceAccount = DesUtil.decryptBy3DES(bundle.getString(DEVICE_ACCOUNT),DES_3KEY,DES_IV);
                devicePassword = DesUtil.decryptBy3DES(bundle.getString(DEVICE_PASSWORD),DES_3KEY,DES_IV);
                deviceAccountId = DesUtil.decryptBy3DES(bundle.getString(DEVICE_ACCOUNT_ID), DES_3KEY,DES_IV);
            }
        }

        @Override
        public boolean checkArgs(){
            return true;
        }

        @Override
        public int getType(){
            return 1;
        }
    }

}
