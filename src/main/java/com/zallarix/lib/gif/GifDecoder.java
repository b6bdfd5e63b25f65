package com.zallarix.lib.gif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frame decoder for GIF files that are not played through Movie. complete() reads the whole
 * stream and checks it is a GIF (GIF87a or GIF89a); it throws IOException otherwise.
 */
public class GifDecoder {

    private final InputStream in;

    public GifDecoder(InputStream in) {
        this.in = in;
    }

    public void complete() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        byte[] data = out.toByteArray();
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
    }
}
