package com.pelnenor.commonutils.store;

import android.util.Pair;

import com.pelnenor.commonutils.util.DeviceNotRegisteredException;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.Role;
import com.pelnenor.commonutils.util.Token;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import y5.d0_2;
import y5.g0_2;
import y5.h0_2;
import y5.i0_2;
import y5.w_2;

/**
 * Static holder for one OAuth client token that all callers share. initialize must run before any
 * token request.
 */
public class TokenStore {
    private static final String BEARER_TOKEN = "Bearer %s";
    private static final String LOG_TAG = TokenStore.class.getSimpleName();
    private static d0_2 okHttpClient;
    private static String host;
    private static String username;
    private static String password;
    private static Token remoteToken;

    /**
     * Fetches only when no token is cached. The cached token's age is not checked here, so use
     * getNewAccessToken to force a fetch. Returns null if no access token could be obtained.
     */
    public static String getToken() {
        if (remoteToken == null) {
            retrieveAccessToken();
        }
        if (remoteToken != null && remoteToken.getAccessToken() != null) {
            return String.format(BEARER_TOKEN, remoteToken.getAccessToken());
        }
        return null;
    }

    public static String getNewAccessToken() {
        retrieveNewAccessToken();
        if (remoteToken != null && remoteToken.getAccessToken() != null) {
            return String.format(BEARER_TOKEN, remoteToken.getAccessToken());
        }
        return null;
    }

    public static void initialize(String host, String username, String password, Pair<SSLSocketFactory, X509TrustManager> sslContext) {
        TokenStore.host = host;
        TokenStore.username = username;
        TokenStore.password = password;
        // Clears the cached token so the next request authenticates with the new credentials.
        TokenStore.remoteToken = null;
        d0_2.b_2 httpBuilder = new d0_2.b_2()
                .c(10L, TimeUnit.SECONDS)
                .f(1L, TimeUnit.MINUTES);
        // A null sslContext leaves the builder's default socket settings in place.
        if (sslContext != null) {
            httpBuilder.g(sslContext.first, sslContext.second);
        }
        okHttpClient = httpBuilder.b();
    }

    @SneakyThrows
    private static void getToken(h0_2 body) {
        try {
            URL url = new URL(String.format(Locale.US,"%s/oauth/token", host));
            g0_2 request = new g0_2.a_2()
                    .j(url)
                    .a("User-Agent", "")
                    .a("Content-Type", "application/x-www-form-urlencoded")
                    .a("Authorization", "Basic <client-credentials>")
                    .f(body)
                    .b();
            i0_2 response = okHttpClient.a(request).execute();
            if (response.U() && response.c() != null) {
                JSONObject token = new JSONObject(response.c().string());
                Set<Role> roles = new HashSet<>();
                roles.add(Role.CLIENT);
                // getTimeInMillis is epoch milliseconds whatever the calendar's zone, so the GMT
                // choice does not change the stored value.
                Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long tokenGeneratedTime = currentTime.getTimeInMillis();
                remoteToken = new Token(token, roles, tokenGeneratedTime);
            } else {
                LoggerUtil.log(LOG_TAG, "Client token could not obtained!" + "Status code: " + response.m());
                // A 400 or 401 is treated as an unregistered device and thrown. Any other failed
                // status, or an I/O or JSON error, is only logged and keeps the previous
                // remoteToken.
                if (response.m() == 401 || response.m() == 400) {
                    throw new DeviceNotRegisteredException();
                }
            }
        } catch (IOException | JSONException e) {
            LoggerUtil.log(LOG_TAG, "Failed to authenticate client: ", e);
        } 
    }

    private static void retrieveAccessToken() {
        h0_2 body = new w_2.a_2()
                .a("grant_type", "password")
                .a("username", username)
                .a("password", password)
                .c();
        getToken(body);
    }

    private static void retrieveAccessTokenByRefreshToken(String refreshToken) {
        h0_2 body = new w_2.a_2()
                .a("grant_type", "refresh_token")
                .a("refresh_token", refreshToken)
                .c();
        getToken(body);
    }

    public static void retrieveNewAccessToken() {
        // Uses the refresh-token grant only when a token is cached and getExpireInSeconds is below
        // 10. Every other case does a full password grant.
        if (remoteToken != null && remoteToken.getExpireInSeconds() < 10) {
            LoggerUtil.log(LOG_TAG, "retrieveNewAccessToken get access token from refresh token");
            retrieveAccessTokenByRefreshToken(remoteToken.getRefreshToken());
        } else {
            LoggerUtil.log(LOG_TAG, "retrieveNewAccessToken get new access token");
            retrieveAccessToken();
        }
    }
}
