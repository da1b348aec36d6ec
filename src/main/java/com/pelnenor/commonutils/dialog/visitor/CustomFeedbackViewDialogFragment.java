/*
 * Shows a non-cancelable dialog holding a WebView that loads an HTTPS template page from the
 * configured remote host. The page URL is built from the template name set beforehand and the
 * device's customer code. onViewCreated wires the buttons, reads the current event report from
 * TempEventStore, configures the WebView, sets a locale cookie and starts the load. A finished
 * page or a load error reveals the buttons and starts the auto-close countdown, and page scripts
 * read device data and the event report through the "callbackObj" bridge. Every dismissal fires
 * the capture-next listener, and onStop tears down the WebView, the timer and any pending dismiss
 * callback.
 */
package com.pelnenor.commonutils.dialog.visitor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.Customer;
import com.pelnenor.commonutils.bo.DeviceData;
import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.dialog.BaseFeedbackViewFragment;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.GsonHelper;
import com.pelnenor.commonutils.util.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * Dialog fragment that shows a custom feedback view screen. The content shown is specified via feedbackViewTemplate
 */
public class CustomFeedbackViewDialogFragment extends BaseFeedbackViewFragment{

    /**
     * Tag under which callers add this dialog to the fragment manager.
     */
    public static final String DIALOG_TAG = "CustomFeedbackViewDialogFragment_dialog";
    private static final String LOG_TAG = CustomFeedbackViewDialogFragment.class.getSimpleName();
    private WebView mContentView;
    /**
     * Built once in onViewCreated; also used as the URL the locale cookie is scoped to.
     */
    private String baseUrl = "";

    private ProgressBar mProgressbar;

    private EventReport eventReport;
    /**
     * True only when the event has no visitor pass yet and the device is an attendant; controls
     * the appointment and cancel buttons.
     */
    private boolean showVisitorPass = false;

    private Button btnVisitorAppointment;
    private Button btnCancelEvent;
    private Button btnClose;
    private TextView txTimeOut;
    private View viewButtons;

    /**
     * At most one timer is kept here; it is replaced in setWaitingMessage and cancelled in onStop.
     */
    private CountDownTimer countDownTimer;
    /**
     * Becomes a path segment of baseUrl; if it was never set, string concatenation puts the text
     * "null" in the URL.
     */
    private String feedbackViewTemplate;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the dialog.
     */
    public CustomFeedbackViewDialogFragment(){}

    /*
     * Use this method to change content shown by this dialog. Make sure this template exists
     */
    public void setFeedbackViewTemplate(String feedbackViewTemplate) {
        // Only read in onViewCreated, so it must be set before the dialog is shown; later calls do
        // not change a page already loaded.
        this.feedbackViewTemplate = feedbackViewTemplate;
    }

    /*
     * Use this method to create the dialog
     */
    public static CustomFeedbackViewDialogFragment newInstance() {
        CustomFeedbackViewDialogFragment frag;
        frag = new CustomFeedbackViewDialogFragment();
        // Back presses and outside touches do not close the dialog; only the buttons, the timer or
        // the dismiss runnable do.
        frag.setCancelable(false);
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_no_title);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow();

        return inflater.inflate(R.layout.fragment_custom_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressbar = view.findViewById(R.id.web_progress_feedback);
        mContentView = view.findViewById(R.id.web_view_feedback);

        viewButtons = view.findViewById(R.id.view_buttons);
        btnVisitorAppointment = view.findViewById(R.id.btn_visitor_appointment);
        btnCancelEvent = view.findViewById(R.id.btn_cancel_event);
        btnClose = view.findViewById(R.id.btn_close);


        // The static store must hold a report before the view is created, since getVisitorPass is
        // called on it below and a null report would throw.
        eventReport = TempEventStore.eventReport;

        // Each click dismisses first, then calls its own listener; onDismiss also calls
        // captureNext, so an appointment or cancel click triggers both callbacks.
        btnVisitorAppointment.setOnClickListener(v -> {
            dismiss();
            if (listenerOpenAppointment != null) {
                listenerOpenAppointment.openAppointment();
            }
        });

        btnClose.setOnClickListener(v -> {
            dismiss();
        });

        btnCancelEvent.setOnClickListener(v -> {
            dismiss();
            if (listenerCancelEvent != null) {
                listenerCancelEvent.cancelEvent();
            }
        });

        AppSettings.isAttendant(getActivity());

        // Example: a report with no visitor pass on an attendant device gives true; any existing
        // pass, or a non-attendant device, gives false and hides both action buttons.
        showVisitorPass = eventReport.getVisitorPass() == null && AppSettings.isAttendant(getActivity());

        if (showVisitorPass) {
            btnVisitorAppointment.setVisibility(View.VISIBLE);

            // parseBoolean is true only for "true" in any case; a missing or other value hides the
            // cancel button.
            boolean showCancelEvent = Boolean.parseBoolean(DeviceSettings
                    .getDeviceSetting(SettingsKey.ALLOW_CANCEL_EVENT));

            btnCancelEvent.setVisibility(showCancelEvent ? View.VISIBLE : View.GONE);

        } else {
            btnVisitorAppointment.setVisibility(View.GONE);
            btnCancelEvent.setVisibility(View.GONE);
        }


        JavaScriptInterface jsi = new JavaScriptInterface();
        mProgressbar.setVisibility(View.VISIBLE);

        // Cookies, including third-party ones, are accepted so the locale cookie set before
        // loading reaches the page.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().setAcceptThirdPartyCookies(mContentView, true);

        // Cached copies are used whenever present, even stale ones, and the network is used only
        // on a cache miss.
        mContentView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mContentView.getSettings().setJavaScriptEnabled(true);
        mContentView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The listener body is empty, so download links in the page start nothing.
        mContentView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
            }
        });
        // Exposes the JavaScriptInterface methods to page scripts as window.callbackObj.
        mContentView.addJavascriptInterface(jsi, "callbackObj");
        mContentView.getSettings().setAllowFileAccess(true);
        mContentView.getSettings().setDatabaseEnabled(true);
        mContentView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Remote DevTools debugging is on only for debuggable builds; this static switch affects
        // every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mContentView.getSettings().setDomStorageEnabled(true);
        mContentView.getSettings().setLoadWithOverviewMode(true);
        mContentView.getSettings().setSaveFormData(false);
        mContentView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mContentView.getSettings().setUseWideViewPort(true);
        mContentView.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so plain http URLs and URLs on any other host
            // are not loaded in this view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the server's own pages are shown, as they reach callbackObj.
                return !url.startsWith("https://" + AppSettings.getRemoteURL(getActivity()) + "/");
            }

            // This older overload reports main-frame failures: the error text is toasted and the
            // buttons are revealed so the dialog can still be closed.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                EventToast.showToast(EventToast.EventToastLevel.INFO, description, getActivity());
                viewButtons.setVisibility(View.VISIBLE);
                setWaitingMessage();
                // Set after setWaitingMessage, which hides the close button when the timeout is
                // zero, so after an error the close button always ends up visible.
                btnClose.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LoggerUtil.log(LOG_TAG, "ERROR:" + error.toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LoggerUtil.log(LOG_TAG, "Finished loading: " + url);

                viewButtons.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                // Runs after the close button is made visible, so with a zero timeout the close
                // button ends hidden after a normal load.
                setWaitingMessage();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LoggerUtil.log(LOG_TAG, "Start loading: " + url);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                try {

                    // Validate against the platform trust store; anything not trusted is refused with its reason
                    TrustManagerFactory trustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the system default trusted CAs.
                    trustManagerFactory.init((KeyStore) null);
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                    // Hostname mismatch is rejected before the chain check, because
                    // checkServerTrusted validates the chain but not the host name.
                    if (error.hasError(SslError.SSL_IDMISMATCH)) {
                        throw new CertificateException("Hostname mismatch");
                    }

                    // SslCertificate.saveState stores the encoded certificate under
                    // "x509-certificate"; if no bytes are stored, the certificate stays null.
                    Bundle certificateBundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = certificateBundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    if (bytes != null) {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
                    }


                    // An untrusted chain throws a CertificateException into the catch block, so
                    // handler.proceed is reached only after a successful check.
                    x509TrustManager.checkServerTrusted(new X509Certificate[] {x509Certificate}, "ECDH_RSA");
                    LoggerUtil.log(LOG_TAG,"Certificate from " + error.getUrl() + " is trusted.");
                    handler.proceed();

                } catch (Exception ex) {

                    // Any exception, including the mismatch thrown above, ends here;
                    // handler.cancel runs only when the user presses the alert's cancel button.
                    LoggerUtil.log(LOG_TAG,"Failed to access " + error.getUrl() + ". Error: " + error.getPrimaryError());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String message = "SSL Certificate error.";

                    // The message follows the primary error, not the one that was thrown: a
                    // certificate that is both untrusted and mismatched shows the untrusted text.
                    // Codes not listed keep the generic message.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                    }

                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setNegativeButton("cancel", (dialog, which) -> handler.cancel());
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                }


            }
        });
        mContentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the console message as handled; it is logged under the tag
                // with " web" appended.
                LoggerUtil.log(LOG_TAG + " web", consoleMessage.message());
                return true;
            }

            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                mProgressbar.setProgress(progress);
                // Progress runs 0 to 100; the bar, made visible before loading, is hidden once a
                // load reports 100.
                if (progress >= 100) {
                    mProgressbar.setVisibility(View.GONE);
                }
            }

        });
        // Example: an English US default locale gives "en-US"; a locale without a country gives
        // "en-".
        String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        Customer customerInfo = DeviceSettings.getDevice(versionName).getCustomer();
        // The customer code from the device record is the last path segment, after the template
        // name.
        baseUrl = "https://" + AppSettings.getRemoteURL(getActivity()) + "/web/public/template/" + feedbackViewTemplate + "/html/" + customerInfo.getCode();

        CookieManager cm = CookieManager.getInstance();
        // %22 is a URL-encoded double quote, so the cookie value reads "en-US" in quotes.
        String cookieString = "COOKIE_LOCALE_LANG=%22" + language + "%22";
        cm.setCookie(baseUrl, cookieString);
        // Flushing writes the cookie to the store before loadUrl starts the request.
        cm.flush();

        mContentView.loadUrl(baseUrl);
    }

    private void setWaitingMessage() {

        // The setting is in seconds, e.g. "10" gives 10000 ms; a null or non-numeric setting makes
        // parseInt throw, and zero or a negative value hides the close button and starts no timer.
        int resultDialogTimeOut = Integer.parseInt(DeviceSettings.getDeviceSetting(SettingsKey.RESULT_DIALOG_TIMEOUT)) * 1000;
        if (resultDialogTimeOut > 0) {
            btnClose.setVisibility(View.VISIBLE);
            // An error and a finished load both come here; only one timer may run.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            countDownTimer = new CountDownTimer(resultDialogTimeOut, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down and one is added, so 9987 ms left shows 10 and
                    // the final tick shows 1 rather than 0.
                    long secondsUntilFinished = (millisUntilFinished / 1000);
                    long displayedSeconds = secondsUntilFinished + 1;
                    btnClose.setText(getString(R.string.close_in, String.valueOf(displayedSeconds)));
                }

                public void onFinish() {
                    // Dismissing here also runs onDismiss, so a timeout triggers captureNext just
                    // like a button press.
                    dismiss();
                }
            };
            countDownTimer.start();
        } else {
            btnClose.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Assigned on each start so the shared handler can post it to close the dialog; onStop
        // removes it and clears it.
        dismissRunnable = this::dismiss;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs for every way the dialog closes: buttons, countdown, the posted runnable or a
        // dismiss from outside.
        super.onDismiss(dialog);
        if (listenerCaptureNext != null) {
            listenerCaptureNext.captureNext();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling the timer and removing the runnable stops either from calling dismiss after
        // the fragment has stopped.
        mProgressbar.setVisibility(View.GONE);
        mContentView.destroy();
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        if (dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        dismissRunnable = null;
    }

    private void clearAll() {
        mContentView.removeJavascriptInterface("javascript_obj");
        mContentView.clearHistory();
        mContentView.clearCache(true);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * Only methods marked with JavascriptInterface can be called from page scripts, and the
     * WebView calls them on its own background thread, not the UI thread.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public String getDeviceProperties() {
            // The KIOSK_MODE_URL setting must be non-null; when it starts with "http" (https
            // included) the page gets an empty string instead of JSON.
            String latestKioskVersionURL = DeviceSettings.getDeviceSetting(SettingsKey.KIOSK_MODE_URL);
            if (latestKioskVersionURL.startsWith("http")) {
                return "";
            }
            DeviceData deviceData = new DeviceData();
            deviceData.device = DeviceSettings.getDevice(versionName);
            deviceData.deviceSettings = DeviceSettings.getDeviceSettings();
            // Only the lower-cased language of the current configuration is sent, without the
            // country used in the cookie.
            deviceData.locale = getResources().getConfiguration().locale.getLanguage().toLowerCase();
            return GsonHelper.getBuilderWithoutByteArray().create().toJson(deviceData);
        }

        @JavascriptInterface
        public String getEventReportData() {
            // Serializes the report read in onViewCreated, so changes made to TempEventStore
            // afterwards are not seen by the page.
            return GsonHelper.getBuilderWithoutByteArray().create().toJson(eventReport);

        }

        @JavascriptInterface
        public void captureFinger() {
        }
    }
}
