/*
 * Sends event data to configured external executables, either as an HTTP request or as an Android
 * intent. runExternalExecutable picks the executables whose trigger events match the report. It
 * expands each path into one URL, or into a JSON list of URLs with optional delays, and passes
 * each URL to executeURL. executeURL collects event-log fields, adds the query parameters the
 * executable selects and custom values resolved from a JSON copy of the report, then calls
 * sendRequest. sendRequest makes a blocking OkHttp call for http/https or launches an ACTION_VIEW
 * intent otherwise, and reports failures through the static callback that runExternalExecutable
 * sets and stop clears.
 */
package com.pelnenor.commonutils.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import androidx.activity.result.ActivityResultLauncher;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.Eventlog;
import com.pelnenor.commonutils.bo.ExternalExecutable;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Credentials;
import okhttp3.FormBody;

public class ExternalExecutableUtil {

    private static final String LOG_TAG = "ExternalExecutableUtil";
    /**
     * Shared by all static calls and read by sendRequest on failure.
     * runExternalExecutableForBooking never sets it, so booking failures go to whichever callback
     * was last registered and not yet cleared by stop.
     */
    private static ExternalExeResultCallbacks externnalExeResult;

    /**
     * Execute external executable url
     */
    private static void executeURL(String strURI, EventReport eventReport, ExternalExecutable executable, IdDataSubType idDataSubType,
                                   NCheckResponseStatus responseStatus, ActivityResultLauncher<Intent> mLauncher, int delay) {
        // The delay is in seconds and blocks the calling thread, e.g. 3 sleeps 3000 ms; 0 or -1
        // skips the wait. An interrupt is swallowed and the request still goes out.
        if (delay > 0) {
            try {
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
            }
        }

        // A comma-separated list of Parameter enum names, e.g. "EVENT,TIMESTAMP" gives two
        // entries. Names are not trimmed, so " TIMESTAMP" matches nothing below. The list is null
        // when parameters are empty or unset.
        String[] requestParameters = (executable.getParameters() != null && executable.getParameters().length() > 0) ? executable.getParameters().split(",") : null;
        // Both lists start empty, so the later size checks hold when there is no event log or the
        // report cannot be serialized.
        List<Pair<String, String>> customParams = new ArrayList<>();
        List<Pair<String, String>> customExtraParams = new ArrayList<>();

        Eventlog eventlog = eventReport != null ? eventReport.getEventLog() : null;
        // eventType has no initial value; both branches below assign it before the query loop
        // reads it.
        String employeeCode = "", fullName = "", address = "", eventType, eventId = "", eventTimeStr = "", shiftCode = "", latitude = "", longitude = "";
        if (eventlog != null) {
            eventId = String.valueOf(eventlog.getEventId());
            SimpleDateFormat useFormat = DateUtil.getYMDHMSSFormat();
            if (eventlog.getEventTimeLocal() != null)
                eventTimeStr = useFormat.format(eventlog.getEventTimeLocal());
            else {
                // With no local time, the epoch millis are shifted by the device default zone's
                // offset at that instant, e.g. +3600000 for a zone one hour ahead, before
                // formatting.
                eventTimeStr = useFormat.format(new Date(eventlog.getEventTime().getTime() + TimeZone.getDefault().getOffset(eventlog.getEventTime().getTime())));
            }
            // The event's task id is what gets sent as the shift code.
            shiftCode = String.valueOf(eventlog.getTaskId());
            latitude = eventlog.getLatitude();
            longitude = eventlog.getLongitude();
            eventType = eventlog.getEventType() != null ? eventlog.getEventType().name() : "";
            if (eventlog.getPerson() != null) {
                employeeCode = eventlog.getPerson().getEmployeeCode();
                // The name is first and last joined by one space.
                fullName = eventlog.getPerson().getFirstName() + " " + eventlog.getPerson().getLastName();
            }

            // The address is address1, then address2 after a space when address1 is non-empty,
            // otherwise address2 alone, e.g. "Main St" and "Apt 4" give "Main St Apt 4".
            if (eventlog.getPerson() != null) {
                if (eventlog.getPerson().getAddress1() != null) {
                    address = eventlog.getPerson().getAddress1();
                }
                if (address.length() > 0) {
                    address += " " + eventlog.getPerson().getAddress2();
                } else {
                    address = eventlog.getPerson().getAddress2();
                }
            }

            // The whole report is serialized with Jackson and parsed again with org.json so that
            // dotted custom paths can be walked. Both readers get the same JSON and configuration;
            // they differ only in whether object values become JSON text or empty strings. If
            // either step throws, both lists stay empty.
            if (eventReport != null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    String reports = mapper.writeValueAsString(eventReport);
                    JSONObject jsonObject = new JSONObject(reports);
                    customParams = readExternalExecutableParameters(jsonObject, executable.getCustomParameters());
                    customExtraParams = readExternalExecutableObjectParameters(jsonObject, executable.getCustomParameters());
                } catch (JsonProcessingException e) {
                    LoggerUtil.log(LOG_TAG, "JsonProcessingException exception ", e);
                } catch (JSONException e) {
                    LoggerUtil.log(LOG_TAG, "JSONException exception ", e);
                }
            }
        } else {
            // Without an event log every value is blank, so the selected parameters are still
            // appended, just with empty values.
            address = "";
            fullName = "";
            eventType = "";
        }

        //Add any get parameters from default parameters
        Uri.Builder uri = Uri.parse(strURI).buildUpon();
        // Each recognized name appends one fixed query key with an encoded value. Unknown names
        // are ignored, and a repeated name appends its key again.
        if (requestParameters != null) {
            for (String param : requestParameters) {
                if (param.equals(ExternalExecutable.Parameter.EVENT.name())) {
                    uri.appendQueryParameter("eventtype", eventType);
                } else if (param.equals(ExternalExecutable.Parameter.SEQUENCE_ID.name())) {
                    uri.appendQueryParameter("eventid", eventId);
                } else if (param.equals(ExternalExecutable.Parameter.TIMESTAMP.name())) {
                    uri.appendQueryParameter("time", eventTimeStr);
                } else if (param.equals(ExternalExecutable.Parameter.USER_REF.name())) {
                    uri.appendQueryParameter("empid", employeeCode);
                } else if (param.equals(ExternalExecutable.Parameter.USER_NAME.name())) {
                    uri.appendQueryParameter("uname", fullName);
                } else if (param.equals(ExternalExecutable.Parameter.SHIFT_CODE.name())) {
                    uri.appendQueryParameter("shiftcode", shiftCode);
                } else if (param.equals(ExternalExecutable.Parameter.LOCATION.name())) {
                    // Sent as "lat,long", e.g. "51.5,-0.12".
                    uri.appendQueryParameter("location", latitude + "," + longitude);
                } else if (param.equals(ExternalExecutable.Parameter.USER_STATUS.name())) {
                    // "0" only for ATTENDANCE_NOT_ALLOWED; any other status, null included, sends
                    // "1".
                    uri.appendQueryParameter("usrstatus", responseStatus != NCheckResponseStatus.ATTENDANCE_NOT_ALLOWED ? "1" : "0");
                } else if (param.equals(ExternalExecutable.Parameter.ADDRESS.name())) {
                    uri.appendQueryParameter("address", address);
                } else if (param.equals(ExternalExecutable.Parameter.PERIPHERAL_CODE.name())) {
                    uri.appendQueryParameter("peripheralcode", DeviceSettings.getPeripheral(idDataSubType).getPeripheralCode());
                }
            }
        }

        // Custom values come after the fixed parameters, in configuration order, and object-valued
        // paths arrive here as empty strings.
        if (customParams.size() > 0) {
            for (Pair<String, String> param : customParams) {
                uri.appendQueryParameter(param.first, param.second);
            }
        }
        // The second list is sent as a form body for http/https, or as intent extras
        // otherwise.
        sendRequest(uri.build(), customExtraParams, mLauncher);
    }

    /**
     * JSONObject.get throws when the key is absent; this turns that, and any other error, into
     * null so callers can treat "delay" as optional.
     */
    private static Object getJsonProperty(JSONObject jsonObject, String property) {
        Object result;
        try {
            result = jsonObject.get(property);
        } catch (Throwable e) {
            return null;
        }
        return result;
    }

    /**
     * Decides whether an executable path is a JSON array of URL entries or a single URI; a plain
     * URL fails to parse and returns false.
     */
    private static boolean isJSONArray(String json) {
        try {
            new JSONArray(json);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the base64 encoded custom parameters and resolves each path against the report JSON.
     * Object values are kept as their JSON text.
     */
    private static List<Pair<String, String>> readExternalExecutableObjectParameters(JSONObject jsonObject, String customParameters) {
        // The decoded text must be a JSON array of objects with "type", "parameterName" and
        // "path"; only VISITOR and COMMON entries are used.
        List<Pair<String, String>> params = new ArrayList<>();
        if (customParameters != null && jsonObject != null) {
            byte[] data = Base64.decode(customParameters, Base64.DEFAULT);
            String text = null;
            try {
                text = new String(data, "UTF-8");
                JSONArray jsonArray = new JSONArray(text);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject value = jsonArray.getJSONObject(i);
                    // A missing "type" throws into the outer catch, which ends the loop; the pairs
                    // collected so far are still returned.
                    String type = value.getString("type");
                    if (type.equals("VISITOR") || type.equals("COMMON")) {
                        try {
                            String labelName = value.getString("parameterName"),
                                    paramKey = value.getString("path");
                            String result = "";
                            if (labelName != null && paramKey != null) {
                                // The path is split on dots and walked from the report root, e.g.
                                // "eventLog.person.firstName" steps into eventLog, then person,
                                // then reads firstName. A missing key throws into the inner catch,
                                // which drops only this entry.
                                String[] keys = paramKey.split("\\.");
                                JSONObject userJson = jsonObject;
                                Object jsonValue = null;
                                for (int j = 0; j < keys.length; j++) {
                                    jsonValue = userJson.get(keys[j]);
                                    if (jsonValue instanceof JSONObject) {
                                        userJson = (JSONObject) jsonValue;
                                    }
                                }
                                if (jsonValue != null) {
                                    // Object values are kept as their JSON text, e.g.
                                    // {"firstName":"A"}.
                                    result = jsonValue.toString();
                                }
                            }
                            params.add(new Pair<>(labelName, result));  //Add parameter name, value
                        } catch (JSONException e) {
                            LoggerUtil.log(LOG_TAG, "Exception on customParameters base64 json convertion", e);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                LoggerUtil.log(LOG_TAG, "Exception on customParameters base64 decode", e);
            } catch (JSONException e) {
                LoggerUtil.log(LOG_TAG, "Exception on customParameters base64 json convertion", e);
            }
        }
        return params;
    }

    /**
     * Reads the base64 encoded custom parameters and resolves each path against the report JSON.
     * Object values resolve to an empty string.
     */
    private static List<Pair<String, String>> readExternalExecutableParameters(JSONObject jsonObject, String customParameters) {
        List<Pair<String, String>> params = new ArrayList<>();
        if (customParameters != null && jsonObject != null) {
            byte[] data = Base64.decode(customParameters, Base64.DEFAULT);
            String text = null;
            try {
                text = new String(data, "UTF-8");
                JSONArray jsonArray = new JSONArray(text);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject value = jsonArray.getJSONObject(i);
                    String type = value.getString("type");
                    if (type.equals("VISITOR") || type.equals("COMMON")) {
                        try {
                            String labelName = value.getString("parameterName"),
                                    paramKey = value.getString("path");
                            String result = "";
                            if (labelName != null && paramKey != null) {
                                // The same dotted walk as the object reader; a missing key drops
                                // only this entry.
                                String[] keys = paramKey.split("\\.");
                                JSONObject userJson = jsonObject;
                                Object jsonValue = null;
                                for (int j = 0; j < keys.length; j++) {
                                    jsonValue = userJson.get(keys[j]);
                                    if (jsonValue instanceof JSONObject) {
                                        userJson = (JSONObject) jsonValue;
                                    }
                                }
                                // Objects resolve to an empty string so only scalar values reach
                                // the query string; JSON null becomes the text "null".
                                if (jsonValue != null && !(jsonValue instanceof JSONObject)) {
                                    result = jsonValue.toString();
                                }
                            }
                            params.add(new Pair<>(labelName, result));  //Add parameter name, value
                        } catch (JSONException e) {
                            LoggerUtil.log(LOG_TAG, "Exception on customParameters base64 json convertion", e);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                LoggerUtil.log(LOG_TAG, "Exception on customParameters base64 decode", e);
            } catch (JSONException e) {
                LoggerUtil.log(LOG_TAG, "Exception on customParameters base64 json convertion", e);
            }
        }
        return params;
    }

    /**
     * Run external executable
     */
    public static void runExternalExecutable(ExternalExeResultCallbacks externnalExeResultCallbacks, PeripheralConfiguration peripheralConfiguration, EventReport eventReport, NCheckResponseStatus attendanceAllowedStatus, IdDataSubType idDataSubType, ActivityResultLauncher<Intent> mLauncher) {
        // With no executables configured, this returns before touching the stored callback.
        if (peripheralConfiguration == null
                || peripheralConfiguration.getExternalExecutables() == null
                || peripheralConfiguration.getExternalExecutables().size() <= 0) {
            return;
        }
        // The callback is stored before the event-log check, so it stays registered even when that
        // check returns early.
        externnalExeResult = externnalExeResultCallbacks;
        if (eventReport == null || eventReport.getEventLog() == null) {
            LoggerUtil.log(LOG_TAG, "runExternalExecutable null event log");
            return;
        }

        EventType actualEventType = eventReport.getEventLog().getEventType();
        for (ExternalExecutable executable : peripheralConfiguration.getExternalExecutables()) {
            List<ExternalExecutable.TriggerOnEvent> triggerOnEvents = executable.getTriggerOnEventsList();
            // An executable with no trigger events never runs.
            if (triggerOnEvents.size() <= 0) {
                continue;
            }
            // Triggered by Access/CheckIn/CheckOut/Unidentified event
            if (triggerOnEvents.contains(ExternalExecutable.TriggerOnEvent.ACCESS)
                    || (triggerOnEvents.contains(ExternalExecutable.TriggerOnEvent.CHECK_IN) && EventType.CHECKIN == actualEventType)
                    || (triggerOnEvents.contains(ExternalExecutable.TriggerOnEvent.CHECK_OUT) && EventType.CHECKOUT == actualEventType)
                    || (triggerOnEvents.contains(ExternalExecutable.TriggerOnEvent.UNIDENTIFIED) && actualEventType == null && attendanceAllowedStatus == NCheckResponseStatus.NO_MATCH_FOUND)) {
                // Reached when ACCESS is listed (any event), CHECK_IN with a CHECKIN event,
                // CHECK_OUT with a CHECKOUT event, or UNIDENTIFIED when the event type is null and
                // the status is NO_MATCH_FOUND.
                String path = executable.getPath();
                if (isJSONArray(path)) {
                    try {
                        JSONArray jsonArray = new JSONArray(path);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(j);
                                String url = (String) getJsonProperty(jsonObject, "url");
                                Integer delay = (Integer) getJsonProperty(jsonObject, "delay");
                                executeURL(url, eventReport, executable, idDataSubType, attendanceAllowedStatus, mLauncher, delay != null ? delay : -1);
                            } catch (JSONException e) {
                                LoggerUtil.log(LOG_TAG, "runExternalExecutable error on getting json object");
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    executeURL(path, eventReport, executable, idDataSubType, attendanceAllowedStatus, mLauncher, -1);
                }
            }
        }
    }

    /**
     * customParameters is base64 of a JSON array of {"key","value"} objects; each value is turned
     * into text and appended as a query parameter, e.g. 5 becomes "5". Any parse error stops
     * reading, but the request is still sent with the pairs read so far.
     */
    public static void runExternalExecutableForBooking(String url, String customParameters, ActivityResultLauncher<Intent> mLauncher) {

        List<Pair<String, String>> queryParams = new ArrayList<>();
        List<Pair<String, String>> extraParams = new ArrayList<>();
        byte[] data = Base64.decode(customParameters, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
            JSONArray jsonArray = new JSONArray(text);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject value = jsonArray.getJSONObject(i);
                String key = value.getString("key");
                // A missing "value" throws into the JSONException catch below.
                Object obj=value.get("value");
                if(obj instanceof Object){
                    String valueText=obj.toString();
                    if (valueText != null) {
                        queryParams.add(new Pair<>(key, valueText));
                    }
                }
                else{
                    String valueText = value.getString("value");
                    if (valueText != null) {
                        extraParams.add(new Pair<>(key, valueText));
                    }

                }
            }
        } catch (UnsupportedEncodingException e) {
            LoggerUtil.log(LOG_TAG, "UnsupportedEncodingException Exception on runExternalExecutableForBooking", e);
        } catch (JSONException e) {
            LoggerUtil.log(LOG_TAG, "JSONException Exception on runExternalExecutableForBooking", e);
        }

        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (queryParams.size() > 0) {
            for (Pair<String, String> param : queryParams) {
                uri.appendQueryParameter(param.first, param.second);
            }
        }
        // No callback is registered here; failures reach only the one set by an earlier
        // runExternalExecutable.
        sendRequest(uri.build(), extraParams, mLauncher);
    }

    private static void sendRequest(Uri uri, List<Pair<String, String>> extraParams, ActivityResultLauncher<Intent> mLauncher) {
        // The scheme is lowercased, so "HTTPS" also takes the HTTP path.
        if (uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https")) {
            try {
                String path = (uri.getPath() != null && uri.getPath().length() > 0) ? uri.getPath() : "";

                final String scheme = uri.getScheme();
                // getPort returns -1 when the URI has no port, so the port is left out.
                final String port = !(uri.getPort() > 0) ? "" : (":" + uri.getPort());
                final String host = uri.getHost() + port;

                String queryString = "";
                final String query = uri.getEncodedQuery();
                if (query != null && query.length() > 0) {
                    queryString = "?" + uri.getEncodedQuery();
                }

                final String url = scheme + "://" + host + path + queryString;

                final String userInfo = uri.getUserInfo();
                String basicAuth = null;
                // Only user info that splits into exactly two parts gets a header: "u:p" does,
                // while "u:" (one part) and "u:p:q" (three) send no Authorization.
                if (userInfo != null && userInfo.length() > 0 && userInfo.contains(":")) {
                    String[] tempUserPass = userInfo.split(":");
                    if (tempUserPass.length == 2) {
                        basicAuth = Credentials.basic(tempUserPass[0], tempUserPass[1]);
                    }
                }
                // A new client is built for every request.
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                OkHttpClient client = httpClient.build();

                Request.Builder builder = new Request.Builder();
                if (basicAuth != null) {
                    builder.header("Authorization", basicAuth);
                }
                builder.url(url);

                // The custom pairs are sent as a form body, which makes the request a POST.
                if (extraParams.size() > 0) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    for (Pair<String, String> custom : extraParams) {
                        formBuilder.add(custom.first, custom.second);
                    }
                    builder.post(formBuilder.build());
                }

                final Request request = builder.build();

                // execute blocks the calling thread until the server answers. Any status is only
                // logged; the callback fires only when the call throws.
                try (Response response = client.newCall(request).execute()) {
                    LoggerUtil.log(LOG_TAG, "runExternalExecutable response " + response.message());
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "runExternalExecutable exception on ", e);
                    if (externnalExeResult != null) {
                        externnalExeResult.onExternalExeFail(R.string.error_executing_url);
                    }
                }
            } catch (Exception ex) {
                // Errors while building the request, such as an invalid URL, also report
                // error_executing_url.
                LoggerUtil.log(LOG_TAG, "runExternalExecutable error while encoding URL path : ", ex);
                if (externnalExeResult != null) {
                    externnalExeResult.onExternalExeFail(R.string.error_executing_url);
                }
            }
        } else {
            // Non-HTTP URIs are opened through an intent
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Each custom pair becomes a string extra on the ACTION_VIEW intent.
            if (extraParams.size() > 0) {
                for (Pair<String, String> param : extraParams) {
                    intent.putExtra(param.first, param.second);
                }
            }
            try {
                if (uri.getQueryParameterNames().size() > 0 || extraParams.size() > 0) {
                    mLauncher.launch(intent);
                    LoggerUtil.log(LOG_TAG, "runExternalExecutable running external executable");
                } else {
                    LoggerUtil.log(LOG_TAG, "runExternalExecutable no parameters to pass");
                    if (externnalExeResult != null) {
                        externnalExeResult.onExternalExeFail(R.string.no_external_exe_params);
                    }
                }
            } catch (Exception ex) {
                // Any exception from launch, such as no activity handling the URI, reports
                // error_on_open_intent.
                LoggerUtil.log(LOG_TAG, "runExternalExecutable exception on open intent: " + ex);
                if (externnalExeResult != null) {
                    externnalExeResult.onExternalExeFail(R.string.error_on_open_intent);
                }
            }
        }
    }

    public static void stop() {
        // After this, failures are not reported until runExternalExecutable registers a callback
        // again.
        externnalExeResult = null;
    }

    /**
     * Receives a string resource ID naming the failure.
     */
    public interface ExternalExeResultCallbacks {
        public void onExternalExeFail(int errorMsgResId);
    }
}
