/*
 * Talks to the server's JSON device API over OkHttp and turns each outcome into an NCheckResponse.
 * Token registration and login registration both pass through register. register posts the device,
 * and only on SUCCESS stores the connection settings, leaves registration mode and saves the
 * device view. Unregistration sends a DELETE with the TokenStore token. Every request goes through
 * send, which builds a client checked through SSLUtil, executes the call and maps HTTP, JSON and
 * I/O failures to status codes. healthCheck is the one exception: it rethrows a failed TLS
 * handshake instead.
 */
package com.pelnenor.registrationutils.network;

import android.content.Context;
import android.util.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.store.TokenStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.SSLUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers this device with a cloud or on-premises server (by registration token or by a user's
 * login) and unregisters it. Every url is the server's address with its scheme, e.g.
 * "https://" + AppSettings.getRemoteURL(context). The certificate is checked as SSLUtil does with
 * the given public key and signatures.
 */
public class DeviceControllerUtil {

    private static final String LOG_TAG = DeviceControllerUtil.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One mapper from DeviceSettings both writes request bodies and reads replies, so both sides
     * use the same Jackson configuration.
     */
    private static final ObjectMapper objectMapper = DeviceSettings.getObjectMapper();


    /**
     * A new client is built for each call, so every request is checked against the key and
     * signatures passed with it; connecting may take 10 s and each read up to 1 min.
     */
    private static OkHttpClient getClient(PublicKey publicKey, HashMap<BigInteger, byte[]> signatures) {
        Pair<SSLSocketFactory, X509TrustManager> sslContext = SSLUtil.getSslForTrustedSites(false, publicKey, signatures);
        return new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(1L, TimeUnit.MINUTES)
                .sslSocketFactory(sslContext.first, sslContext.second)
                .build();
    }

    /**
     * True when the server answers its health page.
     */
    public static boolean healthCheck(String url, PublicKey publicKey, HashMap<BigInteger, byte[]> signatures) throws SSLHandshakeException {
        // The response is closed by try-with-resources; any 2xx from url + "/health" counts as
        // healthy.
        try (Response response = getClient(publicKey, signatures).newCall(new Request.Builder().url(url + "/health").get().build()).execute()) {
            return response.isSuccessful();
        } catch (SSLHandshakeException e) {
            // A failed handshake is passed on so the caller can tell a TLS failure from an
            // unreachable server; every other I/O error only gives false.
            throw e;
        } catch (IOException e) {
            LoggerUtil.log(LOG_TAG, "healthCheck failed: ", e);
            return false;
        }
    }

    /**
     * Registers the device with a registration token handed out by the server (typed in, or from
     * the deep link after a browser login). On success the connection settings and the device view
     * are stored, so the data service can start.
     */
    public static NCheckResponse<DeviceView> registerDevice(Context context, String url, String token, Device device,
                                                            PublicKey publicKey, HashMap<BigInteger, byte[]> signatures) {
        HttpUrl registerUrl = HttpUrl.get(url + "/api/device/register").newBuilder().addQueryParameter("token", token).build();
        return register(context, url, new Request.Builder().url(registerUrl), device, publicKey, signatures);
    }

    /**
     * Registers the device with the login of a user of the server; otherwise as registerDevice.
     */
    public static NCheckResponse<DeviceView> registerDeviceByLogin(Context context, String url, String username, String password, Device device,
                                                                   PublicKey publicKey, HashMap<BigInteger, byte[]> signatures) {
        // Same endpoint with no token; the user's name and password go as a Basic Authorization
        // header built by Credentials.basic.
        return register(context, url, new Request.Builder().url(url + "/api/device/register")
                .header("Authorization", Credentials.basic(username, password)), device, publicKey, signatures);
    }

    private static NCheckResponse<DeviceView> register(Context context, String url, Request.Builder builder, Device device,
                                                       PublicKey publicKey, HashMap<BigInteger, byte[]> signatures) {
        // The TypeReference keeps the generic DeviceView type, so Jackson builds the return value
        // as a DeviceView rather than a map.
        NCheckResponse<DeviceView> response = send(builder.post(toJson(device)), publicKey, signatures,
                new TypeReference<NCheckResponse<DeviceView>>() {
                });
        // Any status other than SUCCESS leaves the stored settings as they were and is only
        // returned to the caller.
        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
            DeviceView deviceView = response.getReturnValue();
            AppSettings.updateConnectionParameters(context, url.replaceFirst("^https?://", ""),
                    deviceView.getDeviceUsername(), deviceView.getDevicePassword());
            AppSettings.setRegistrationMode(context, false);
            DeviceSettings.registerDevice(deviceView);
        }
        return response;
    }

    /**
     * Removes this device from the server, authenticated with the token of TokenStore.
     */
    public static NCheckResponse<?> unRegisterUserDevice(String url, PublicKey publicKey, HashMap<BigInteger, byte[]> signatures) {
        // A DELETE with no body on /api/device.
        Request.Builder builder = new Request.Builder().url(url + "/api/device").delete();
        try {
            // With a null token the request goes without Authorization, and a 401 or 403 reply
            // then becomes DEVICE_NOT_REGISTERED in send; if getToken throws, no request is made
            // at all.
            String token = TokenStore.getToken();
            if (token != null) {
                builder.header("Authorization", token);
            }
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "No token for unregistration: ", e);
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED);
        }
        // The reply's value is read as a plain Object, since only its status is of use.
        return send(builder, publicKey, signatures, new TypeReference<NCheckResponse<Object>>() {
        });
    }

    /**
     * A serialization failure is rethrown as an unchecked IllegalArgumentException, so it leaves
     * register as an exception rather than as a status.
     */
    private static RequestBody toJson(Object value) {
        try {
            return RequestBody.create(JSON, objectMapper.writeValueAsString(value));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static <T> NCheckResponse<T> send(Request.Builder builder, PublicKey publicKey, HashMap<BigInteger, byte[]> signatures,
                                              TypeReference<NCheckResponse<T>> type) {
        // The body is read once, as a string, before the response is closed.
        try (Response response = getClient(publicKey, signatures).newCall(builder.build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return objectMapper.readValue(response.body().string(), type);
            }
            LoggerUtil.log(LOG_TAG, "Request " + response.request().url() + " failed: " + response.code());
            // A 2xx with no body also ends here; e.g. 401 or 403 give DEVICE_NOT_REGISTERED, and
            // 500 gives SYSTEM_ERROR with the message "HTTP 500".
            return new NCheckResponse<>(response.code() == 401 || response.code() == 403
                    ? NCheckResponseStatus.DEVICE_NOT_REGISTERED : NCheckResponseStatus.SYSTEM_ERROR, "HTTP " + response.code());
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so it must be caught first; a
            // reply that is not valid JSON for the type gives UNKNOWN_ERROR.
            LoggerUtil.log(LOG_TAG, "Invalid response: ", e);
            return new NCheckResponse<>(NCheckResponseStatus.UNKNOWN_ERROR, e.getMessage());
        } catch (IOException e) {
            // Any other I/O failure, including refused connections and failed TLS handshakes, is
            // reported as SOCKET_TIMEOUT with the exception's message.
            LoggerUtil.log(LOG_TAG, "Request failed: ", e);
            return new NCheckResponse<>(NCheckResponseStatus.SOCKET_TIMEOUT, e.getMessage());
        }
    }
}
