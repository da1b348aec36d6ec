/*
 * Pins down PasswordUtil's rules. validate accepts passwords of 6 to 40 characters that contain a
 * lower-case letter, an upper-case letter and a digit. The two hash helpers must match digests
 * computed here with MessageDigest.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PasswordUtilTest {

    @Test
    public void passwordNeedsSixToFortyCharactersWithLowerUpperAndDigit() {
        assertTrue(PasswordUtil.validate("Abcde1"));
        // 2 + 38 = 40 characters is the longest accepted; the 2 + 39 = 41 below is refused.
        assertTrue(PasswordUtil.validate("A1" + "b".repeat(38)));
        assertFalse(PasswordUtil.validate("Abcd1"));
        assertFalse(PasswordUtil.validate("A1" + "b".repeat(39)));
        assertFalse(PasswordUtil.validate("abcde1"));
        assertFalse(PasswordUtil.validate("ABCDE1"));
        assertFalse(PasswordUtil.validate("Abcdef"));
    }

    @Test
    public void sha256HashCoversTheWordAndTheAppSalt() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("Abcde1APP_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
        // Expects the SHA-256 digest of the word followed by the salt, as 64 lower-case hex digits
        // with leading zeros kept.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), PasswordUtil.convertToSHA256Hash("Abcde1"));
    }

    @Test
    public void hashBytesAreTheDigest() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("Abcde1".getBytes(StandardCharsets.UTF_8)),
                PasswordUtil.convertToHashByteAscii("Abcde1"));
    }
}
