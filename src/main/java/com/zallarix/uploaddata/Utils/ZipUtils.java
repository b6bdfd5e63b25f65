/*
 * Writes a directory tree into one zip archive. zipFolder checks the source, makes the target's
 * parent directories and owns the stream. zipFiles walks the tree recursively and names each entry
 * by its path below the source.
 */
package com.zallarix.uploaddata.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /** Zips the files under srcDir (names relative to it) into zipFile; a missing srcDir throws. */
    public static void zipFolder(String srcDir, String zipFile) throws Exception {
        File src = new File(srcDir);
        if (!src.isDirectory()) {
            throw new FileNotFoundException(srcDir);
        }
        File out = new File(zipFile);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            // Closing the stream at the end of the try writes the archive's central directory. The
            // empty prefix keeps entry names relative.
            zipFiles(src, "", zos);
        }
    }

    private static void zipFiles(File dir, String prefix, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when a directory cannot be listed, and that directory is then
        // skipped.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File f : files) {
            if (f.isDirectory()) {
                // Directories get their own entry ending in "/" so empty ones are kept; for
                // example, src/a/b.txt yields "a/" and then "a/b.txt".
                zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                zos.closeEntry();
                zipFiles(f, prefix + f.getName() + "/", zos);
            } else {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zos.write(buffer, 0, n);
                    }
                }
                zos.closeEntry();
            }
        }
    }
}
