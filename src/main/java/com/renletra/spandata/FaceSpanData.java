/*
 * Emotion span whose data is an emotion id kept as a string. The span image is the head frame of
 * the matching EmoBean in EmoPool, decoded and scaled into an ImageSpan. After the base fields,
 * the id is the only value serialized.
 */
package com.renletra.spandata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.style.ImageSpan;

import com.renletra.bean.EmoBean;
import com.renletra.misc.CCScreenInfo;
import com.renletra.misc.ImageProcess;
import com.renletra.misc.SimpleBuffer;
import com.renletra.pool.EmoPool;

public class FaceSpanData extends BaseSpanData {
    private String m_faceFn = "";
    private String m_fullFaceFnPath = "";
    private String m_oriString = "";
    private boolean m_isStatic = false;
    /**
     * Multiplied by the screen image scale, so faces are drawn at half of that scale.
     */
    private float FACE_RATIOS = 0.5f;
    public FaceSpanData(boolean isStatic) {
        super(TYPE_FACE);
        m_isStatic = isStatic;
    }

    public String getFaceFn() {
        return m_faceFn;
    }

    public String getFullFaceFnPath() {
        return m_fullFaceFnPath;
    }


    /**
     * Every occurrence of "gif" is replaced, so "12.gif" becomes "12.png". A null argument throws
     * NullPointerException.
     */
    public void setFaceFn(String fn) {
        if ( fn.indexOf("gif") != -1) {
            m_faceFn = fn.replace("gif","png");
        } else {
            m_faceFn = fn;
        }
    }

    public void setOriString(String oriString) {
        m_oriString = oriString;
    }

    public String getOriginalSpanStr() {
        if (m_oriString == null) {
            return "";
        }

        return m_oriString;
    }

    @Override
    protected void onSerialize(SimpleBuffer buffer) {
        //开始添加需要存入的数据
        buffer.setString(m_faceFn);
    }

    @Override
    protected void onUnSerialize(SimpleBuffer buffer) {
        setFaceFn(buffer.getString());
    }

    @Override
    protected Object onCreateSpan(Context context) {
        Bitmap bm;
        try {
            // m_faceFn must parse as an integer key into the pool. Any exception here returns null
            // and no span is made: a bad id, a missing entry or missing head data.
            bm = BitmapFactory.decodeByteArray(EmoPool.getInstance(context).getMapEmo().getByKey(Integer.valueOf(m_faceFn)).getHeadImageData().data, 0,
                    EmoPool.getInstance(context).getMapEmo().getByKey(Integer.valueOf(m_faceFn)).getHeadImageData().data.length);
        } catch(Exception e) {
            return null;
        }

        if (bm == null) {
            return null;
        }

        // For example, an image scale of 2.0 gives exactly 1.0 and skips scaling, while 3.0 scales
        // the bitmap by 1.5.
        float ratios = CCScreenInfo.getImageScale()*FACE_RATIOS;

        if (ratios != 1.0) {
            bm = ImageProcess.scaleBitmap(bm,ratios);
        }

        return new ImageSpan(context, bm, ImageSpan.ALIGN_BOTTOM);
    }

}
