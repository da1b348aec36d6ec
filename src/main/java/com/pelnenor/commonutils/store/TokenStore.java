/*
 * Keeps one static OAuth token for the client and fetches it from the host's /oauth/token endpoint
 * with OkHttp. initialize must run first: it stores the host and credentials, drops any cached
 * token and builds the HTTP client that requestToken uses. getToken fetches lazily with the
 * password grant and then reuses the cached token. getNewAccessToken forces a fetch, using the
 * refresh token when the current one is nearly expired. Both return the access token as a "Bearer
 * <token>" header value, or null when none could be obtained.
 */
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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TokenStore {
    private static final String BEARER_TOKEN = "Bearer %s";
    private static final String LOG_TAG = TokenStore.class.getSimpleName();
    private static OkHttpClient okHttpClient;
    private static String host;
    private static String username;
    private static String password;
    private static Token remoteToken;

    /**
     * Fetches only when nothing is cached, and a failed fetch leaves the cache empty, so the next
     * call tries again. No expiry check is made here on a cached token.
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

    /**
     * Always contacts the server first. If that request fails with an I/O or JSON error, the
     * previous token stays cached and is returned.
     */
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
        // Clearing the cached token makes the next getToken log in with the new credentials.
        TokenStore.remoteToken = null;
        // The connect timeout is 10 s and the read timeout 1 min; without an SSL pair, OkHttp's
        // default TLS setup applies.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(1L, TimeUnit.MINUTES);
        if (sslContext != null) {
            httpBuilder.sslSocketFactory(sslContext.first, sslContext.second);
        }
        okHttpClient = httpBuilder.build();
    }

    @SneakyThrows
    private static void requestToken(RequestBody body) {
        try {
            URL url = new URL(String.format(Locale.US,"%s/oauth/token", host));
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Authorization", "Basic <client-credentials>")
                    .post(body)
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            // On success the JSON body becomes the cached token, tagged with the CLIENT role and
            // the fetch time in epoch milliseconds; the GMT calendar does not change that value.
            if (response.isSuccessful() && response.body() != null) {
                JSONObject token = new JSONObject(response.body().string());
                Set<Role> roles = new HashSet<>();
                roles.add(Role.CLIENT);
                Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long tokenGeneratedTime = currentTime.getTimeInMillis();
                remoteToken = new Token(token, roles, tokenGeneratedTime);
            } else {
                LoggerUtil.log(LOG_TAG, "Client token could not obtained!" + "Status code: " + response.code());
                // Only 400 and 401 become DeviceNotRegisteredException; any other failing code is
                // just logged and leaves the cached token as it was.
                if (response.code() == 401 || response.code() == 400) {
                    throw new DeviceNotRegisteredException();
                }
            }
        } catch (IOException | JSONException e) {
            LoggerUtil.log(LOG_TAG, "Failed to authenticate client: ", e);
        } 
    }

    private static void retrieveAccessToken() {
        RequestBody body = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .build();
        requestToken(body);
    }

    private static void retrieveAccessTokenByRefreshToken(String refreshToken) {
        RequestBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build();
        requestToken(body);
    }

    public static void retrieveNewAccessToken() {
        // Takes the refresh grant only when a token exists and getExpireInSeconds() reports fewer
        // than 10. Otherwise, including when nothing is cached, it logs in again with the password
        // grant. For example, 5 takes the refresh path and 30 the password path.
        if (remoteToken != null && remoteToken.getExpireInSeconds() < 10) {
            LoggerUtil.log(LOG_TAG, "retrieveNewAccessToken get access token from refresh token");
            retrieveAccessTokenByRefreshToken(remoteToken.getRefreshToken());
        } else {
            LoggerUtil.log(LOG_TAG, "retrieveNewAccessToken get new access token");
            retrieveAccessToken();
        }
    }
}
