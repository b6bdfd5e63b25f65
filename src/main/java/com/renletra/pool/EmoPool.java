/*
 * Loads the emotion frame images from a zip asset into a table of EmoBean entries keyed by emotion
 * id, and shares one lazily created instance. initArray first creates one entry per id listed in
 * EmoData. init then reads each zip entry whose name splits on "_" into exactly two parts and
 * appends that entry's bytes as a frame of the entry whose id is the first part. The constructor
 * times the whole load and logs the cost. An IOException while loading is printed, and the table
 * keeps whatever was filled before the failure.
 */
package com.renletra.pool;

import android.content.Context;

import com.renletra.bean.EmoBean;
import com.renletra.bean.EmoData;
import com.renletra.bean.ImageDataBean;
import com.renletra.misc.CCLog;
import com.renletra.misc.FileUtil;
import com.zallarix.uploaddata.upload.misc.structure.HashList;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmoPool {
    private static String sEmoFullPath = "emotion.zip";
    public static EmoPool mInstance;

    private HashList<Integer, EmoBean> mMapEmo;

    /**
     * Only the first caller's context is used to load the pool; later calls ignore their argument
     * and return the same instance.
     */
    public static EmoPool getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new EmoPool(context);
        }
        return mInstance;
    }

    public EmoPool(Context context) {
        long iFrom = System.currentTimeMillis();
        try {
            init(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        long iInitTimeCost = System.currentTimeMillis() - iFrom;
        CCLog.e("EmoPool", "time cost:" + iInitTimeCost);
    }

    /**
     * initArray must run before the zip is read, because every frame is attached by looking up its
     * id in the table that initArray builds. Frames are appended in the order the archive lists
     * its entries.
     */
    public void init(Context context) throws IOException {
        // 初始化各个表情
        initArray();
        // 打开压缩包
        InputStream in = context.getAssets().open(sEmoFullPath);
        ZipInputStream zipInputStream = new ZipInputStream(in);
        try {
            for (ZipEntry ze = zipInputStream.getNextEntry(); ze != null; ze = zipInputStream.getNextEntry()) {
                String[] strNames = ze.getName().split("_");
                if (strNames.length == 2) {// 名称形如 "表情id_xxx" 的条目是该表情的一帧
                    // A ZipInputStream reports end of data at the end of the current entry, which
                    // limits this read to the bytes of this one entry.
                    byte[] data = FileUtil.readInputStreamToBytes(zipInputStream);
                    // For example, "12_0.png" gives id 12. A prefix that is not a number throws
                    // NumberFormatException, which is not caught here and ends the load.
                    int id = Integer.parseInt(strNames[0]);
                    ImageDataBean imageDataBean = new ImageDataBean();
                    imageDataBean.data = data;
                    mMapEmo.getByKey(id).mListAllFrames.add(imageDataBean);
                }
            }
        } finally {
            // Closing the zip stream closes the asset stream under it.
            zipInputStream.close();
        }
    }

    /**
     * EmotionDurations and EmotionNameList are read at the same index as EmotionIdList, so both
     * must be at least as long as the id list. Each bean also keeps its position iIndex.
     */
    private void initArray() {
        // 初始化所有表情项的数据
        mMapEmo = new HashList<Integer, EmoBean>();
        for (int iIndex = 0; iIndex < EmoData.EmotionIdList.length; iIndex++) {
            int iEmoId = Integer.parseInt(EmoData.EmotionIdList[iIndex]);
            EmoBean emoItem = new EmoBean(iEmoId, iIndex);
            // 表情延时
            emoItem.mEmoDurations = EmoData.EmotionDurations[iIndex];
            // emoji名称
            emoItem.mDes = EmoData.EmotionNameList[iIndex];
            mMapEmo.putBack(iEmoId, emoItem);
        }
    }

    /**
     * Only the table is emptied. mInstance still points at this pool, so getInstance later returns
     * it empty rather than loading again.
     */
    public void clean() {
        if(mMapEmo != null) {
            mMapEmo.removeAll();
        }
    }

    public HashList<Integer, EmoBean> getMapEmo() {
        return mMapEmo;
    }

}
