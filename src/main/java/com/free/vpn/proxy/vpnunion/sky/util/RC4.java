/*
 * Implements RC4: encryptRC4 encrypts UTF-8 text and Base64-encodes it, and decryptRC4 returns the
 * raw output. Both call rc4, since applying the same key twice restores the input, and each call
 * rebuilds the state from the key.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class RC4 {

    /**
     * RC4 over the text's UTF-8 bytes, returned as Base64 without line breaks.
     */
    public static String encryptRC4(String data, String key) {
        byte[] result = rc4(data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * The raw RC4 output bytes.
     */
    public static byte[] decryptRC4(byte[] data, String key) {
        return rc4(data, key);
    }

    private static byte[] rc4(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Key bytes repeat cyclically, and & 0xff turns Java's signed bytes into 0 to 255.
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        int x = 0;
        int y = 0;
        for (int n = 0; n < data.length; n++) {
            x = (x + 1) & 0xff;
            y = (y + s[x]) & 0xff;
            int t = s[x];
            s[x] = s[y];
            s[y] = t;
            // Each input byte is XORed with the next keystream byte, so the output length equals
            // the input length.
            out[n] = (byte) (data[n] ^ s[(s[x] + s[y]) & 0xff]);
        }
        return out;
    }
}
