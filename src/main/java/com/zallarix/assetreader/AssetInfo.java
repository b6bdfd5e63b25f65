/*
 * Gives positioned, bounded reads over one asset stream. The constructor takes the stream's
 * available() count as the total length and marks the start. Seek moves either by skipping forward
 * or by resetting to that mark and skipping again, and Read trims each request to the bytes left
 * before length. curPos counts only the bytes actually skipped or read, so it matches the stream
 * even after short skips. I/O errors are printed and swallowed, not thrown.
 */
package com.zallarix.assetreader;

import android.content.res.AssetManager;

import java.io.IOException;

public class AssetInfo
{
    private static final int SeekOriginBegin = 0;
    private static final int SeekOriginCurrent = 1;
    private static final int SeekOriginEnd = 2;

    private AssetManager.AssetInputStream ais;
    private long length;
    private long curPos;

    public void Reset()
    {
        try
        {
            ais.reset();
            curPos = 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public long GetPos()
    {
        return curPos;
    }

    public long GetLength()
    {
        return length;
    }

    /**
     * Reset and backward seeks rely on ais.reset() returning to the mark set here. If available()
     * fails, length is 0 and every later Read returns an empty array.
     */
    public AssetInfo(AssetManager.AssetInputStream is)
    {
        ais = is;

        curPos = 0;

        try
        {
            length = ais.available();
            ais.mark(0);
        }
        catch(IOException e)
        {
            length = 0;
            e.printStackTrace();
        }
    }

    public void Close()
    {
        try
        {
            ais.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Origin 0 measures from the start, 2 from length, and any other value from curPos. With
     * length 100 and curPos 40, Seek(-10, 2) targets 90 and skips 50. Seek(10, 0) instead resets
     * and skips 10. Returns the position actually reached.
     */
    public long Seek(long offset, int origin)
    {
        try
        {
            if (origin == SeekOriginBegin)
            {
                // do nothing
            }
            else if (origin == SeekOriginEnd)
            {
                offset += length;
            }
            else
            {
                offset += curPos;
            }

            if(offset >= curPos)
            {
                long padding = offset - curPos;

                // 表明跳转是向前的

                long skipped = ais.skip(padding);

                curPos += skipped;
            }
            else
            {
                Reset();

                // 将原点移到0
                long skipped = ais.skip(offset);

                curPos = skipped;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return curPos;
    }

    /**
     * A negative size gives null. With length 100, curPos 90 and Read(20), len becomes 110, the
     * excess is 10, and sz is cut to 10.
     */
    public byte[] Read(int sz)
    {
        if (sz < 0)
        {
            return null;
        }

        byte[] bytes = null;

        try
        {

            long len = curPos + sz;

            if (len > length)
            {
                len -= length;
                sz -= (int)len;
            }

            bytes = new byte[sz];

            // A short read or the end of the stream returns only the bytes actually read.
            int readed = Math.max(ais.read(bytes, 0, sz), 0);

            curPos += readed;

            if (readed < sz)
            {
                bytes = java.util.Arrays.copyOf(bytes, readed);
            }

        }
        catch(IOException e)
        {
            // A failed read returns null, not a zero-filled buffer.
            bytes = null;
            e.printStackTrace();
        }

        return bytes;
    }
}
