/*
 * Copies streams in 4096-byte chunks and converts between bytes and standard base64 text. Encoding
 * packs each group of up to three bytes into a 24-bit value and emits four alphabet characters,
 * padding with '='. Decoding skips every character without a table entry, including '=' and
 * whitespace, and gathers six bits per character, emitting a byte whenever eight bits are
 * available.
 */
package com.hg.jpdprint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides utility methods for copying streams and for base64 encoding.
 */
public class StreamUtil {

    /**
     * Indices 0 to 63 are the base64 digits; encode writes the padding character literally rather
     * than through index 64.
     */
    private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    /**
     * Maps each 8-bit character code to its 6-bit value, or to -1 for anything that is not a
     * digit, including '='.
     */
    private static byte[] DECODE_TABLE = new byte[256];
    
    static {
        // Build decode table
        for (int i=0; i<256; i++) DECODE_TABLE[i] = -1;
        for (int i='A'; i<='Z'; i++) DECODE_TABLE[i] = (byte) (i-'A');
        for (int i='a'; i<='z'; i++) DECODE_TABLE[i] = (byte) (i-'a'+26);
        for (int i='0'; i<='9'; i++) DECODE_TABLE[i] = (byte) (i-'0'+52);
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
    }
    
    /** Copies all data from the input stream to the output stream */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        int count;
        while ((count = is.read(buf)) > 0) os.write(buf, 0, count);
        // The loop stops when read returns 0 or -1. The output is flushed, but neither stream is
        // closed.
        os.flush();
    }

    /** Encodes the given byte data as a base64 string */
    public static String encode(byte[] data) {
        // Four characters per started three-byte group; for example, 5 bytes give (5 + 2) / 3 * 4
        // = 8.
        char[] buf = new char[((data.length + 2) / 3) * 4];
        
        for (int src = 0, dst = 0; src < data.length; src += 3, dst += 4) {
            boolean l1 = false, l2 = false;
            // The group is assembled big-endian into 24 bits, and the 0xFF masks undo sign
            // extension of negative bytes.
            int code = (0xFF&data[src])<<8;
            if (src+1 < data.length) {
                code |= 0xFF&data[src+1];
                l1 = true;
            }
            code = code<<8;
            if (src+2 < data.length) {
                code |= 0xFF&data[src+2];
                l2 = true;
            }

            // Characters are filled from the last one. A missing third byte turns the fourth
            // character into '=', and a missing second byte turns the third into '=' as well. With
            // 5 bytes, the second group has only bytes 3 and 4, so it ends in one '='.
            buf[  dst+3] = l2 ? ALPHABET[code & 0x3F] : '=';
            code = code>>6;
            buf[  dst+2] = l1 ? ALPHABET[code & 0x3F] : '=';
            code = code>>6;
            buf[  dst+1] =      ALPHABET[code & 0x3F];
            code = code>>6;
            buf[  dst+0] =      ALPHABET[code & 0x3F];
        }
        
        return new String(buf);
    }
    
    /** Decodes a base64 string */
    public static byte[] decode(String s) {
        char[] in = s.toCharArray();
        
        // Count valid chars
        int len = in.length;
        // Counts the characters that have a table entry; codes above 255 are rejected before they
        // index the table.
        for (int i=0; i<in.length; i++) if (in[i] > (char)255 || DECODE_TABLE[in[i]] < 0) len--;
        
        // Decode
        byte[] out = new byte[3 * (len / 4)];
        // Each full quartet yields 3 bytes; 3 leftover digits add 2 bytes, 2 add 1, and a single
        // leftover digit adds nothing.
        if (len % 4 == 3) out = new byte[out.length+2];
        if (len % 4 == 2) out = new byte[out.length+1];
        int val = 0;
        int bits = 0;
        int pos = 0;
        for (int i=0; i<in.length; i++) {
            // Skipping invalid characters here matches the count above, so pos ends equal to
            // out.length.
            byte quad = (in[i] > (char)255) ? (byte)-1 : DECODE_TABLE[in[i]];
            if (quad < 0) continue;
            val = val<<6;
            bits += 6;
            val |= quad;
            if (bits >= 8) {
                bits -= 8;
                // val grows without bound, but only its low bits are read: the eight just above
                // the remaining bit count.
                out[pos++] = (byte) ((val >> bits) & 0xFF);
            }
        }
        if (pos != out.length) throw new Error("Miscalculated data length (wrote " + pos + " instead of " + out.length + ")");
        return out;
    }
}
