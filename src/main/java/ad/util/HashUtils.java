/*
 * Turns a string into a lowercase hex digest of its UTF-8 bytes; md5 wraps digest and turns every
 * failure into an AdException.
 */
package ad.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import logging.Logger;
import exceptions.AdException;

public class HashUtils {
    public static String md5(String string) throws AdException {
        try {
            return digest(string, "MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new AdException("NO Such Algorithm MD5 !");
        } catch (UnsupportedEncodingException e) {
            throw new AdException("Invalid Encoding !");
        } catch (Exception e) {
            Logger.printStackTrace(e);
            throw new AdException("Exception in generating MD5 Hash !");
        }
    }

    public static String digest(String plainText, String format) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest m = MessageDigest.getInstance(format);
        byte[] b = m.digest(plainText.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0a
        // gives 266, "10a", then "0a"; MD5's 16 bytes give 32 characters.
        for (byte aB : b) sb.append(Integer.toString((aB & 0xff) + 0x100, 16).substring(1));
        return sb.toString();
    }
}
