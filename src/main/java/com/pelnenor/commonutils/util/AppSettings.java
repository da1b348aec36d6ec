/*
 * Static getters and setters over one SharedPreferences store. They cover connection details, the
 * database encryption key and its warning flags, camera choice and per-camera resolutions,
 * orientation and capture options, attendant role, registration mode, certificate data and a
 * predefined location. Getters fill in a default when a key is absent; a few return null on
 * purpose. Most setters open their own editor and commit synchronously, but setPredefinedLocation
 * and the camera auto-pick use apply. reset removes the connection, key, certificate, license and
 * kiosk entries, so those getters fall back to their defaults.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.ConnectionParameters;
import com.pelnenor.commonutils.bo.LocationSource;
import com.pelnenor.commonutils.bo.ServerType;
import com.pelnenor.commonutils.util.location.NCheckLocation;


import java.math.BigInteger;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;

/**
 * Static accessors over the app's preferences. Some keys are reached through
 * AppPreferences.getPreferences, others through the default shared preferences directly; both
 * name the same store, which the settings screens also write.
 */
public class AppSettings {

	/**
	 * Fallback encryption key returned by getEncryptionKey and getConnectionParameters when none
	 * is stored. setEncryptionKey compares against it, ignoring case, to set the default-key flag.
	 */
	public static final String DEFAULT_KEY = "123456";

	/**
	 * Stores the URL and credentials from params but leaves the standalone flag as it was, unlike
	 * the four-argument overload.
	 */
	public static void updateConnectionParameters(Context context, ConnectionParameters params) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.device_username_key), params.getDeviceUsername());
		editor.putString(context.getString(R.string.device_password_key), params.getDevicePassword());
		editor.putString(context.getString(R.string.remote_url_key), params.getURL());
		editor.commit();
	}

	/**
	 * A null remoteURL only switches standalone on and keeps the previous URL and credentials in
	 * the store. A non-null one clears standalone and writes all three values in the same commit.
	 */
	public static void updateConnectionParameters(Context context, String remoteURL, String devUserName, String devPass) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (remoteURL == null) {
			editor.putBoolean(context.getString(R.string.standalone_key), true);
		} else {
			editor.putBoolean(context.getString(R.string.standalone_key), false);
			editor.putString(context.getString(R.string.remote_url_key), remoteURL);
			editor.putString(context.getString(R.string.device_username_key), devUserName);
			editor.putString(context.getString(R.string.device_password_key), devPass);
		}
		editor.commit();
	}

	/**
	 * Read back by showDefaultDbPasswordWarning, which stays true until this is set with true
	 * while the default-key flag holds.
	 */
	public static void defaultDBPasswordAccepted(Context context, boolean accpted) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.default_db_password_accepted), accpted);
		editor.commit();
	}

	public static int getAppOrientation(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// The value is kept as a string and parsed, so a missing key gives 0 and non-numeric text
		// throws NumberFormatException.
		return Integer.parseInt(prefs.getString(context.getString(R.string.app_orientation_key), "0"));
	}

	public static String getAttendantRole(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty string means no role is set; isAttendant treats it as not an attendant.
		return prefs.getString(context.getString(R.string.attendant_role), "");
	}

	public static int[] getBarcodeCamResolution(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// The barcode camera id defaults to 0 here, while getCurrentBarcodeCamera defaults to -1
		// and auto-picks. Reading before any camera is chosen therefore uses camera 0's keys.
		int camId = prefs.getInt(context.getString(R.string.camera_id_barcode_key), 0);
		// The key resources are format strings filled with the camera id, so each camera keeps its
		// own width and height. For example, camId 1 reads camera 1's pair, and a missing pair
		// gives {0, 0}.
		return new int[] {
				prefs.getInt(context.getString(R.string.barcode_resolution_width_key, camId), 0),
				prefs.getInt(context.getString(R.string.barcode_resolution_height_key, camId), 0),
		};
	}

	public static int[] getCamResolution(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		int camId = prefs.getInt(context.getString(R.string.camera_id_key), 0);
		// Same per-camera key scheme as the barcode resolution, keyed by the main camera id; unset
		// values come back as {0, 0}.
		return new int[] {
				prefs.getInt(context.getString(R.string.resolution_width_key, camId), 0),
				prefs.getInt(context.getString(R.string.resolution_height_key, camId), 0),
		};
	}

	public static int getCameraOrientation(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return Integer.parseInt(prefs.getString(context.getString(R.string.camera_orientation_key), "0"));
	}

	public static HashMap<BigInteger, byte[]> getCertificateSignatures(Context context) {
		SharedPreferences preferences = AppPreferences.getPreferences(context);
		// The JSON was written by setCertificateSignatures; null means it was never stored or was
		// removed by reset or a null set.
		String string = preferences.getString(context.getString(R.string.certificate_signatures), null);
		Gson gson = new Gson();
		if (string != null)
			return gson.fromJson(string, new TypeToken<HashMap<BigInteger, byte[]>>() {
			}.getType());
		else
			return null;
	}

	public static String getDevicePassword(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getString(context.getString(R.string.device_password_key), "");
	}

	public static String getDeviceUserName(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getString(context.getString(R.string.device_username_key), "");
	}

	public static int getDisplayRotation(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return Integer.parseInt(prefs.getString(context.getString(R.string.device_rotation_key), "0"));
	}

	public static String getEncryptionKey(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// After reset removes the stored key, this returns DEFAULT_KEY again.
		return prefs.getString(context.getString(R.string.db_encryption_password_key), DEFAULT_KEY);
	}

	public static String getJSessionId(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getString(context.getString(R.string.web_control_panel_jsession_id), "");
	}

	public static int getPowerSavingModeTimeout(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// Defaults to 600000 when unset; the value is stored as text, so non-numeric content
		// throws NumberFormatException.
		return Integer.parseInt(prefs.getString(context.getString(R.string.power_saving_mode_timeout_key), "600000"));
	}

	/**
	 * Resolves the main camera. A stored id is used as is. Without one, the first front-facing
	 * camera is chosen and persisted with apply. For example, back at 0 and front at 1 gives and
	 * saves 1.
	 */
	public static Pair<Camera.CameraInfo, Integer> getCurrentCamera(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		int camId = prefs.getInt(context.getString(R.string.camera_id_key), -1);
		if (camId < 0) {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo camInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, camInfo);
				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					camId = i;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(context.getString(R.string.camera_id_key), camId);
					editor.apply();
					break;
				}
			}
			// If no front camera exists but some camera does, camera 0 is used for this call only
			// and is not saved, so the scan runs again next time.
			if (camId < 0) {
				if (Camera.getNumberOfCameras() > 0) {
					camId = 0;
				}
			}
		}
		// With no cameras at all this returns null, even if an id is stored.
		if (Camera.getNumberOfCameras() > 0) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			Camera.getCameraInfo(camId, camera);
			return new Pair<>(camera, camId);
		} else
			return null;
	}

	/**
	 * Same selection as getCurrentCamera, but it prefers the first back-facing camera and saves it
	 * under the barcode key. Back at 0 and front at 1 gives 0.
	 */
	public static Pair<Camera.CameraInfo, Integer> getCurrentBarcodeCamera(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		int camId = prefs.getInt(context.getString(R.string.camera_id_barcode_key), -1);
		if (camId < 0) {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo camInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, camInfo);
				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					camId = i;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(context.getString(R.string.camera_id_barcode_key), camId);
					editor.apply();
					break;
				}
			}
			// Falls back to camera 0 without persisting when no back camera exists.
			if (camId < 0) {
				if (Camera.getNumberOfCameras() > 0) {
					camId = 0;
				}
			}
		}
		// A device with no cameras yields null.
		if (Camera.getNumberOfCameras() > 0) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			Camera.getCameraInfo(camId, camera);
			return new Pair<>(camera, camId);
		} else
			return null;
	}

	/**
	 * When rotation settings are enabled, the manual camera orientation preference wins. Otherwise
	 * the hardware orientation of the current camera is used, or 0 with no camera. Calling
	 * getCurrentCamera here may persist an auto-picked camera id.
	 */
	public static int getCurrentCameraOrientation(Context context) {
		if (isRotationSettingsEnabled(context)) {
			return getCameraOrientation(context);
		} else {
			Pair<Camera.CameraInfo, Integer> pair = getCurrentCamera(context);
			if (pair != null)
				return pair.first.orientation;
			else
				return 0;
		}
	}

	public static int getCurrentCameraFacing(Context context) {
		Pair<Camera.CameraInfo, Integer> pair = getCurrentCamera(context);
		// With no camera available this reports front-facing rather than failing.
		if (pair != null)
			return pair.first.facing;
		else
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public static float getDbSizeAfterCompact(Context context) {
		// Default store, the same one AppPreferences.getPreferences returns.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 until setDbSizeAfterCompact has written a value under this key.
		return prefs.getFloat(context.getString(R.string.client_db_size_before_vacuum), 0f);
	}

	public static String getRemoteURL(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getString(context.getString(R.string.remote_url_key), "");
	}

	public static List<NCertificate.NCertificateError> getSSlCertificateErrors(Context context) {
		SharedPreferences preferences = AppPreferences.getPreferences(context);
		Gson gson = new Gson();
		// Null means no errors are stored; otherwise it is the Gson list written by
		// setSSLCertificateErrors.
		String string = preferences.getString(context.getString(R.string.ssl_certificate_errors), null);
		if (string != null)
			return gson.fromJson(string, new TypeToken<List<NCertificate.NCertificateError>>() {
			}.getType());
		else
			return null;
	}

	public static String getWorkHourRetrievalDateTime(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getString(context.getString(R.string.work_hour_retrieval_time), "");
	}

	public static String getXSRFToken(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getString(context.getString(R.string.web_control_panel_xsrf), "");
	}

	/**
	 * Rebuilds a PublicKey from the Base64 encoding stored by setPublicKey. Algorithm and format
	 * are read from preferences on every call, so they reflect later changes and return null once
	 * removed. getEncoded decodes a fresh array each time.
	 */
	@Deprecated
	public static PublicKey getPublicKey(Context context) {
		final SharedPreferences preferences = AppPreferences.getPreferences(context);
		final String encodedKey = preferences.getString(context.getString(R.string.public_key_encoded), null);
		// Only the encoded entry is checked; a null setPublicKey removes just that one, which
		// makes this return null.
		if (encodedKey == null) {
			return null;
		}
		return new PublicKey() {
			@Override
			public String getAlgorithm() {
				return preferences.getString(context.getString(R.string.public_key_algorithm), null);
			}

			@Override
			public byte[] getEncoded() {
				return Base64.decode(encodedKey, Base64.NO_WRAP);
			}

			@Override
			public String getFormat() {
				return preferences.getString(context.getString(R.string.public_key_format), null);
			}

		};
	}

	public static boolean isAppOrientationEnabled(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.app_orientation_enable_key), false);
	}

	/**
	 * True only for the three exact role strings. The comparison is case-sensitive, so a stored
	 * "user" or an empty role gives false.
	 */
	public static boolean isAttendant(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String attendantRole = prefs.getString(context.getString(R.string.attendant_role), "");
		return attendantRole.equals("EMP_ADMIN") ||
				attendantRole.equals("VISITOR_ADMIN") ||
				attendantRole.equals("USER");
	}

	public static boolean isAutoCaptureEnable(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// Defaults to true, so automatic capture is on until a value is stored.
		return prefs.getBoolean(context.getString(R.string.key_capture_mode_auto), true);
	}

	public static boolean isCaptureWhileSync(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.capture_while_sync_key), true);
	}

	public static boolean isCheckOutNotificationEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.checkout_notification), false);
	}

	public static boolean isCloud(Context context, String siteMapURL, String userURL) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// Standalone defaults to true, so a fresh install never counts as cloud.
		boolean standalone = prefs.getBoolean(context.getString(R.string.standalone_key), true);
		String remoteURL = prefs.getString(context.getString(R.string.remote_url_key), "");
		// Cloud needs non-standalone mode plus a case-insensitive match of either URL with the
		// stored remote URL. For example, a siteMapURL that differs from it only in letter case
		// gives true; two null URLs give false.
		return !standalone && ((siteMapURL != null && siteMapURL.equalsIgnoreCase(remoteURL))
				|| (userURL != null && userURL.equalsIgnoreCase(remoteURL)));
	}

	public static boolean isDataFolderMigrationCompleted(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.data_folder_migration_completed), false);
	}

	public static boolean isDebuggingEnabled(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.enable_logging_key), false);
	}

	public static boolean isDefaultEncryptionKey(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// Defaults to true, matching getEncryptionKey's fallback to DEFAULT_KEY before any key has
		// been set.
		return prefs.getBoolean(context.getString(R.string.db_encryption_default_key), true);
	}

	public static boolean isDeviceKioskEnabled(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.kiosk_mode), false);
	}

	public static boolean isInPowersavingMode(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.power_saving_mode_key), false);
	}

	public static boolean isLowCPUMode(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.low_cpu_mode_key), false);
	}

	public static boolean isLowPowerMode(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.low_power_mode_key), false);
	}

	public static boolean isMirrored(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.mirror_camera_key), false);
	}

	public static boolean isMultifaceEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.multiaface_enable), false);
	}

	public static boolean isRotationSettingsEnabled(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.rotation_settings_enable_key), false);
	}

	public static boolean isServerLicenseReleased(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so after reset removes the entry the license counts as released.
		boolean state = prefs.getBoolean(context.getString(R.string.server_license_released), true);
		return state;
	}

	public static boolean isShutterSoundEnabled(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.capture_sound_key), true);
	}

	public static boolean isStandaloneMode(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// Defaults to true: with no stored flag, including right after reset, the app is
		// standalone. isCloud and getConnectionParameters use the same default.
		return prefs.getBoolean(context.getString(R.string.standalone_key), true);
	}

	public static boolean isStartAppOnRestart(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		return prefs.getBoolean(context.getString(R.string.startup_mode_key), true);
	}

	public static boolean isV4Registration(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored enum name defaults to CloudServer, so this is false until
		// setRegistrationMode(true). Text that is not a ServerType name makes valueOf throw
		// IllegalArgumentException.
		return ServerType.valueOf(prefs.getString(context.getString(R.string.app_v4_key),
				ServerType.CloudServer.name())) == ServerType.StandardServer;
	}

	/**
	 * Only the listed keys are removed, in one commit. Camera, orientation, attendant role,
	 * location and similar entries survive. Afterwards the app reads as standalone, with
	 * DEFAULT_KEY as the key, the default-key flag set, the password warning shown again, the
	 * license released and kiosk off.
	 */
	public static void reset(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(context.getString(R.string.public_key_encoded));
		editor.remove(context.getString(R.string.public_key_format));
		editor.remove(context.getString(R.string.public_key_algorithm));
		editor.remove(context.getString(R.string.ssl_certificate_errors));
		editor.remove(context.getString(R.string.certificate_signatures));
		editor.remove(context.getString(R.string.remote_url_key));
		editor.remove(context.getString(R.string.device_username_key));
		editor.remove(context.getString(R.string.device_password_key));
		editor.remove(context.getString(R.string.db_encryption_password_key));
		editor.remove(context.getString(R.string.standalone_key));
		editor.remove(context.getString(R.string.app_v4_key));
		editor.remove(context.getString(R.string.default_db_password_accepted));
		editor.remove(context.getString(R.string.db_encryption_default_key));
		editor.remove(context.getString(R.string.server_license_released));
		editor.remove(context.getString(R.string.kiosk_mode));
		editor.commit();
	}

	/**
	 * Writes the role that isAttendant checks against its three accepted values.
	 */
	public static void setAttendantMode(Context context, String mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.attendant_role), mode);
		editor.commit();
	}

	public static void setBarcodeCameraResolution(Context context, int width, int height) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The target keys depend on the barcode camera id stored at call time, 0 if none. The
		// width and height land on whichever camera is selected then, and getBarcodeCamResolution
		// reads with the same rule.
		int camId = prefs.getInt(context.getString(R.string.camera_id_barcode_key), 0);
		editor.putInt(context.getString(R.string.barcode_resolution_width_key, camId), width);
		editor.putInt(context.getString(R.string.barcode_resolution_height_key, camId), height);
		editor.commit();
	}

	public static void setCameraResolution(Context context, int width, int height) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Same per-camera keying as the barcode setter, using the main camera id stored now
		// (default 0).
		int camId = prefs.getInt(context.getString(R.string.camera_id_key), 0);
		editor.putInt(context.getString(R.string.resolution_width_key, camId), width);
		editor.putInt(context.getString(R.string.resolution_height_key, camId), height);
		editor.commit();
	}

	public static void setCertificateSignatures(Context context, HashMap<BigInteger, byte[]> signatures) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Null removes the entry so getCertificateSignatures returns null; a map is stored as Gson
		// JSON under the same key.
		if (signatures == null) {
			editor.remove(context.getString(R.string.certificate_signatures));
		} else {
			Gson gson = new Gson();
			String string = gson.toJson(signatures);
			editor.putString(context.getString(R.string.certificate_signatures), string);
		}
		editor.commit();
	}

	public static void setCheckoutNotificationFalse(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Only ever clears the flag; isCheckOutNotificationEnabled reads it back, defaulting to
		// false.
		editor.putBoolean(context.getString(R.string.checkout_notification), false);
		editor.commit();
	}

	public static void setDataFolderMigration(Context context, boolean status) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.data_folder_migration_completed), status);
		editor.commit();
	}

	public static void setDbSizeAfterCompact(Context context, float size) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(context.getString(R.string.client_db_size_before_vacuum), size);
		editor.commit();
	}

	public static void setDeviceKioskMode(Context context, boolean enable) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.kiosk_mode), enable);
		editor.commit();
	}

	public static void setEncryptionKey(Context context, String key) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The flag and the key are written in the same commit so they stay in step. A key matching
		// DEFAULT_KEY in any letter case sets the flag, and a null key throws NullPointerException
		// before anything is written.
		editor.putBoolean(context.getString(R.string.db_encryption_default_key), key.equalsIgnoreCase(DEFAULT_KEY));
		editor.putString(context.getString(R.string.db_encryption_password_key), key);
		editor.commit();
	}

	public static void setJSessionId(Context context, String jsessionid) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.web_control_panel_jsession_id), jsessionid);
		editor.commit();
	}

	public static void setMultiFaceMode(Context context, boolean status) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.multiaface_enable), status);
		editor.commit();
	}

	/**
	 * Uses apply, so the write finishes asynchronously unlike most setters here.
	 */
	public static void setPredefinedLocation(Context context, NCheckLocation location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (location == null) {
			// Null stores only an out-of-range latitude, which getPredefinedLocation rejects, so
			// it returns null. The old longitude and address stay in the store.
			editor.putFloat(context.getString(R.string.predefined_lat_key), Float.MAX_VALUE);
		} else {
			editor.putFloat(context.getString(R.string.predefined_lat_key), location.getLatitude());
			editor.putFloat(context.getString(R.string.predefined_lon_key), location.getLongitude());
			editor.putString(context.getString(R.string.predefined_addr_key), location.getAddress());
		}
		editor.apply();
	}

	@Deprecated
	public static void setPublicKey(Context context, PublicKey key) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Null removes only the encoded entry; format and algorithm remain, but getPublicKey
		// already returns null without the encoded value.
		if (key == null) {
			editor.remove(context.getString(R.string.public_key_encoded));
		} else {
			editor.putString(context.getString(R.string.public_key_encoded), Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
			editor.putString(context.getString(R.string.public_key_format), key.getFormat());
			editor.putString(context.getString(R.string.public_key_algorithm), key.getAlgorithm());
		}
		editor.commit();
	}

	public static void setRegistrationMode(Context context, boolean v4) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// true stores StandardServer, which isV4Registration maps back to true; false stores
		// CloudServer, the same as the unset default.
		editor.putString(context.getString(R.string.app_v4_key),
				v4 ? ServerType.StandardServer.name() : ServerType.CloudServer.name());
		editor.commit();
	}

	public static void setSSLCertificateErrors(Context context, List<NCertificate.NCertificateError> errors) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Null removes the entry so getSSlCertificateErrors returns null; otherwise the list is
		// stored as Gson JSON.
		if (errors == null) {
			editor.remove(context.getString(R.string.ssl_certificate_errors));
		} else {
			Gson gson = new Gson();
			String string = gson.toJson(errors);
			editor.putString(context.getString(R.string.ssl_certificate_errors), string);
		}
		editor.commit();
	}

	public static void setServerLicenseReleaseState(Context context, boolean state) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(R.string.server_license_released), state);
		editor.commit();
	}

	public static void setStandaloneMode(Context context, boolean standalone) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Changes only the flag; the stored URL and credentials stay and are used again once
		// standalone is turned off.
		editor.putBoolean(context.getString(R.string.standalone_key), standalone);
		editor.commit();
	}

	public static void setWorkHourRetrievalDateTime(Context context, String utcTime) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.work_hour_retrieval_time), utcTime);
		editor.commit();
	}

	public static void setXSRFToken(Context context, String xsrf) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(R.string.web_control_panel_xsrf), xsrf);
		editor.commit();
	}

	/**
	 * The warning shows only while the default-key flag is set and acceptance is not recorded. A
	 * fresh install (not accepted, default true) warns; after setEncryptionKey with any other key
	 * it does not.
	 */
	public static boolean showDefaultDbPasswordWarning(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		boolean isAccepted = prefs.getBoolean(context.getString(R.string.default_db_password_accepted), false);
		boolean isDefault = prefs.getBoolean(context.getString(R.string.db_encryption_default_key), true);
		return !isAccepted && isDefault;
	}

	public static NCheckLocation getPredefinedLocation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		float latitude = prefs.getFloat(context.getString(R.string.predefined_lat_key), Float.MAX_VALUE);
		float longitude = prefs.getFloat(context.getString(R.string.predefined_lon_key), Float.MAX_VALUE);
		String address = prefs.getString(context.getString(R.string.predefined_addr_key), "");

		// Missing keys default to Float.MAX_VALUE and fail this range check, giving null. For
		// example, 48.1 and 11.6 pass and build a PREDEFINED location with 0 as its third argument
		// and the stored address, which defaults to empty.
		if (latitude <= 90.0f && latitude >= -90.0f && longitude <= 180f && longitude >= -180f)
			return new NCheckLocation(latitude, longitude, 0, address, LocationSource.PREDEFINED);
		else
			return null;
	}

	public static int getPreviewPosition(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		// Defaults to "1" and is parsed; non-numeric stored text throws NumberFormatException.
		return Integer.parseInt(prefs.getString(context.getString(R.string.preview_position_key), "1"));
	}

	public static int getCompressQuality(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default comes from a string resource and is parsed like the stored value, so both
		// must be numeric text.
		return Integer.parseInt(prefs.getString(context.getString(R.string.capture_quality_key),
				context.getString(R.string.capture_quality_default_key)));
	}

	public static ConnectionParameters getConnectionParameters(Context context, String facewaveURL, String siteMapURL, String userURL) {
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		String key = prefs.getString(context.getString(R.string.db_encryption_password_key), DEFAULT_KEY);
		boolean standalone = prefs.getBoolean(context.getString(R.string.standalone_key), true);

		// Standalone, the default, yields a parameter set with the literal "standalone" and the
		// key only. Stored URL and credentials are ignored even if present.
		if (standalone) {
			return new ConnectionParameters("standalone", key);
		} else {
			String remoteURL = prefs.getString(context.getString(R.string.remote_url_key), "");
			String username = prefs.getString(context.getString(R.string.device_username_key), "");
			String password = prefs.getString(context.getString(R.string.device_password_key), "");
			// isCloud re-reads the standalone flag, already false here, so the cloud flag depends
			// only on whether siteMapURL or userURL matches the stored remote URL, ignoring case.
			return new ConnectionParameters(remoteURL, AppSettings.isCloud(context, siteMapURL, userURL), username, password, facewaveURL, key);
		}
	}
}
