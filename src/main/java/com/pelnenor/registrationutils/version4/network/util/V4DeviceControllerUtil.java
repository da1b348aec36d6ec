package com.pelnenor.registrationutils.version4.network.util;

import android.content.Context;

import com.pelnenor.commonutils.bo.ServerType;
import com.pelnenor.registrationutils.version4.bo.Device;
import com.pelnenor.registrationutils.version4.bo.DeviceWithUserStatus;
import com.pelnenor.registrationutils.version4.bo.common.DeviceStatus;
import com.pelnenor.registrationutils.version4.bo.common.DeviceType;
import com.pelnenor.registrationutils.version4.bo.internal.WrapObject;
import com.pelnenor.registrationutils.version4.bo.util.NCheckServiceObject;
import com.pelnenor.registrationutils.version4.bo.util.ReturnCode;
import com.pelnenor.registrationutils.version4.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.registrationutils.version4.bo.view.ActiveUserView;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class V4DeviceControllerUtil {

	/**
	 * Shared by every call; callServerMethod replaces its converter list each time, so the
	 * converter in use is always the one set by the latest call.
	 */
	private RestTemplate restTemplate;

	String mServerUrl;

	/**
	 * Overwritten by the constructor; only createHeaders sends these, while createDefaultHeaders
	 * uses its own literal values.
	 */
	private String mUserName = "user";
	private String mPassword = "user";

	/**
	 * Sent to the server as the Device's code during registration.
	 */
	private String mHardwareId = null;

	private ActiveUserView mRegisteredUser = null;

	private long updateTimestamp = 0;

	private static final String LOG_TAG = "V4DeviceControllerUtil";

	// device/services
	private static final String IS_VERSION_SUPPORTED = "ncheck/IAdministratorService/version/isVersionSupported?version={version}";
	/**
	 * {deviceId} is filled from the device id, which RegisterDevice sets to -1 before the PUT.
	 */
	private static final String PUT_DEVICE = "ncheck/IAdministratorService/userdevices/{deviceId}";

	public V4DeviceControllerUtil(Context context, String serverUrl, String hardwareId, String username, String password) {
		mServerUrl = serverUrl;
		// Ensures a trailing slash so the relative service paths can be appended directly: a base
		// ending in "api" becomes "api/".
		mServerUrl = mServerUrl.endsWith("/") ? mServerUrl : (mServerUrl + "/");

		mHardwareId = hardwareId;
		mUserName = username;
		mPassword = password;
		restTemplate = new RestTemplate(new MySimpleClientHttpRequestFactory(context));
	}

	/**
	 * Sends one request to mServerUrl + url, filling {placeholders} from uriVariables in order,
	 * and decodes the body with messageConverter alone after clearing every other converter.
	 * Returns the body cast to the caller's type, or null when the response has no body; any
	 * failure, HTTP status or otherwise, becomes an NCheckAPIException with CONNECTION_FAILED.
	 */
	@SuppressWarnings("unchecked")
	private <T> NCheckServiceObject<T> callServerMethod(CustomXmlConverter messageConverter, String url, HttpMethod httpMethod,
			HttpEntity requestEntity, Object... uriVariables) throws NCheckAPIException {
		NCheckServiceObject<T> result = null;
		String message = "Server connection error";
		restTemplate.getMessageConverters().clear();
		restTemplate.getMessageConverters().add(messageConverter);
		try {
			HttpEntity response = restTemplate.exchange(mServerUrl + url, httpMethod, requestEntity,
					NCheckServiceObject.class, uriVariables);
			// The cast is unchecked: T is only as right as the target class the converter was
			// built with.
			result = (NCheckServiceObject<T>) response.getBody();
		} catch (HttpStatusCodeException ex) {
			// Only a status that prints as "401" gets this message. Every failure leaves as
			// CONNECTION_FAILED, so callers must match on the message to tell the two apart.
			if ("401".equals(ex.getStatusCode().toString())) {
				message = "Authentication error";
			}
			throw new NCheckAPIException(message, ErrorCode.CONNECTION_FAILED);
		} catch (Exception ex) {
			throw new NCheckAPIException(message, ErrorCode.CONNECTION_FAILED);
		}
		return result;
	}

	private HttpHeaders createDefaultHeaders() {
		HttpHeaders httpHeaders = new HttpHeaders();
		HttpBasicAuthentication creds = new HttpBasicAuthentication("user", "user");
		httpHeaders.setAuthorization(creds);
		return httpHeaders;
	}

	private HttpHeaders createHeaders() {
		HttpHeaders httpHeaders = new HttpHeaders();
		HttpBasicAuthentication creds = new HttpBasicAuthentication(mUserName, mPassword);
		httpHeaders.setAuthorization(creds);
		return httpHeaders;
	}

	/**
	 * Builds a new client Device record, chooses credentials through the version check, PUTs the
	 * record, and on Success stores the connection settings and returns; every other outcome
	 * throws. deviceCode becomes the record's description, while mHardwareId becomes its code.
	 */
	public void RegisterDevice(String nCheckType, String userName, String userPassword, String ipAddress, String deviceCode) throws NCheckAPIException {
		boolean isOldServer = false;

		long now = System.currentTimeMillis();
		Date dateNow = new Date(now);

		Device device = new Device();
		device.setDeviceId(-1L);
		device.setDeviceCode(this.mHardwareId);
		device.setCreatedDate(dateNow);
		device.setModifiedDate(dateNow);
		device.setCustomerId(1L);
		device.setStatus(DeviceStatus.Active);
		device.setDeviceType(DeviceType.Client);

		device.setDescription(deviceCode);

		// Names and values are matched by position (deviceId, entity, loginName, password), so
		// both lists must keep the same order and length.
		String strPropertyNames = "deviceId,entity,loginName,password";
		List<String> listPropertyNames = new ArrayList<String>(Arrays.asList(strPropertyNames.split(",")));

		List<Object> listPropertyValues = new ArrayList<Object>(Arrays.asList("-1", device, userName, userPassword));

		WrapObject inRegisteredDevice = new WrapObject();
		String errorMessage = null;

		// The WrapObject carries the values, while the names go to the converter that serializes
		// the PUT body.
		inRegisteredDevice.setList(listPropertyValues);

		try {
			// Check the version with the default guest credentials
			CustomXmlConverter versionConverter = new CustomXmlConverter(Boolean.class);
			NCheckServiceObject<Boolean> serviceObjResult = callServerMethod(versionConverter, IS_VERSION_SUPPORTED, HttpMethod.GET,
					new HttpEntity(createDefaultHeaders()), "4.4.0.0");
			if (serviceObjResult.getCode() != ReturnCode.Ok || serviceObjResult.getValue() == null || !serviceObjResult.getValue()) {
				// Fall back to the user's own credentials
				isOldServer = true;
			}
		} catch (NCheckAPIException ex) {
			// Only the authentication message switches credentials; any other connection failure
			// aborts registration here.
			if (ex.getMessage().equals("Authentication error")) {
				// Fall back to the user's own credentials
				isOldServer = true;
			} else {
				throw ex;
			}
		}

		// isOldServer decides both which credentials send the PUT and, on success, which client
		// key is stored.
		HttpEntity requestEntitySubmmit = new HttpEntity(inRegisteredDevice, isOldServer ? createHeaders()
				: createDefaultHeaders());

		CustomXmlConverter customWrappedMarshaller = new CustomXmlConverter(DeviceWithUserStatus.class, XmlFormat.WRAPPED, XmlFormat.WRAPPED,
				"PutDeviceByUser", listPropertyNames, null);
		NCheckServiceObject<DeviceWithUserStatus> serviceObject = callServerMethod(customWrappedMarshaller, PUT_DEVICE, HttpMethod.PUT,
				requestEntitySubmmit, device.getDeviceId());

		// Stays UNKNOWN, with a null message, when the response or its value is null or the state
		// has no case below.
		ErrorCode errorCode = ErrorCode.UNKNOWN;
		if (serviceObject != null && serviceObject.getValue() != null) {
			TaskEnrollmentStatusCode taskEnrollmentStatusCode = serviceObject.getValue().getTaskState();
			switch (taskEnrollmentStatusCode) {
				case Success:
					V4SettingsUtil.setConnectedServer(ServerType.StandardServer);
					V4SettingsUtil.setServerUrl(mServerUrl);
					V4SettingsUtil.setUserName(userName);
					V4SettingsUtil.setDeviceActivated(true);
					V4SettingsUtil.setDeviceFound(true);
					V4SettingsUtil.setUserBlocked(false);
					// On the fallback path the key is the device code the server returned;
					// otherwise it is the fixed string.
					V4SettingsUtil.setClientkey(isOldServer ? serviceObject.getValue().getDeviceCode() : "user");
					return;
				case Error:
					errorMessage = "Invalid Data.";
					errorCode = ErrorCode.INVALID_DATA;
					break;
				case UserNotFound:
					errorMessage = "User not found.";
					errorCode = ErrorCode.USER_NOT_FOUND;
					break;
				case UserBlocked:
					errorMessage = "User is blocked.";
					errorCode = ErrorCode.USER_BLOCKED;
					break;
				case VerificationFailed:
					errorMessage = "Authentication is failed.";
					errorCode = ErrorCode.AUTHORIZATION_FAILED;
					break;
				case PasswordLoginDisabled:
					errorMessage = "Password login disabled";
					errorCode = ErrorCode.PASSWORD_LOGIN_DISABLED;
					break;
				default:
					break;
			}
		}

		throw new NCheckAPIException(errorMessage, errorCode);
	}

}
