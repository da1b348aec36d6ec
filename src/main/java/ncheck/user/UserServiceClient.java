/*
 * Talks to the NCheck administrator service over HTTP with basic authentication: it fetches the
 * active user's view, reads restricted locations, photo, blocked state and a day's event logs, and
 * submits a face-based verification. Every request goes through sendRequest, which swaps the
 * shared RestTemplate's converter for the reply type and turns all transport failures into
 * CONNECTION_FAILED. The user view is cached and refetched when older than ten seconds, except in
 * isUserBlocked, which fetches only when nothing is cached. Server reply codes become
 * NCheckAPIException error codes, and device found, device activated, user blocked and current
 * event type flags are written to V4SettingsUtil along the way.
 */
package ncheck.user;

import android.content.Context;

import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheck_personal.dataService.bo.EventLog;
import com.pelnenor.ncheck_personal.dataService.bo.EventLogReturnValue;
import com.pelnenor.ncheck_personal.dataService.bo.IdentificationTypeValuePair;
import com.pelnenor.ncheck_personal.dataService.bo.common.IdentificationType;
import com.pelnenor.ncheck_personal.dataService.bo.internal.EventLogViewList;
import com.pelnenor.ncheck_personal.dataService.bo.internal.IdentificationTypeValuePairList;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck_personal.dataService.bo.view.EventLogView;
import com.pelnenor.registrationutils.version4.bo.User;
import com.pelnenor.registrationutils.version4.bo.common.UserStatus;
import com.pelnenor.registrationutils.version4.bo.internal.WrapObject;
import com.pelnenor.registrationutils.version4.bo.util.NCheckServiceObject;
import com.pelnenor.registrationutils.version4.bo.util.ReturnCode;
import com.pelnenor.registrationutils.version4.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.registrationutils.version4.bo.view.ActiveUserView;
import com.pelnenor.registrationutils.version4.network.util.CustomXmlConverter;
import com.pelnenor.registrationutils.version4.network.util.ErrorCode;
import com.pelnenor.registrationutils.version4.network.util.MySimpleClientHttpRequestFactory;
import com.pelnenor.registrationutils.version4.network.util.NCheckAPIException;
import com.pelnenor.registrationutils.version4.network.util.XmlFormat;
import com.pelnenor.registrationutils.version4.util.DateUtil;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 *
 * Client that verifies the user and reads user info and event logs from the NCheck service.
 */
public class UserServiceClient
{
    // <editor-fold desc="Data Fields and Members">
    private static final String LOG_TAG = UserServiceClient.class.getSimpleName();
    /**
     * Ends with "/" after construction; request paths are appended to it directly.
     */
    String serverUrl;
    /**
     * Not reassigned anywhere in the code shown, so it is the basic-auth user name on every
     * request.
     */
    private String userLogin = "user"; //username for NCheckAPI
    /**
     * Replaced in the constructor by the client key from settings and sent as the basic-auth
     * password.
     */
    private String clientKey = "user"; //password for NCheckAPI
    /**
     * Shared by every request; sendRequest replaces its converter list on each call, which is why
     * that method is synchronized.
     */
    private RestTemplate restClient;
    /**
     * Set once in the constructor; sent with the user-info query and as the deviceCode field of
     * VerifyUser.
     */
    private String deviceCode = null;

    /**
     * Stays null until the first successful fetch; a refetch that throws leaves the previous view
     * in place because the assignment never happens.
     */
    private ActiveUserView cachedUserView = null;
    /**
     * Wall-clock millis of the last Ok user-info reply, set only inside fetchActiveUserView and
     * compared by the public getters.
     */
    private long lastFetchTime = 0;

    // </editor-fold>

    /**
     * Initializes a new instance.
     *
     * @param context     A context
     * @param deviceCode  Device code needed by the server
     */
    public UserServiceClient(Context context, String deviceCode)
    {
        // The settings value must be non-null, since endsWith is called on it.
        this.serverUrl = V4SettingsUtil.getServerUrl();

        // Without the slash, serverUrl + "ncheck/..." would run the last base segment into the
        // path, e.g. ".../api" + "ncheck" gives ".../apincheck".
        if (!serverUrl.endsWith("/"))
        {
            serverUrl += "/";
        }

        this.deviceCode = deviceCode;
        this.clientKey = V4SettingsUtil.getClientKey();

        // The RestTemplate sends its requests through this context-based request factory.
        MySimpleClientHttpRequestFactory requestFactory = new MySimpleClientHttpRequestFactory(context);

        restClient = new RestTemplate(requestFactory);
    }

    /// <summary>
    /// Fetches the active user view and updates the stored device and user state.
    /// </summary>
    private ActiveUserView fetchActiveUserView() throws NCheckAPIException
    {
        // The converter fixes the reply's value type; sendRequest installs it as the only
        // converter for this call.
        CustomXmlConverter converter = new CustomXmlConverter(ActiveUserView.class);
        HttpMethod method = HttpMethod.GET;

        // Template variables are filled in order from the trailing arguments: userName from
        // settings, the stored deviceCode, then loadRestrictedLocations=true.
        NCheckServiceObject<ActiveUserView> serviceObject = this.sendRequest(
                converter,
                "ncheck/IAdministratorService/users/info/params?userName={userName}&deviceCode={deviceCode}&loadRestrictedLocations={loadRestrictedLocations}",
                method,
                new HttpEntity<>(buildRequestHeaders()), V4SettingsUtil.getUserName(), deviceCode, true);

        String errorMessage = null;
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        // A missing object, or an Ok reply without a value, throws UNKNOWN with a null message and
        // changes no stored state.
        if (serviceObject == null || (serviceObject.getCode() == ReturnCode.Ok && serviceObject.getValue() == null))
        {
            throw new NCheckAPIException(errorMessage, errorCode);
        }

        // Ok records fresh state and returns the view; each other listed code sets a message and
        // error code, some also clearing a settings flag, before the throw below. A code not
        // listed throws UNKNOWN with a null message.
        switch (serviceObject.getCode())
        {
            case Ok:
                V4SettingsUtil.setUserBlocked(serviceObject.getValue().getStatus() == UserStatus.Blocked);
                // Timestamp read by the ten-second age check; the calling getter is what stores
                // the returned view in cachedUserView.
                this.lastFetchTime = System.currentTimeMillis();
                V4SettingsUtil.setDeviceActivated(true);
                V4SettingsUtil.setDeviceFound(true);
                V4SettingsUtil.setCurrentUserEventType(serviceObject.getValue().getLastEventId());
                return serviceObject.getValue();

            case DeviceNotFound:
                errorMessage = "Device is not known.";
                errorCode = ErrorCode.DEVICE_NOT_REGISTERED;
                V4SettingsUtil.setDeviceFound(false);
                break;

            case DeviceNotActivated:
                errorMessage = "Device not activated.";
                errorCode = ErrorCode.DEVICE_DISABLED;
                V4SettingsUtil.setDeviceActivated(false);
                break;

            case UserNotFound:
                errorMessage = "User not found.";
                errorCode = ErrorCode.USER_NOT_FOUND;
                break;

            case Error:
                errorMessage = "Unknown Server error.";
                errorCode = ErrorCode.SERVER_ERROR;
                break;

        }
        throw new NCheckAPIException(errorMessage, errorCode);
    }

    /**
     * Every failure becomes CONNECTION_FAILED; a 401 changes only the message. A body-less reply
     * returns null. Calls from several tasks are taken one at a time.
     */
    private synchronized NCheckServiceObject sendRequest(CustomXmlConverter converter, String path, HttpMethod method, HttpEntity entity, Object... params) throws NCheckAPIException
    {
        String errorMessage = "Server connection error";
        // Clearing first leaves the given converter as the only one, so the reply is read as that
        // converter's type.
        restClient.getMessageConverters().clear();
        restClient.getMessageConverters().add(converter);

        try
        {
            // The params fill the path's {name} placeholders in the order given, so callers must
            // pass them in template order.
            HttpEntity<NCheckServiceObject> response = restClient.exchange(
                    serverUrl + path, method, entity, NCheckServiceObject.class, params);
            return response.getBody();

        } catch (HttpStatusCodeException statusException)
        {
            // Compares the status code's string form, so only a 401 swaps in the authentication
            // message; the error code stays CONNECTION_FAILED either way.
            if ("401".equals(statusException.getStatusCode().toString()))
            {
                errorMessage = "Authentication error";
            }
        } catch (Exception e)
        {
            // any other failure is reported as a connection failure below
        }
        throw new NCheckAPIException(errorMessage, ErrorCode.CONNECTION_FAILED);

    }

    /**
     * Builds fresh headers carrying HTTP Basic credentials from userLogin and clientKey for each
     * request.
     */
    private HttpHeaders buildRequestHeaders()
    {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAuthorization(new HttpBasicAuthentication(userLogin, clientKey));
        return requestHeaders;
    }

    /**
     * Get the list of restricted locations of the user.
     *
     * @return List of restricted locations, empty if the server sends none
     */
    public List getRestrictedLocations() throws NCheckAPIException
    {

        // Refetches when nothing is cached or the last Ok fetch is over ten seconds old: with
        // lastFetchTime 1,000,000, a call at 1,010,000 reuses the view and one at 1,010,001
        // fetches again.
        if (cachedUserView == null || this.lastFetchTime < System.currentTimeMillis()-10*1000){
            cachedUserView = fetchActiveUserView();
        }

        // A null list on the view leaves this empty list in place, so the method never returns
        // null.
        List locations = new ArrayList();

        if(cachedUserView.getAllRestrictedLocations() != null){
            locations = cachedUserView.getAllRestrictedLocations();
        }

        return  locations;
    }

    /**
     * Gets the user photo.
     *
     * @return byte[] of user photo
     */
    public byte[] getPhoto() throws NCheckAPIException
    {
        // Same ten-second cache rule as getRestrictedLocations.
        if (cachedUserView == null || this.lastFetchTime < System.currentTimeMillis()-10*1000){
            cachedUserView = fetchActiveUserView();
        }

        return cachedUserView.getPhoto();
    }

    /**
     * Returns if user is blocked.
     *
     * @return boolean
     */
    public boolean isUserBlocked() throws NCheckAPIException
    {
        // No age check here: a view already cached is reused however old it is, so the result
        // reflects the status at the last fetch.
        if (cachedUserView == null){
            cachedUserView = fetchActiveUserView();
        }

        boolean blocked = cachedUserView.getStatus() == UserStatus.Blocked;
        // Mirrors the cached status into the settings flag on every call.
        V4SettingsUtil.setUserBlocked(blocked);
        return blocked;
    }


    /// <summary>
    ///  Gets a range of the user's event logs for the given date.
    /// </summary>
    public List getEventLogs(boolean showOnlyErrors, boolean showDeleted, Date lastCheckIn, int startingIndex, int numberOfEvents) throws NCheckAPIException
    {
        // The cached view supplies the userId for the query, so it is refreshed under the
        // ten-second rule first.
        if (cachedUserView == null || this.lastFetchTime < System.currentTimeMillis()-10*1000){
            cachedUserView = fetchActiveUserView();
        }

        CustomXmlConverter converter = new CustomXmlConverter(EventLogViewList.class);

        // Arguments fill the placeholders in order: customerId "1", taskId "-1", the cached
        // userId, userGroupId "-1", the two flags, lastCheckIn formatted once for from and again
        // for to, then startIndex and count.
        NCheckServiceObject<EventLogViewList> serviceObject = this.sendRequest(
                converter,
                "ncheck/IAdministratorService/raweventLogviews/rangefortask"
                        + "?customerId={customerId}"
                        + "&taskId={taskId}"
                        + "&userId={userId}"
                        + "&userGroupId={userGroupId}"
                        + "&showOnlyErrors={showOnlyErrors}"
                        + "&showDeleted={showDeleted}"
                        + "&from={from}"
                        + "&to={to}"
                        + "&startIndex={startIndex}"
                        + "&count={count}",
                HttpMethod.GET,
                new HttpEntity<>(buildRequestHeaders()),
                "1",
                "-1",
                cachedUserView.getUserId(),
                "-1",
                showOnlyErrors,
                showDeleted,
                DateUtil.getDate(lastCheckIn),
                DateUtil.getDate(lastCheckIn),
                startingIndex,
                numberOfEvents);

        EventLogReturnValue returnValue = null;
        // A null reply is treated as UNKNOWN_ERROR, which the switch below turns into UNKNOWN with
        // a null message.
        ReturnCode returnCode = serviceObject == null ? ReturnCode.UNKNOWN_ERROR : serviceObject.getCode();
        // An Ok reply whose value is null skips this block and also ends at the throw as UNKNOWN.
        if (returnCode == ReturnCode.Ok && serviceObject.getValue() != null)
        {
            List logs = new ArrayList();
            // A null inner list yields an empty result rather than an error.
            if (serviceObject.getValue().getList() != null) {
                for (EventLogView log : serviceObject.getValue().getList()) {
                    // Each view gets its own EventLogReturnValue, added in the order the server
                    // sent them.
                    returnValue = new EventLogReturnValue(log);
                    logs.add(returnValue);
                }
            }
            return logs;
        }

        String errorMessage = null;
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        // Only Error has a specific mapping, to INVALID_DATA; every other code throws UNKNOWN with
        // a null message.
        switch (returnCode)
        {
            case Error:
                errorMessage = "Invalid data.";
                errorCode = ErrorCode.INVALID_DATA;
                break;
        }
        throw new NCheckAPIException(errorMessage, errorCode);
    }

    /**
     * <p/>
     * Verifies the user with the given face images and location; an optional bypass comment
     * is added to the description of the created event log.
     */
    public TaskEnrollEventData verifyUser(final byte[] identificationImage, final byte[] userEventImage, double longitude,
                                          double latitude, String address, final String bypassComment, double altitude) throws NCheckAPIException
    {
        // Names pair by position with fieldValues below; both lists hold eleven entries in the
        // same order, so reordering one without the other sends values under the wrong names.
        String[] array = new String[]
                {
                        "customerId",
                        "deviceId",
                        "deviceCode",
                        "userId",
                        "timeStamp",
                        "knownUserData",
                        "idData",
                        "locLat",
                        "locLon",
                        "address",
                        "locAlt"
                };

        List<String> fieldNames = new ArrayList<>(Arrays.asList(array));

        // Both images must be non-null since their lengths are read; sizes are logged in whole KB
        // by integer division, so 2047 bytes logs as 1 KB.
        LoggerUtil.log(LOG_TAG, "Identification Image size: " + identificationImage.length / 1024 + " KB");
        LoggerUtil.log(LOG_TAG, "User event Image size: " + userEventImage.length / 1024 + " KB");

        // Only the login name from settings is set on the user sent as knownUserData.
        User user = new User();

        user.setLoginName(V4SettingsUtil.getUserName());

        IdentificationTypeValuePair identificationValuePair = new IdentificationTypeValuePair();
        identificationValuePair.setImageValue(userEventImage);
        // The identification image and the event image travel in a single pair tagged
        // FaceFromImage with peripheral id -1.
        identificationValuePair.setIdentificationValue(identificationImage);

        identificationValuePair.setIdType(IdentificationType.FaceFromImage);
        identificationValuePair.setPeripheralId(-1L);

        IdentificationTypeValuePairList idlist = new IdentificationTypeValuePairList();

        idlist.setList(
                new ArrayList<>(
                        Arrays.asList(
                                new IdentificationTypeValuePair[]{identificationValuePair})));

        // Locale.US keeps a dot as decimal separator whatever the device locale; %9.6f pads to
        // nine characters and trim removes the padding, so 1.5 becomes " 1.500000" and then
        // "1.500000".
        Locale locale = Locale.US;
        // customerId "1", deviceId "-1", userId "-1" and the current time formatted by DateUtil
        // sit alongside the stored deviceCode, user, identification list, coordinates and address.
        List<Object> fieldValues = new ArrayList<>(Arrays.asList("1", "-1", deviceCode, "-1", DateUtil.getDate(new Date(System.currentTimeMillis())), user, idlist,
                String.format(locale, "%9.6f", latitude).trim(),
                String.format(locale, "%9.6f", longitude).trim(),
                address,
                String.format(locale, "%9.6f", altitude).trim()));

        WrapObject wrappedFields = new WrapObject();

        wrappedFields.setList(fieldValues);

        HttpEntity<WrapObject> verifyUserRequestEntity = new HttpEntity<>(wrappedFields, buildRequestHeaders());

        // Wraps the body as a VerifyUser request named by fieldNames and reads a
        // TaskEnrollEventData reply.
        CustomXmlConverter converter = new CustomXmlConverter(TaskEnrollEventData.class, XmlFormat.WRAPPED, XmlFormat.WRAPPED, "VerifyUser", fieldNames, null);
        HttpMethod method = HttpMethod.PUT;

        String errorMessage = null;
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        NCheckServiceObject<TaskEnrollEventData> response = this.sendRequest(converter, "ncheck/IAdministratorService/VerifyUser", method, verifyUserRequestEntity);
        // Only an Ok reply carrying a value reaches the status check; a null reply, a non-Ok code
        // or a missing value goes to the else branch.
        if (response != null
                && (response.Code == ReturnCode.Ok
                && response.ReturnValue != null))
        {
            TaskEnrollEventData returnValue = response.ReturnValue;

            // EnrolledForEvent is the only success; every other status sets a message and code and
            // ends at the throw.
            if (returnValue.getStatus() == TaskEnrollmentStatusCode.EnrolledForEvent)
            {
                // With a bypass comment, the new event log is fetched by its inserted id, its
                // description prefixed and sent back: comment "late" and description "Check in"
                // give "late : Check in".
                if (bypassComment != null)
                {
                    // Any NCheckAPIException from the fetch or the update is caught here, so the
                    // verification result is still returned.
                    try
                    {
                        //get eventlog
                        final NCheckServiceObject<EventLog> eventLogServiceObject = this.sendRequest(
                                new CustomXmlConverter(EventLog.class),
                                "ncheck/IAdministratorService/eventLogs/{eventLogId}",
                                HttpMethod.GET,
                                new HttpEntity<>(buildRequestHeaders()),
                                returnValue.getInsertedId());

                        if (eventLogServiceObject != null && eventLogServiceObject.getCode() == ReturnCode.Ok && eventLogServiceObject.getValue() != null)
                        {
                            EventLog eventLog = eventLogServiceObject.getValue();
                            eventLog.setDescription(bypassComment.concat(" : " + eventLog.getDescription()));

                            // Reuses wrappedFields with a single "log" field holding the edited
                            // event log for the UpdateEventLog call.
                            array = new String[]
                                    {
                                            "log"
                                    };

                            fieldNames = new ArrayList<>(Arrays.asList(array));

                            fieldValues = new ArrayList<>(Arrays.asList((Object) eventLog));
                            wrappedFields.setList(fieldValues);

                            HttpEntity<WrapObject> entity = new HttpEntity<>(wrappedFields, buildRequestHeaders());

                            final CustomXmlConverter updateConverter = new CustomXmlConverter(TaskEnrollEventData.class, XmlFormat.WRAPPED, XmlFormat.WRAPPED, "UpdateEventLog", fieldNames, null);
                            final HttpMethod update = HttpMethod.PUT;

                            NCheckServiceObject<TaskEnrollEventData> eventLogUpdateServiceObject = this.sendRequest(updateConverter, "ncheck/IAdministratorService/eventLogs/update", update, entity);
                            if (eventLogUpdateServiceObject != null && eventLogUpdateServiceObject.getCode() == ReturnCode.Ok)
                            {
                                eventLogUpdateServiceObject.getValue();
                            }
                        }
                    } catch (NCheckAPIException ex)
                    {
                        // a failed comment update does not fail the verification
                    }
                }
                // Success sets device found and activated, clears the blocked flag, and stores the
                // first event's id as the current event type, so the returned events list must
                // hold at least one entry.
                V4SettingsUtil.setDeviceFound(true);
                V4SettingsUtil.setDeviceActivated(true);
                V4SettingsUtil.setUserBlocked(false);
                V4SettingsUtil.setCurrentUserEventType(returnValue.getEvents().get(0).getEventId());
                return returnValue;
            } else
            {
                // Maps the enrollment status to an error; statuses not listed fall to the default
                // UNKNOWN.
                switch (returnValue.getStatus())
                {
                    case LocationRestricted:
                        errorMessage = "Event location is restricted";
                        errorCode = ErrorCode.LOCATION_RESTRICTED;
                        break;

                    case UserAlreadyCheckedIn:
                    case UserAlreadyCheckedOut:
                        errorMessage = "Ignoring too close event.";
                        errorCode = ErrorCode.INSUFFICIENT_EVENT_GAP;
                        break;

                    case TasksNotFound:
                        errorMessage = "User has no shifts assigned today.";
                        errorCode = ErrorCode.NO_SHIFTS_ASSIGNED_FOR_USER;
                        break;

                    case DeviceNotFound:
                        errorMessage = "Device is not known";
                        errorCode = ErrorCode.DEVICE_NOT_REGISTERED;
                        V4SettingsUtil.setDeviceFound(false);
                        break;

                    case DeviceNotActivated:
                        errorMessage = "Device is disabled";
                        errorCode = ErrorCode.DEVICE_DISABLED;
                        V4SettingsUtil.setDeviceActivated(false);
                        break;

                    case RestrictedTimestamp:
                        errorMessage = "Current time is restricted.";
                        errorCode = ErrorCode.RESTRICTED_TIME;
                        break;

                    case PasswordLoginDisabled:
                        errorMessage = "Verification is failed";
                        errorCode = ErrorCode.AUTHENTICATION_FAILED;
                        break;

                    case UserBlockedFromDevice:
                    case UserBlocked:
                        errorMessage = "USer is blocked";
                        errorCode = ErrorCode.USER_BLOCKED;
                        V4SettingsUtil.setUserBlocked(true);
                        break;

                    case VerificationFailed:
                    case UserNotFound:
                        errorMessage = "Biometric is failed";
                        errorCode = ErrorCode.BIOMETRIC_VERIFICATION_FAILED;
                        break;
                    default:
                        errorMessage = "Evenlog update failed.";
                        errorCode = ErrorCode.UNKNOWN;
                        break;
                }
            }
        } else
        {
            // A null reply becomes UNKNOWN_ERROR; that, an Ok without a value and any unlisted
            // code all throw UNKNOWN with a null message.
            switch (response == null ? ReturnCode.UNKNOWN_ERROR : response.getCode())
            {
                case Error:
                    errorMessage = "Unknown Server error.";
                    errorCode = ErrorCode.SERVER_ERROR;
                    break;

                case UserNotFound:
                    errorMessage = "User not found.";
                    errorCode = ErrorCode.USER_NOT_FOUND;
                    break;

                case DeviceNotFound:
                    errorMessage = "Device is not known.";
                    errorCode = ErrorCode.DEVICE_NOT_REGISTERED;
                    V4SettingsUtil.setDeviceFound(false);
                    break;

                case DeviceNotActivated:
                    errorMessage = "Device not activated.";
                    errorCode = ErrorCode.DEVICE_DISABLED;
                    V4SettingsUtil.setDeviceActivated(false);
                    break;
            }
        }

        throw new NCheckAPIException(errorMessage, errorCode);
    }

}
