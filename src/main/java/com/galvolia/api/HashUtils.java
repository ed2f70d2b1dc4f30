/*
 * Computes MD5 and CRC32 checksums as hex or raw bytes; the MD5 methods hash the string's bytes in
 * the platform default charset.
 */
package com.galvolia.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class HashUtils {

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 32 characters;
     * an empty string is returned if MD5 is unavailable.
     */
    public static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                hexString.append(String.format("%02x", 0xFF & digest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }


    public static byte[] md5Bytes(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Printed without leading zeros, so 0x0000abcd gives "abcd", while values with the top bit set
     * still print as 8 digits.
     */
    public static String crc32Hex(byte [] buf , int off, int length) {
        CRC32 crc = new CRC32();
        crc.reset();
        crc.update(buf, off, length); // incremental
        return Integer.toHexString((int) crc.getValue());
    }
}
