package com.peltalor.o2obooks.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes (lowercase hex) and the at-rest encoding of page and attachment files: the 4 ASCII
 * bytes "O2OB", then the image bytes XORed with the repeating ASCII key "o2obooks". Plain Java
 * only, because the test backend calls it too.
 */
public class MD5 {

    private static final byte[] MAGIC = {'O', '2', 'O', 'B'};
    private static final byte[] KEY = {'o', '2', 'o', 'b', 'o', 'o', 'k', 's'};

    public static String MD5Hash(String text) {
        return hex(text.getBytes(Charset.forName("UTF-8")));
    }

    // Whether the MD5 of the file's bytes, as stored, is the given hash.
    public static boolean checkMD5(String hash, File file) {
        try {
            return hex(read(file)).equalsIgnoreCase(hash);
        } catch (IOException e) {
            return false;
        }
    }

    // Writes the encoded data to folder/name; a failed write leaves a file that checkMD5 rejects.
    public static void SaveImageEncrypt(byte[] data, String name, File folder) {
        byte[] encoded = new byte[MAGIC.length + data.length];
        System.arraycopy(MAGIC, 0, encoded, 0, MAGIC.length);
        for (int i = 0; i < data.length; i++) {
            encoded[MAGIC.length + i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        try {
            OutputStream out = new FileOutputStream(new File(folder, name));
            try {
                out.write(encoded);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Gives back the image bytes of a file written by SaveImageEncrypt.
    public static byte[] FileDecoding(byte[] data) throws IOException {
        if (data.length < MAGIC.length || data[0] != MAGIC[0] || data[1] != MAGIC[1] || data[2] != MAGIC[2] || data[3] != MAGIC[3]) {
            throw new IOException("Not an encoded page file");
        }
        byte[] decoded = new byte[data.length - MAGIC.length];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = (byte) (data[MAGIC.length + i] ^ KEY[i % KEY.length]);
        }
        return decoded;
    }

    private static String hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
