/*
 * Hosts a web page in the inherited WebView and links it to the device's capture and settings
 * features. The page calls methods on an object registered as callbackObj, for example to open
 * barcode, RFID or camera capture; when capture finishes, the callback methods here push the
 * result back into the page with evaluateJavascript. Other bridge calls store the attendant role
 * from login data, download files, open documentation in a browser, launch an external executable
 * or tell the host to leave the web view. Open capture dialogs are dismissed when the fragment
 * stops or the page is refreshed.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;

import com.pelnenor.captureutils.api.BarcodeCaptureCompleteCallback;
import com.pelnenor.captureutils.api.RFIDCaptureCompleteCallback;
import com.pelnenor.captureutils.fragment.RFIDCaptureDialogFragment;
import com.pelnenor.captureutils.util.BarcodeCapture;
import com.pelnenor.captureutils.util.ManualCameraCapture;
import com.pelnenor.commonutils.bo.DeviceData;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.DownloadUtil;
import com.pelnenor.commonutils.util.ExternalExecutableUtil;
import com.pelnenor.commonutils.util.GsonHelper;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.webcontrolpanelutil.fragment.WebViewFragment;
import com.pelnenor.webcontrolpanelutil.util.OauthUserRoles;

import org.json.JSONObject;

public class VisitorWebViewFragment extends WebViewFragment
        implements BarcodeCaptureCompleteCallback, RFIDCaptureCompleteCallback,
        ManualCameraCapture.CameraCaptureCompleteCallback {

    // region Variables
    private static final String LOG_TAG = VisitorWebViewFragment.class.getSimpleName();
    /**
     * Argument key that newInstance writes and onCreate reads to decide whether role data from the
     * page is applied.
     */
    private static String ATTENDANT_MODE = "ATTENDANT_MODE";
    private RFIDCaptureDialogFragment mRfidDialogFragment = null;
    private BarcodeCapture mBarcodeCaptureDialog = null;
    /**
     * Stays false unless the arguments say otherwise, and setOauthUserRoles does nothing while it
     * is false.
     */
    private boolean mAttendantMode = false;

    /**
     * Null until onViewCreated runs, so executeExternalExe relies on the view having been created
     * first.
     */
    private ActivityResultLauncher externalExecutableResultLauncher;
    // endregion

    // region Fragment lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields false, which disables attendant handling.
            mAttendantMode = getArguments().getBoolean(ATTENDANT_MODE, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered during view creation, before the fragment starts, so the launcher is ready by
        // the time the page can call executeExternalExe.
        externalExecutableResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                    }
                });

    }

    @Override
    public void onStop() {
        // Dialogs are dismissed before the superclass stops, so none stays attached to a stopped
        // fragment.
        closeCapturingViews();
        super.onStop();
    }
    //endregion

    // region Methods
    private void closeCapturingViews() {
        // Each dialog is dismissed only if it exists and is currently visible; null or hidden ones
        // are skipped.
        if (mRfidDialogFragment != null && mRfidDialogFragment.isVisible()) {
            mRfidDialogFragment.dismiss();
        }
        if (mBarcodeCaptureDialog != null && mBarcodeCaptureDialog.isVisible()) {
            mBarcodeCaptureDialog.dismiss();
        }
    }

    /**
     * URL_TYPE, APP_VERSION and APPOINTMENT_ID are keys this class inherits. A null appointmentId
     * leaves its key out of the bundle entirely rather than storing a placeholder.
     */
    public static VisitorWebViewFragment newInstance(int webUrlType, boolean attendantMode,
            Long appointmentId) {
        VisitorWebViewFragment visitorWebViewFragmentFragment = new VisitorWebViewFragment();
        Bundle args = new Bundle();
        args.putInt(URL_TYPE, webUrlType);
        args.putString(APP_VERSION, BuildConfig.VERSION_NAME);
        args.putBoolean(ATTENDANT_MODE, attendantMode);
        if (appointmentId != null) {
            args.putLong(APPOINTMENT_ID, appointmentId);
        }
        visitorWebViewFragmentFragment.setArguments(args);
        visitorWebViewFragmentFragment.setArguments(args);
        return visitorWebViewFragmentFragment;
    }
    // endregion

    // region Barcode, RFID, Camera
    @Override
    public void onBarcodeCapture(String code) {
        // A null code is dropped, so the page only ever receives real scan results.
        if (code != null) {
            // JSONObject.quote wraps the code in double quotes and escapes it, so a scan such as
            // ab"c reaches the page as the literal "ab\"c" and cannot break the script. The page
            // function receives the source tag barcode and the value.
            mContentView.evaluateJavascript(
                    "javascript:readDataFromClientReturn(" + "\"barcode\"" + "," + JSONObject.quote(code) + ")",
                    value -> LoggerUtil.log(LOG_TAG, "Callback value: " + code));

        }
    }

    @Override
    public void onRFIDCapture(String uuid) {
        // Same path as barcode results, tagged rfid so the shared page function can tell the two
        // sources apart.
        if (uuid != null) {
            mContentView.evaluateJavascript(
                    "javascript:readDataFromClientReturn(" + "\"rfid\"" + "," + JSONObject.quote(uuid) + ")",
                    value -> LoggerUtil.log(LOG_TAG, "Callback value: " + uuid));
        }
    }

    @Override
    public void onCameraCaptureComplete(byte[] image) {
        // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet contains no quote
        // characters, so the text can sit directly inside the double-quoted script literal.
        String imageAsBase64 = Base64.encodeToString(image, Base64.NO_WRAP);
        // The capture callback may arrive off the main thread, and runOnUiThread moves the
        // evaluateJavascript call onto the UI thread the WebView needs.
        getActivity().runOnUiThread(() -> mContentView.evaluateJavascript(
                "javascript:resultFunction(\"" + imageAsBase64 + "\")",
                value -> LoggerUtil.log(LOG_TAG, "Callback value: " + value)));
    }
    // endregion

    // region Interface methods
    private class JavaScriptInterface {
        JavaScriptInterface() {
        }

        /**
         * Returns whatever DownloadUtil reports, so the page learns whether the save succeeded.
         * The plain download passes a null report type.
         */
        @JavascriptInterface
        public boolean downloadFromClient(byte[] bytes, String filename) {
            return DownloadUtil.saveToDownloadFolder(getActivity(), bytes, filename, null);
        }

        @JavascriptInterface
        public boolean downloadReportFromClient(byte[] bytes, String filename, String reportType) {
            return DownloadUtil.saveToDownloadFolder(getActivity(), bytes, filename, reportType);
        }

        /**
         * Both barcode entry points open a new BarcodeCapture with this fragment as its callback,
         * so the result comes back through onBarcodeCapture.
         */
        @JavascriptInterface
        public void readBarcode() {
            new BarcodeCapture(getActivity(), VisitorWebViewFragment.this).capture(
                    getActivity().getSupportFragmentManager());
        }

        @JavascriptInterface
        public void captureBarcode() {
            new BarcodeCapture(getActivity(), VisitorWebViewFragment.this).capture(
                    getActivity().getSupportFragmentManager());
        }

        @JavascriptInterface
        public void captureFace() {
            new ManualCameraCapture(getActivity(), VisitorWebViewFragment.this).capture(
                    getActivity().getSupportFragmentManager());
        }

        /**
         * An earlier dialog under the same tag is removed before the new one is shown, so the tag
         * refers to a single RFID dialog. Its result comes back through onRFIDCapture.
         */
        @JavascriptInterface
        public void captureRFID() {
            Fragment prevDialog = getActivity().getSupportFragmentManager()
                    .findFragmentByTag("RFIDCaptureDialogFragmentID");
            if (prevDialog != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(prevDialog)
                        .commit();
            }
            RFIDCaptureDialogFragment.newInstance(VisitorWebViewFragment.this)
                    .show(getActivity().getSupportFragmentManager(), "RFIDCaptureDialogFragmentID");
        }

        @JavascriptInterface
        public void closeCaptureCode() {
            // Only asks the host, through onLogoutWebview, to leave the web view; without a host
            // callback the call does nothing.
            if (callback != null) {
                callback.onLogoutWebview();
            }
        }

        @JavascriptInterface
        public String getDeviceProperties() {
            // When the kiosk setting is an absolute URL starting with http, the page gets an empty
            // string. Otherwise it gets a JSON object with the device, its settings and the
            // lowercased language code of the current locale, serialized without byte arrays.
            if (DeviceSettings.getDeviceSetting(SettingsKey.KIOSK_MODE_URL).startsWith("http")) {
                return "";
            } else {
                DeviceData data = new DeviceData();
                data.device = DeviceSettings.getDevice(BuildConfig.VERSION_NAME);
                data.deviceSettings = DeviceSettings.getDeviceSettings();
                data.locale = getResources()
                        .getConfiguration().locale.getLanguage().toLowerCase();
                return GsonHelper.getBuilderWithoutByteArray().create().toJson(data);
            }
        }

        @JavascriptInterface
        public void setOauthUserRoles(String jsonString) {
            // Role data is ignored unless the fragment was created in attendant mode and the page
            // sent a non-null string.
            if (jsonString != null && mAttendantMode) {

                try {
                    OauthUserRoles oauthUserRoles = GsonHelper.getBuilder()
                            .create()
                            .fromJson(jsonString, OauthUserRoles.class);
                    // The current role is stored first, and AppSettings then decides whether it
                    // counts as attendant; the host is told that boolean.
                    AppSettings.setAttendantMode(getActivity(),
                            oauthUserRoles.getCurrentRole());
                    if (AppSettings.isAttendant(getActivity())) {
                        if (callback != null) {
                            callback.updateAttendant(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.updateAttendant(false);
                        }
                    }
                } catch (Exception e) {
                    AppSettings.setAttendantMode(getActivity(), "");
                    if (callback != null) {
                        callback.updateAttendant(false);
                    }
                    e.printStackTrace();
                } finally {
                    // This step runs whether or not parsing succeeded. On the login page type the
                    // host leaves the web view; in kiosk type the kiosk page is reloaded.
                    if (getType() == BROWSE_URL_LOGIN) {
                        if (callback != null) {
                            callback.onLogoutWebview();
                        }
                    } else if (getType() == BROWSE_KIOSK) {
                        String url = DeviceSettings.getDeviceSetting(SettingsKey.KIOSK_MODE_URL);
                        if (!url.startsWith("http")) {
                            url = "https://" + AppSettings.getRemoteURL(getActivity()) + "/" + url;
                        }
                        // Bridge methods run on the JavaBridge thread; the WebView is used on the UI thread.
                        final String finalURL = url;
                        getActivity().runOnUiThread(() -> mContentView.loadUrl(finalURL));
                    }
                }
            }
        }

        @JavascriptInterface
        public void executeExternalExe(String path, String filterProfile) {
            // Results of the launched executable come back through the launcher registered in
            // onViewCreated.
            ExternalExecutableUtil.runExternalExecutableForBooking(path, filterProfile,
                    externalExecutableResultLauncher);
        }

        @JavascriptInterface
        public void logout() {
            // Unlike redirectToApp, this path also erases the stored attendant role and then calls
            // clearAll instead of clear.
            AppSettings.setAttendantMode(getActivity(), "");
            if (callback != null) {
                callback.onLogoutWebview();
                callback.updateAttendant(false);
            }
            clearAll();
        }

        @JavascriptInterface
        public void redirectToApp() {

            // Leaves the stored role untouched but tells the host the user is no longer an
            // attendant, then clears the web view.
            if (callback != null) {
                callback.onLogoutWebview();
                callback.updateAttendant(false);
            }

            clear();
        }

        @JavascriptInterface
        public void openDocumentation(String section) {
            // A null section is ignored. Otherwise the section is appended to the remote host as
            // an https URL and opened through ACTION_VIEW outside the app;
            // openSectionFromDocumentation behaves identically.
            if (section != null) {
                String url =
                        "https://" + AppSettings.getRemoteURL(getActivity()) + "/" + section;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }

        @JavascriptInterface
        public void openSectionFromDocumentation(String section) {
            if (section != null) {
                String url =
                        "https://" + AppSettings.getRemoteURL(getActivity()) + "/" + section;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    }
    // endregion

    @Override
    public void refreshWebView(int type) {
        // Closing the dialogs first means no capture dialog stays open over the reloaded page.
        closeCapturingViews();
        super.refresh(type);
    }

    @Override
    protected void setJavascriptInterface() {
        JavaScriptInterface jsInterface = new JavaScriptInterface();
        // The bridge name callbackObj must match the window.callbackObj object that the scripts
        // injected below extend.
        mContentView.addJavascriptInterface(jsInterface, "callbackObj");
    }

    @Override
    protected void registerClientToWebViewCallbacks(String url, String baseUrl) {

        // The control panel match is exact, while any URL under /login matches by prefix. Each
        // loadUrl with a javascript: scheme runs its snippet in the loaded page and attaches a
        // wrapper function to window.callbackObj.
        if (url.equals("https://" + baseUrl + "/controlpanel")) {
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureFinger = " + "function(){callbackObj.captureFinger()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureFace = " + "function(){callbackObj.captureFace()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureFace = " + "function(){callbackObj.captureFace(String title, String hint)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureIris = " + "function(){callbackObj.captureIris()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.readBarcode = " + "function(){callbackObj.readBarcode()}");
            // The page-side name readRFID is routed to the bridge method captureRFID.
            mContentView.loadUrl(
                    "javascript:window.callbackObj.readRFID = " + "function(){callbackObj.captureRFID()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.downloadFromClient = " + "function(byte[] bytes, String fileName)" + "{return  callbackObj.downloadFromClient(bytes, fileName)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.downloadReportFromClient = " + "function(byte[] bytes, String fileName, String fileType)" + "{return  callbackObj.downloadReportFromClient(bytes, fileName, fileType)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.openDocumentation = " + "function(String url)" + "{return  callbackObj.openDocumentation(url)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.openSectionFromDocumentation = " + "function(String url)" + "{return  callbackObj.openSectionFromDocumentation(url)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.saveTicket = " + "function(byte[] bytes, String model)" + "{return  callbackObj.saveTicket(bytes, model)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.logMessage = " + "function(String  str, String str2)" + "{return callbackObj.logMessage(str, str2)}");

            // The role wrapper is attached only on the control panel page, so setOauthUserRoles
            // can be reached from there.
            mContentView.loadUrl("javascript:window.callbackObj.setOauthUserRoles = " +
                    "function(String  str)" + "{return callbackObj.setOauthUserRoles(str)}");
        } else if (url.startsWith("https://" + baseUrl + "/login")) {
            // The login page only gets the wrapper that returns control to the app.
            mContentView.loadUrl(
                    "javascript:window.callbackObj.redirectToApp = " + "function(){callbackObj.redirectToApp()}");
        } else {
            mContentView.loadUrl(
                    "javascript:window.callbackObj.getDeviceProperties = " + "function(){callbackObj.getDeviceProperties()}");
            // On every other page the name captureCode is routed to the bridge method
            // captureBarcode.
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureCode = " + "function(){callbackObj.captureBarcode()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureFace = " + "function(){callbackObj.captureFace()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureFace = " + "function(){callbackObj.captureFace(String title, String hint)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.captureFinger = " + "function(){callbackObj.captureFinger()}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.logMessage = " + "function(String  str, String str2)" + "{return callbackObj.logMessage(str, str2)}");
            mContentView.loadUrl(
                    "javascript:window.callbackObj.executeAPI = " + "function(String  str, String str2, String str3, boolean bool)" + "{return callbackObj.executeAPI(str,str2, str3, bool)}");
        }
    }
}
