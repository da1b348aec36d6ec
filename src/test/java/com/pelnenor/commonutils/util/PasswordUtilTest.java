package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordUtilTest {

    @Test
    public void passwordNeedsSixToFortyCharactersWithLowerUpperAndDigit() {
        assertTrue(PasswordUtil.validate("Abcde1"));
        assertTrue(PasswordUtil.validate("A1" + "b".repeat(38)));
        assertFalse(PasswordUtil.validate("Abcd1"));
        assertFalse(PasswordUtil.validate("A1" + "b".repeat(39)));
        assertFalse(PasswordUtil.validate("abcde1"));
        assertFalse(PasswordUtil.validate("ABCDE1"));
        assertFalse(PasswordUtil.validate("Abcdef"));
    }
}
