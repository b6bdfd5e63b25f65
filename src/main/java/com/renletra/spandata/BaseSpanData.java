/*
 * Base class for spans embedded in message text. Each span holds a type, start and end character
 * positions, and a span object that is built lazily and then applied to a SpannableString.
 * serialize writes type, start and end as the first three SimpleBuffer values and then the
 * subclass fields through onSerialize. unSerializeBaseSpanData reads the type first to choose a
 * subclass, and that subclass's unSerialize then reads the whole buffer again from the start in
 * the same order.
 */
package com.renletra.spandata;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.WindowManager;

import com.renletra.misc.SimpleBuffer;

public abstract class BaseSpanData {
    public  static final int TYPE_NOT_DEF = -1;
    public static final int TYPE_FACE = 0;

    private static final int TV_LINE_LEN_SHORT = 13;
    private static final int TV_LINE_LEN_LONG = 15;

    private int m_type = TYPE_NOT_DEF;

    private Object m_spanReal = null;
    private boolean m_isSend = false;

    public BaseSpanData(int type) {
        m_type = type;
    }

    public void setPos(int stPos, int edPos) {
        m_stPos = stPos;
        m_edPos = edPos;
    }

    public int getType() {
        return m_type;
    }

    public int getStartPos() {
        return m_stPos;
    }

    public int getEndPos() {
        return m_edPos;
    }

    public byte[] serialize() {
        SimpleBuffer buffer = new SimpleBuffer();
        // 第一项是类型
        buffer.setLowHalfInt(m_type);
        // 第二项是起始坐标
        buffer.setLowHalfInt(m_stPos);
        // 第三项是结束坐标
        buffer.setLowHalfInt(m_edPos);

        onSerialize(buffer);
        return buffer.getBuffer();
    }

    /**
     * This must read values in exactly the order serialize writes them. The type is read again
     * here, which replaces the value the subclass constructor set.
     */
    public void unSerialize(byte[] data) {
        SimpleBuffer buffer = new SimpleBuffer(data);

        m_type = buffer.getLowHalfInt();
        // 第二项是起始坐标
        m_stPos = buffer.getLowHalfInt();
        // 第三项是结束坐标
        m_edPos = buffer.getLowHalfInt();
        onUnSerialize(buffer);
    }

    /**
     * onCreateSpan runs only while no span is cached. If it returns null, the next call tries
     * again.
     */
    public Object getSpan(Context context) {
        if (m_spanReal == null) {
            m_spanReal = onCreateSpan(context);
        }
        return m_spanReal;
    }

    /**
     * Start and end default to -1 until setPos is called. Positions outside the text throw
     * IndexOutOfBoundsException, which is printed, and the text is left without this span.
     */
    public void setSpan(Context context, SpannableString span) {
        if (m_spanReal == null) {
            getSpan(context);
        }
        try {
            span.setSpan(m_spanReal, getStartPos(), getEndPos(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dropping the cached span makes the next getSpan build a new one with the context passed to
     * it.
     */
    public void clearRealSpan() {
        m_spanReal = null;
    }

    /**
     * The type is read from a separate buffer, and the original bytes are then handed to
     * unSerialize, which starts again from the first value. TYPE_FACE is the only type recognised;
     * any other type returns null.
     */
    public static BaseSpanData unSerializeBaseSpanData(byte[] data) {
        SimpleBuffer buffer = new SimpleBuffer(data);

        BaseSpanData spanData = null;
        int type = buffer.getLowHalfInt();
        switch (type) {
            case TYPE_FACE:
                spanData = new FaceSpanData(false);
                break;
        }

        if (spanData != null) {
            spanData.unSerialize(data);
        }

        return spanData;
    }

    // 设置是否是自己发的消息
    public void setIsSend(boolean isSend) {
        m_isSend = isSend;
    }

    public boolean isSend() {
        return m_isSend;
    }

    /**
     * audio length string, never null
     */
    public String getAudioLen() {
        if(mAudioLen == null) {
            return "";
        }
        return mAudioLen;
    }

    public void setAudioLenStr(String strAudioLen) {
        mAudioLen = strAudioLen;
    }
    // 按屏幕宽度决定每行最大长度
    public static int getMaxLineLen(Context context) {

        WindowManager wm =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        if(width<=480) {
            return (TV_LINE_LEN_SHORT);
        }
        else {
            return (TV_LINE_LEN_LONG);
        }

    }

    protected abstract void onSerialize(SimpleBuffer buffer);

    protected abstract void onUnSerialize(SimpleBuffer buffer);

    protected abstract Object onCreateSpan(Context context);

    /**
     * Both positions stay -1 until setPos or unSerialize sets them.
     */
    protected int m_stPos = -1;
    protected int m_edPos = -1;


    private String mAudioLen = "";
}
