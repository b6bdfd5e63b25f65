/*
 * Stand-in for the native GIF decoder behind android.graphics.Movie, which decodes nothing under
 * Robolectric (Movie.decodeStream returns null there). This Robolectric shadow reads a GIF's
 * logical screen size, its frame delays and so its total duration from the stream's bytes; it
 * keeps the time set with setTime and draws no pixels. src/test/resources/robolectric.properties
 * registers it (shadows=...).
 */
package com.zallarix.stubs;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(Movie.class)
public class ShadowMovie {

    private int width;
    private int height;
    private int duration;
    private int time;

    /** A Movie for a GIF stream, or null if the bytes are not a GIF with at least one frame. */
    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        byte[] b;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            b = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            return null;
        }
        int pos = 13 + ((b[10] & 0x80) != 0 ? 3 * (2 << (b[10] & 7)) : 0);
        int frames = 0;
        int duration = 0;
        try {
            while (pos < b.length && b[pos] != 0x3B) {
                if (b[pos] == 0x21) {                       // extension: a GCE holds the delay
                    if ((b[pos + 1] & 0xff) == 0xF9) {
                        duration += 10 * ((b[pos + 4] & 0xff) | (b[pos + 5] & 0xff) << 8);
                    }
                    pos = skipBlocks(b, pos + 2);
                } else if (b[pos] == 0x2C) {                // image: descriptor, colours, LZW data
                    int flags = b[pos + 9];
                    pos += 10 + ((flags & 0x80) != 0 ? 3 * (2 << (flags & 7)) : 0);
                    pos = skipBlocks(b, pos + 1);
                    frames++;
                } else {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException truncated) {
            // keep the frames read so far
        }
        if (frames == 0) {
            return null;
        }
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.width = (b[6] & 0xff) | (b[7] & 0xff) << 8;
        shadow.height = (b[8] & 0xff) | (b[9] & 0xff) << 8;
        shadow.duration = duration;
        return movie;
    }

    private static int skipBlocks(byte[] b, int pos) {
        while (b[pos] != 0) {
            pos += (b[pos] & 0xff) + 1;
        }
        return pos + 1;
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        boolean changed = time != relativeMilliseconds;
        time = relativeMilliseconds;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
    }

    /** The time last set with setTime (for tests). */
    public int getTime() {
        return time;
    }
}
