/*
 * Hashing, random-string and password-rule helpers with no instance state. Two MD5 methods return
 * lowercase hex of a file's or a string's digest, convertToHashByteAscii returns raw MD5 bytes,
 * and convertToSHA256Hash hashes a string with APP_SALT appended. getRandomString draws characters
 * from a given alphabet using one shared SecureRandom seeded at class load, and validate checks a
 * password against a single regular expression.
 */
package com.pelnenor.commonutils.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PasswordUtil {

    private static final String MD5 = "MD5";

    /**
     * Streams the file through MD5 in 1024-byte chunks, so the file is never loaded whole, and
     * returns 32 lowercase hex characters.
     */
    public static String convertToMD5Hash(File file) throws IOException, NoSuchAlgorithmException {
        InputStream fis = new FileInputStream(file);

        byte[] buffer = new byte[1024];

        int numRead;

        MessageDigest complete = MessageDigest.getInstance(MD5);

        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();

        byte[] b = complete.digest();

        StringBuilder sb = new StringBuilder();

        for (byte value : b) {
            // Adding 256 forces three hex digits, and substring(1) drops the leading 1: byte 0x0a
            // gives 266, then "10a", then "0a".
            sb.append(Integer.toString((value & 0xff) + 256, 16).substring(1));
        }

        return sb.toString();
    }


    /**
     * Returns the 32-char lowercase hex MD5 of the UTF-8 bytes, or null if MD5 is unavailable.
     */
    public static String convertToMD5Hash(String savedPass) {
        String s = null;
        MessageDigest m;
        try {
            m = MessageDigest.getInstance(MD5);
            byte[] data = savedPass.getBytes(StandardCharsets.UTF_8);
            byte[] digest = m.digest(data);

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xff & digest[i]);
                // Pads single-digit values: toHexString gives "a" for 0x0a, which is written as
                // "0a".
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }

            s = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return s;
    }

    public static byte[] convertToHashByteAscii(String word) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            hash = digest.digest(word.getBytes(StandardCharsets.UTF_8));
            // ISO-8859-1 maps every byte value to one char and back, so the array keeps the same
            // 16 digest bytes.
            hash = new String(hash, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    private static final String SHA_256 = "SHA-256";

    private static final String UTF_8 = "UTF-8";

    /**
     * Appended after the word's bytes before hashing; getBytes() with no argument uses the
     * platform default charset.
     */
    private static final byte[] APP_SALT = "APP_SALT_PLACEHOLDER".getBytes();

    /**
     * Hashes the word's UTF-8 bytes followed by APP_SALT and returns 64 lowercase hex chars, or
     * null if SHA-256 is unavailable. For "ab" the hashed buffer is 2 bytes plus APP_SALT.length.
     */
    public static String convertToSHA256Hash(String word) {
        String s = null;
        MessageDigest m;

        try {
            m = MessageDigest.getInstance(SHA_256);
            byte[] wordBuffer = word.getBytes(StandardCharsets.UTF_8);
            byte[] buffer = new byte[wordBuffer.length + APP_SALT.length];
            System.arraycopy(wordBuffer, 0, buffer, 0, wordBuffer.length);
            System.arraycopy(APP_SALT, 0, buffer, wordBuffer.length, APP_SALT.length);
            byte[] digest = m.digest(buffer);
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xff & digest[i]);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }

            s = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return s;
    }

    public static final String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    public static final String SALTNUMBERS = "1234567890";

    private static Random randomGenerator = new SecureRandom();

    static {

        // On SecureRandom, setSeed adds to the existing seed rather than replacing it.
        randomGenerator.setSeed(System.currentTimeMillis());

    }

    public static String getRandomAlphaNeumericString(int length) {

        return getRandomString(length, SALTCHARS);

    }

    public static String getRandomNeumericString(int length) {

        return getRandomString(length, SALTNUMBERS);

    }


    /**
     * nextFloat() lies in [0, 1), so the index runs from 0 to length-1: with the 36-char
     * SALTCHARS, 0.5 gives index 18, 'S'. A length of zero or less gives an empty string, and an
     * empty alphabet with a positive length throws on charAt.
     */
    public static String getRandomString(int length, String allowedCharacters) {

        StringBuilder buffer = new StringBuilder();

        while (buffer.length() < length) {

            buffer.append(allowedCharacters.charAt((int) (randomGenerator.nextFloat() * allowedCharacters.length())));

        }

        return buffer.toString();

    }

    private PasswordUtil() {

    }

    /**
     * The lookaheads require at least one lowercase letter, one digit and one uppercase letter,
     * and .{6,40} sets the total length: "Abc123" passes, "abc123" fails.
     */
    private static final String PASSWORD_PATTERN = "((?=.*[a-z])(?=.*\\d)(?=.*[A-Z]).{6,40})";

    private static Pattern pattern = Pattern.compile(PASSWORD_PATTERN);

    /**
     * Validate password with regular expression
     *
     * @param password password for validation
     * @return true valid password, false invalid password
     */
    public static boolean validate(final String password) {

        // matches() tests the whole string, so a 41-char password fails even when its first 40
        // chars would match.
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();

    }

}
