/*
 * Checks Token built from an OAuth-style JSON answer. A 30-day expires_in must leave a remaining
 * time close to the full span. An answer without refresh_token must throw JSONException.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Before
    public void setUp() {
        AppStorageUtil.initialize(RuntimeEnvironment.getApplication(), "data");
    }

    @Test
    public void aTokenValidForThirtyDaysIsNotExpired() throws Exception {
        JSONObject json = new JSONObject("{\"access_token\":\"a\",\"token_type\":\"bearer\",\"refresh_token\":\"r\","
                + "\"expires_in\":2592000,\"scope\":\"read write trust\"}");

        Token token = new Token(json, Collections.singleton(Role.CLIENT), System.currentTimeMillis());

        // 2592000 seconds is 30 days, and 2,592,000,000 ms is beyond int range, so this passes
        // only if the expiry is worked out in long arithmetic; 60 seconds of slack covers time
        // spent in the test.
        assertTrue(token.getExpireInSeconds() > 2592000 - 60);
    }

    @Test
    public void aTokenAnswerWithoutRefreshTokenIsRefused() throws Exception {
        JSONObject json = new JSONObject("{\"access_token\":\"a\",\"token_type\":\"bearer\","
                + "\"expires_in\":2592000,\"scope\":\"read write trust\"}");

        // Leaving out refresh_token must throw rather than build a token without one.
        assertThrows(JSONException.class, () -> new Token(json, Collections.singleton(Role.CLIENT), System.currentTimeMillis()));
    }
}
