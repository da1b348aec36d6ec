package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Test
    public void aTokenValidForThirtyDaysIsNotExpired() throws Exception {
        JSONObject json = new JSONObject("{\"access_token\":\"a\",\"token_type\":\"bearer\",\"refresh_token\":\"r\","
                + "\"expires_in\":2592000,\"scope\":\"read write trust\"}");

        Token token = new Token(json, Collections.singleton(Role.CLIENT), System.currentTimeMillis());

        assertTrue(token.getExpireInSeconds() > 2592000 - 60);
    }
}
