/*
 * Produces the MD5 digest of a string's UTF-8 bytes as uppercase hexadecimal, which is 32
 * characters for any input.
 */
package app.download.util;

import java.security.MessageDigest;

public class Md5Util {

    public static String md5(String input){
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(input.getBytes("utf-8"));
            return toHex(digest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes){
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder hex = new StringBuilder(2* bytes.length);
        for (int i = 0; i < bytes.length; i++){
            // The mask after the shift drops sign bits: byte 0xAF is -81, -81>>4 is -6, and
            // -6&0x0F is 10, which maps to 'A'.
            int high = bytes[i] >>4 &0x0F;
            int low = bytes[i] & 0x0F;
            hex.append(chars[high]);
            hex.append(chars[low]);

        }
        return hex.toString();
    }
}
