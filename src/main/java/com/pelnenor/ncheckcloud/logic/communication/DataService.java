package com.pelnenor.ncheckcloud.logic.communication;

import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.commonutils.bo.AuthenticationError;
import com.pelnenor.commonutils.bo.ConnectionParameters;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.EventIdData;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PageData;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.RegisterEventData;
import com.pelnenor.commonutils.bo.UnIdentifiedIdData;
import com.pelnenor.commonutils.bo.WorkHourGroupType;
import com.pelnenor.commonutils.bo.view.report.EventlogView;
import com.pelnenor.commonutils.callback.DataServiceCallBacks;
import com.pelnenor.commonutils.store.TokenStore;
import com.pelnenor.commonutils.util.AccessTokenAuthenticator;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.commonutils.util.DeviceNotRegisteredException;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.view.ReportView;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the cloud REST service. Every call sends its bo objects as JSON with the bearer token
 * of TokenStore and returns the server's NCheckResponse; a failure of the call itself is mapped to
 * a status (DEVICE_NOT_REGISTERED, SOCKET_TIMEOUT, SYSTEM_ERROR, UNKNOWN_ERROR). initialize must
 * run first.
 */
public class DataService {

    private static final String LOG_TAG = DataService.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final ObjectMapper objectMapper = DeviceSettings.getObjectMapper();
    private static OkHttpClient okHttpClient;
    private static String host;


    /**
     * Points the service and TokenStore at the remote URL of the connection parameters (a host
     * without scheme, as AppSettings keeps it) and fetches a first token to check the connection.
     * Returns SUCCESS, DEVICE_NOT_REGISTERED when the server refuses the device credentials, or
     * SOCKET_TIMEOUT when no token could be obtained.
     */
    public static NCheckResponseStatus initialize(ConnectionParameters connectionParameters, Pair<SSLSocketFactory, X509TrustManager> sslContext,
                                                  DataServiceCallBacks dataServiceCallBacks) {
        dataServiceCallBacks.initialization(0);
        host = "https://" + connectionParameters.getURL();
        TokenStore.initialize(host, connectionParameters.getDeviceUsername(), connectionParameters.getDevicePassword(), sslContext);
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(1L, TimeUnit.MINUTES)
                .authenticator(new AccessTokenAuthenticator());
        if (sslContext != null) {
            httpBuilder.sslSocketFactory(sslContext.first, sslContext.second);
        }
        okHttpClient = httpBuilder.build();
        dataServiceCallBacks.initialization(50);
        NCheckResponseStatus status;
        try {
            status = TokenStore.getToken() != null ? NCheckResponseStatus.SUCCESS : NCheckResponseStatus.SOCKET_TIMEOUT;
        } catch (Exception e) {
            status = toStatus(e);
        }
        LoggerUtil.log(LOG_TAG, "initialize " + host + ": " + status);
        dataServiceCallBacks.initialization(100);
        return status;
    }

    public static NCheckResponse<DeviceView> updateDevice(Device device) {
        return call(new Request.Builder().url(host + "/api/device").put(toJson(device)),
                new TypeReference<NCheckResponse<DeviceView>>() {
                });
    }

    public static NCheckResponse<EventReport> registerEvent(RegisterEventData registerEventData) {
        return call(new Request.Builder().url(host + "/api/eventlog").post(toJson(registerEventData)),
                new TypeReference<NCheckResponse<EventReport>>() {
                });
    }

    /**
     * Cancels the last event this device registered.
     */
    public static NCheckResponse cancelLastEvent() {
        return call(new Request.Builder().url(host + "/api/eventlog/last").delete(),
                new TypeReference<NCheckResponse<Object>>() {
                });
    }

    /**
     * The return value is the person's thumbnail as Base64 text, or null when it has none.
     */
    public static NCheckResponse<String> getUserThumbnail(Person person) {
        return call(new Request.Builder().url(host + "/api/person/" + person.getPersonId() + "/thumbnail").get(),
                new TypeReference<NCheckResponse<String>>() {
                });
    }

    public static NCheckResponse setEventlogIdData(long eventId, EventIdData eventIdData) {
        return call(new Request.Builder().url(host + "/api/eventlog/" + eventId + "/iddata").put(toJson(eventIdData)),
                new TypeReference<NCheckResponse<Object>>() {
                });
    }

    public static NCheckResponse setUnIdentifiedIdData(long unIdentifiedEventId, UnIdentifiedIdData unIdentifiedIdData) {
        return call(new Request.Builder().url(host + "/api/unidentified/" + unIdentifiedEventId + "/iddata").put(toJson(unIdentifiedIdData)),
                new TypeReference<NCheckResponse<Object>>() {
                });
    }

    /**
     * The persons of the group the device is assigned to, or of its customer when it has no group.
     */
    public static NCheckResponse<PageData<Person>> getDeviceGroupUsers() {
        return call(new Request.Builder().url(host + "/api/device/group/persons").get(),
                new TypeReference<NCheckResponse<PageData<Person>>>() {
                });
    }

    /**
     * Enrols the face stored with an unidentified event as a biometric of its person.
     */
    public static NCheckResponse<AuthenticationError> enrollBiometricFromUnidentified(long unidentifiedEventId) {
        return call(new Request.Builder().url(host + "/api/unidentified/" + unidentifiedEventId + "/enroll").post(toJson(null)),
                new TypeReference<NCheckResponse<AuthenticationError>>() {
                });
    }

    /**
     * Identifies every enrolled person of the device's scope found in the image, with the box
     * where each was found.
     */
    public static NCheckResponse<List<IdentifiedPersonView>> identifyPersons(byte[] image) {
        return call(new Request.Builder().url(host + "/api/identify").post(toJson(image)),
                new TypeReference<NCheckResponse<List<IdentifiedPersonView>>>() {
                });
    }

    /**
     * Worked hours per day, week or month between the two "yyyy-MM-dd" dates. A personId of -1
     * stands for the device's own person; page and size -1 return all rows.
     */
    public static NCheckResponse<PageData<ReportView>> getWorkedHourReport(String from, String to, WorkHourGroupType workHourGroupType,
                                                                       long personId, int page, int size) {
        HttpUrl url = HttpUrl.get(host + "/api/report/workhours").newBuilder()
                .addQueryParameter("from", from)
                .addQueryParameter("to", to)
                .addQueryParameter("groupType", workHourGroupType.name())
                .addQueryParameter("personId", String.valueOf(personId))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("size", String.valueOf(size))
                .build();
        return call(new Request.Builder().url(url).get(),
                new TypeReference<NCheckResponse<PageData<ReportView>>>() {
                });
    }

    /**
     * The person's events from the day of from to the day of to, both included, in pages of size
     * counted from 1.
     */
    public static NCheckResponse<PageData<EventlogView>> findDevicePersonEvents(Person person, Date from, Date to, int page, int size) {
        HttpUrl url = HttpUrl.get(host + "/api/person/" + person.getPersonId() + "/eventlogs").newBuilder()
                .addQueryParameter("from", DateUtil.getYMDFormat().format(from))
                .addQueryParameter("to", DateUtil.getYMDFormat().format(to))
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("size", String.valueOf(size))
                .build();
        return call(new Request.Builder().url(url).get(),
                new TypeReference<NCheckResponse<PageData<EventlogView>>>() {
                });
    }

    private static RequestBody toJson(Object value) {
        try {
            return RequestBody.create(JSON, objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static <T> NCheckResponse<T> call(Request.Builder builder, TypeReference<NCheckResponse<T>> type) {
        if (okHttpClient == null) {
            return new NCheckResponse<>(NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Data service is not initialized");
        }
        try {
            String token = TokenStore.getToken();
            if (token != null) {
                builder.header("Authorization", token);
            }
            try (Response response = okHttpClient.newCall(builder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    return objectMapper.readValue(response.body().string(), type);
                }
                LoggerUtil.log(LOG_TAG, "Request " + response.request().url() + " failed: " + response.code());
                return new NCheckResponse<>(response.code() == 401 || response.code() == 403
                        ? NCheckResponseStatus.DEVICE_NOT_REGISTERED : NCheckResponseStatus.SYSTEM_ERROR, "HTTP " + response.code());
            }
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "Request failed: ", e);
            return new NCheckResponse<>(toStatus(e), e.getMessage());
        }
    }

    /**
     * An unregistered device may reach here wrapped by the authenticator, so the causes are read.
     */
    private static NCheckResponseStatus toStatus(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof DeviceNotRegisteredException) {
                return NCheckResponseStatus.DEVICE_NOT_REGISTERED;
            }
            if (t instanceof JsonProcessingException) {
                return NCheckResponseStatus.UNKNOWN_ERROR;
            }
            if (t instanceof IOException) {
                return NCheckResponseStatus.SOCKET_TIMEOUT;
            }
        }
        return NCheckResponseStatus.UNKNOWN_ERROR;
    }
}
