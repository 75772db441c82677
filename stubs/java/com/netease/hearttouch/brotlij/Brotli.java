// Stand-in for the brotli front com.netease.hearttouch.brotlij.Brotli: hands on to org.brotli:dec (decoding) and brotli4j (encoding).
package com.netease.hearttouch.brotlij;

import com.aayushatharva.brotli4j.Brotli4jLoader;
import com.aayushatharva.brotli4j.encoder.BrotliOutputStream;
import com.aayushatharva.brotli4j.encoder.Encoder;

import org.brotli.dec.BrotliInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Brotli {

    /**
     * Decodes the brotli file inPath into outPath (replaced if present).
     */
    public static void decompressFile(String inPath, String outPath) throws IOException {
        try (InputStream in = new BrotliInputStream(new BufferedInputStream(new FileInputStream(inPath)));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            copy(in, out);
        }
    }

    /**
     * Encodes inPath into the brotli file outPath (replaced if present) at the given quality,
     * 0 (fastest) to 11 (smallest).
     */
    public static void compressFile(String inPath, String outPath, int level) throws IOException {
        Brotli4jLoader.ensureAvailability();
        Encoder.Parameters parameters = new Encoder.Parameters().setQuality(level);
        try (InputStream in = new BufferedInputStream(new FileInputStream(inPath));
             OutputStream out = new BrotliOutputStream(new FileOutputStream(outPath), parameters)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
