/*
 * Packs primitives and strings into a byte array, or reads them back, depending on a mode fixed at
 * construction. Size-based constructors start in write mode with a buffer that doubles on demand;
 * the byte-array constructor or initByBuffer switches to read mode over the given array. Writes in
 * read mode are silently dropped, while reads in write mode or past the end throw
 * RuntimeException. Integers are big-endian, with little-endian variants for writing only, and
 * strings are a 2-byte length followed by UTF-8 bytes.
 */
package com.renletra.misc;

import java.io.UnsupportedEncodingException;

public class SimpleBuffer {

    /**
     * Default capacity in bytes for the no-argument constructor; the buffer grows beyond it on
     * demand.
     */
    private static int SIZE = 64;

    private static String ENCODE = "UTF-8";

    private byte[] m_byteBuffer = null;

    private int m_size = 0;

    private int m_pos = 0;

    private static int MODE_SERIALIZE = 0; // 序列化模式

    private static int MODE_UNSERIALIZE = 1; // 反序列化模式

    private int m_mode = MODE_SERIALIZE;

    public SimpleBuffer() {
        m_byteBuffer = new byte[SIZE];
        m_size = m_byteBuffer.length;
        resetPos();
        m_mode = MODE_SERIALIZE;
    }

    public SimpleBuffer(int size) {
        m_byteBuffer = new byte[size];
        m_size = m_byteBuffer.length;
        resetPos();
        m_mode = MODE_SERIALIZE;
    }

    /**
     * Starts in read mode over the given array.
     */
    public SimpleBuffer(byte[] buffer) {
        initByBuffer(buffer);
    }

    /**
     * 重设缓冲区指针位置
     */
    public void resetPos() {
        m_pos = 0;
    }

    public void initByBuffer(byte[] buffer) {
        // The array is used directly, not copied, so later changes to it by the caller show up in
        // reads; a null array throws at length.
        m_byteBuffer = buffer;
        m_size = m_byteBuffer.length;
        resetPos();

        // From here on every set method is ignored and getBuffer returns null, so one instance can
        // be reused for reading.
        m_mode = MODE_UNSERIALIZE;
    }

    /**
     * 检查数据模式和长度（注意：仅供序列化调用）
     *
     * @param len 长度
     */
    private boolean checkSizeAndModeErr(int len) {
        // Returns true for the error case, so callers skip the write; in read mode writes are
        // dropped without any signal.
        if (m_mode != MODE_SERIALIZE) {
            return true;
        }

        // Doubles until the write fits, and Math.max keeps a zero-size buffer growing (0, 1, 2,
        // 4...). Example: size 64, pos 62, len 4 doubles once to 128.
        while (m_pos + len > m_size) {
            byte[] oldBuffer = m_byteBuffer;
            int newLen = Math.max(m_size * 2, 1);
            byte[] newBuffer = new byte[newLen];

            // Copying the whole old array keeps every byte written so far.
            System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
            m_byteBuffer = newBuffer;
            m_size = m_byteBuffer.length;
        }

        return false;
    }

    /**
     * 获得缓冲区内容（注意：仅供序列化调用）
     *
     * @return 缓冲区内容
     */
    public byte[] getBuffer() {
        if (m_mode != MODE_SERIALIZE)
            return null;

        // Returns a copy of only the m_pos bytes written, not the spare capacity.
        byte[] temp = new byte[m_pos];
        System.arraycopy(m_byteBuffer, 0, temp, 0, m_pos);

        return temp;

    }

    /**
     * 将4个字节的整型写入缓冲区（注意：仅供序列化调用）
     *
     * @param data 待写入的整型数值
     */
    public void setInt(int data) {
        if (checkSizeAndModeErr(4)) {
            return;
        }
        // Big-endian: 0x12345678 is written as 12 34 56 78, matching getInt.
        m_byteBuffer[m_pos] = (byte) ((data >> 24) & 0xff);
        m_byteBuffer[m_pos + 1] = (byte) ((data >> 16) & 0xff);
        m_byteBuffer[m_pos + 2] = (byte) ((data >> 8) & 0xff);
        m_byteBuffer[m_pos + 3] = (byte) (data & 0xff);

        m_pos = m_pos + 4;
    }

    /**
     * 将1个字节的字节型数值写到缓冲区（注意：仅供序列化调用）
     *
     * @param data 字节型数值
     */
    public void setByte(byte data) {
        if (checkSizeAndModeErr(1)) {
            return;
        }
        m_byteBuffer[m_pos] = data;
        m_pos += 1;
    }

    /**
     * 将2个字节的短整型写入缓冲区斤（注意：仅供序列化调用）
     *
     * @param data 待写入的短整型数值
     */
    public void setLowHalfInt(int data) {
        if (checkSizeAndModeErr(2)) {
            return;
        }
        // Only the low 16 bits are kept: 70000 (0x11170) is written as 11 70 and reads back as
        // 4464.
        m_byteBuffer[m_pos] = (byte) ((data >> 8) & 0xff);
        m_byteBuffer[m_pos + 1] = (byte) (data & 0xff);

        m_pos = m_pos + 2;
    }

    /**
     * 将2个字节的短整型倒序写入缓冲区斤（注意：仅供序列化调用）
     *
     * @param data 待写入的短整型数值
     */
    public void setReverseHalfInt(int data) {
        if (checkSizeAndModeErr(2)) {
            return;
        }
        // Little-endian: 0x1234 is written as 34 12, so getLowHalfInt would read it back as
        // 0x3412.
        m_byteBuffer[m_pos] = (byte) (data & 0xff);
        m_byteBuffer[m_pos + 1] = (byte) ((data >> 8) & 0xff);

        m_pos = m_pos + 2;
    }

    /**
     * 将4个字节的整型倒序写入缓冲区（注意：仅供序列化调用）
     *
     * @param data 待写入的整型数值
     */
    public void setReverseInt(int data) {
        if (checkSizeAndModeErr(4)) {
            return;
        }
        // Little-endian: 0x12345678 becomes 78 56 34 12, so getInt would read it back as
        // 0x78563412.
        m_byteBuffer[m_pos] = (byte) (data & 0xff);
        m_byteBuffer[m_pos + 1] = (byte) ((data >> 8) & 0xff);
        m_byteBuffer[m_pos + 2] = (byte) ((data >> 16) & 0xff);
        m_byteBuffer[m_pos + 3] = (byte) ((data >> 24) & 0xff);

        m_pos = m_pos + 4;
    }

    /**
     * 字节型数据写入缓冲区（注意：仅供序列化调用）
     *
     * @param bytes 字节型数组
     */
    public void setBytes(byte[] bytes) {
        // Grows once for the full array length before copying.
        if (checkSizeAndModeErr(bytes.length)) {
            return;
        }

        System.arraycopy(bytes, 0, m_byteBuffer, m_pos, bytes.length);
        m_pos = m_pos + bytes.length;
    }

    /**
     * 将UTF-8的字符串写入缓冲区，会自动在字符串前加入字节的长度，
     * UTF-8每个字符可能占用的字节数是不定的，所以不适合流式解码
     *
     * @param str 待写入的字符串
     */
    public void setString(String str) {
        byte[] temp;
        try {
            // The prefix is the UTF-8 byte count, not the character count, and goes through
            // setLowHalfInt, so only its low 16 bits are kept.
            temp = str.getBytes(ENCODE);
            if (temp != null) {
                setLowHalfInt(temp.length);
                setBytes(temp);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    // 反序列化接口
    /**
     * 检查接受缓冲区是否足够容纳要解析的数据大小，目前不能进行扩充（注意：仅供反序列化调用）
     *
     * @param len 待检查数据大小
     */
    private void checkPosAndMode(int len) {
        // Unlike writes, reads fail loudly: a mode or bounds error throws before m_pos changes.
        if (m_mode != MODE_UNSERIALIZE) {
            CCLog.e("SimpleBuffer mode error");
            throw new RuntimeException();
        }
        if (m_pos + len > m_size) {
            CCLog.e("m_pos+_len>m_size(" + m_pos + "+" + len + ">" + m_size + ")");
            throw new RuntimeException();
        }
    }

    /**
     * 从缓冲区中读取4个字节的整型数并转换为Java的int型（注意：仅供反序列化调用）
     *
     * @return 读取到的整型值
     */
    public int getInt() {
        checkPosAndMode(4);

        // Reassembles big-endian bytes; the & 0xff stops each byte from being sign-extended.
        int intvalue = (m_byteBuffer[m_pos + 3] & 0xff)
                + ((m_byteBuffer[m_pos + 2] & 0xff) << 8)
                + ((m_byteBuffer[m_pos + 1] & 0xff) << 16)
                + ((m_byteBuffer[m_pos] & 0xff) << 24);

        m_pos += 4;

        return intvalue;
    }

    /**
     * 从缓冲区读取1个字节的字节型数据（注意：仅供反序列化调用）
     *
     * @return 读取到的字节型数据
     */
    public byte getByte() {
        checkPosAndMode(1);

        byte retbyte = m_byteBuffer[m_pos];

        m_pos += 1;

        return retbyte;
    }

    /**
     * 从缓冲区中读取2个字节的短整型数并转换为Java的int型（注意：仅供反序列化调用）
     *
     * @return 读取到的整型值
     */
    public int getLowHalfInt() {
        checkPosAndMode(2);

        // The result is unsigned, 0 to 65535.
        int intvalue = (m_byteBuffer[m_pos + 1] & 0xff)
                + ((m_byteBuffer[m_pos] & 0xff) << 8);

        m_pos += 2;

        return intvalue;
    }

    /**
     * 从缓冲区中读取字节型数据（注意：仅供反序列化调用）
     *
     * @param len 待读取的字节长度
     * @return 读取到的字节型数组
     */
    public byte[] getBytes(int len) {
        // Allocated before the bounds check, so a negative len throws NegativeArraySizeException
        // rather than RuntimeException.
        byte[] inbyte = new byte[len];
        checkPosAndMode(len);

        System.arraycopy(m_byteBuffer, m_pos, inbyte, 0, len);
        m_pos += len;

        return inbyte;
    }

    /**
     * 从缓冲区中读取字符串（注意：仅供反序列化调用）
     *
     * @return 读取到的字符串
     */
    public String getString() {
        // Reads the 2-byte length written by setString, then that many bytes; a buffer that is too
        // short throws from the checks.
        int len = getLowHalfInt();
        byte[] data = getBytes(len);

        String value = null;
        try {
            // On an encoding error the value stays null, while m_pos has already moved past the
            // string.
            value = new String(data, ENCODE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return value;
    }

}
