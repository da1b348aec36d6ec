/*
 * Hosts an embedded browser that opens one of several server pages on a host built from a base
 * address, with the page picked by an integer type from the fragment arguments. onCreate reads the
 * arguments. onViewCreated configures the WebView, its page and browser-chrome clients and the
 * file picker launcher, then asks the subclass to load through refreshWebView. refresh turns the
 * type into cookies plus an address, and for the kiosk type first signs in over OkHttp on a worker
 * thread before loading. Session cookies captured when the control panel page finishes are saved
 * in AppSettings and replayed by later loads. Load and sign-in failures swap the browser for an
 * error panel whose ten-second countdown, like its retry button, calls refreshWebView again.
 */
package com.pelnenor.webcontrolpanelutil.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.activity.result.contract.ActivityResultContracts;

import com.pelnenor.commonutils.bo.Customer;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.webcontrolpanelutil.R;
import com.pelnenor.webcontrolpanelutil.util.WebkitCookieManagerProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Subclasses supply the JavaScript bridge, a hook run after every finished page, and
 * refreshWebView, which this class calls after view setup, on manual retry and when the error
 * countdown ends; refresh holds the shared loading logic.
 */
public abstract class WebViewFragment extends Fragment {
    private static final String LOG_TAG = WebViewFragment.class.getSimpleName();

    /**
     * Page types stored under URL_TYPE; refresh maps each to its cookies and address, and any
     * other value makes it return without loading.
     */
    public static final int BROWSE_URL_LOGIN = 40;
    public static final int BROWSE_URL_VISITOR_PASS = 42;
    public static final int BROWSE_URL_VISITOR_LOG = 43;
    public static final int BROWSE_URL_BASIC = 44;
    public static final int BROWSE_URL_VISITOR_APPOINTMENT = 45;
    public static final int BROWSE_KIOSK = 46;
    public static final int BROWSE_URL_COMMON_BOOKING_PAGE = 47;
    public static final int BROWSE_URL_CLOUD_REGISTER = 48;
    public static final int BROWSE_URL_DEVICE_REGISTER = 49;

    /**
     * Extra key read from the host activity's intent, not from the fragment arguments, when
     * opening the visitor pass page.
     */
    public static final String PARAMTER_PERSON_ID = "PERSON_ID";

    public static final String WEB_VIEW_FRAGMENT_TAG = "WEB_VIEW_FRAGMENT_FRAGMENT";

    /**
     * Argument keys read in onCreate; a missing appointment defaults to -1, a missing version to
     * empty text and a missing base address to the stored remote URL.
     */
    protected static final String URL_TYPE = "URL_TYPE";
    protected static final String APPOINTMENT_ID = "APPOINTMENT_ID";
    protected static final String APP_VERSION = "APP_VERSION";
    /**
     * Kiosk page path used when the device setting for the kiosk URL is null or empty; as it has
     * no scheme it is appended to the https base address.
     */
    private static final String DEFAULT_KIOSK_BOOKING_PAGE = "/web/public/template/booking_page_job_selection/html";
    public static final String BASE_URL = "BASE_URL";
    /**
     * Same text as APPOINTMENT_ID, so both constants address one argument.
     */
    public static final String PARAMETER_APPOINTMENT_ID = "APPOINTMENT_ID";

    protected int urlType;
    private String baseUrl;
    private Long appointmentID;
    private String appVersion;

    protected WebView mContentView;
    private View viewError;
    private TextView txtErrorTitle;
    private TextView txtErrorDesc;
    private Button btnRetry;
    protected WebViewCallback callback;
    private ProgressBar mProgressbar;

    /**
     * Static, so it is shared by every instance and outlives the fragment; onCreate sets it once a
     * kiosk fragment is created, and nothing in this class sets it back to false.
     */
    protected static boolean hasOpened = false;
    public static boolean hasOpened() {
        return hasOpened;
    }
    /**
     * Runs the kiosk sign-in requests off the main thread; their results come back to the UI
     * through runOnUiThread.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(3);

    /**
     * Registered in onViewCreated; onShowFileChooser launches it and its result completes
     * uploadMessage.
     */
    private ActivityResultLauncher<Intent> fileSelectActivityResultLauncher;
    /**
     * Pending file chooser answer for the page; held until the picker returns, then given the
     * chosen URIs or an empty array and cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Drives the automatic retry on the error panel; created only by updateError, cancelled on
     * pause, restarted on resume, and cancelled and dropped on destroy or manual retry.
     */
    private CountDownTimer countDownTimer;

    /**
     * Injects a callback that handles web view events.
     */
    public void setCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the value of the first cookie entry for the site whose text contains the given name,
     * or null when none matches or the site has no cookies. Entries come from splitting on ";" and
     * the value is the part between the first and second "="; for "a=1; JSESSIONID=abc" with name
     * JSESSIONID the second entry matches and "abc" is returned, while a matching entry with no
     * "=" yields empty text.
     */
    public String getCookie(String siteName, String CookieName) {
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        String[] temp = (cookies == null) ? new String[0] : cookies.split(";");
        for (String ar1 : temp) {
            if (ar1.contains(CookieName)) {
                String[] temp1 = ar1.split("=");
                CookieValue = (temp1.length > 1) ? temp1[1] : "";
                break;
            }
        }
        return CookieValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments urlType stays 0, which no case in refresh matches, so no page loads.
        if (getArguments() != null) {
            urlType = getArguments().getInt(URL_TYPE);
            appointmentID = getArguments().getLong(APPOINTMENT_ID, -1);
            appVersion = getArguments().getString(APP_VERSION, "");
            // The stored remote URL is evaluated even when BASE_URL is present, and used only when
            // it is absent.
            baseUrl = getArguments().getString(BASE_URL, AppSettings.getRemoteURL(getActivity()));
            if (urlType == BROWSE_KIOSK) {
                hasOpened = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancel and drop the timer so its onFinish cannot call refreshWebView after the fragment
        // is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only cancelled, not dropped, so onResume can start it again; start begins a fresh
        // ten-second count rather than continuing the old one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback must already be set by this point to receive the open notice.
        if (callback != null) {
            callback.onOpenWebView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (callback != null) {
            callback.onCloseWebView();
        }
        // Leaving a kiosk page wipes cookies, history, cache and the JavaScript bridge, so no
        // session from it remains for the next load, then lets the owner refresh the attendant
        // state.
        if (urlType == BROWSE_KIOSK) {
            clearAll();
            if (callback != null) callback.updateAttendant(AppSettings.isAttendant(getActivity()));
        }
    }

    public int getType() {
        return urlType;
    }

    public boolean isKiosk() {
        return (urlType == BROWSE_KIOSK);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContentView = view.findViewById(R.id.web_view);
        viewError = view.findViewById(R.id.view_error);
        txtErrorTitle = view.findViewById(R.id.text_error_title);
        txtErrorDesc = view.findViewById(R.id.text_error_desc);
        btnRetry = view.findViewById(R.id.btn_refresh);
        // Manual retry stops any running countdown first so the timer does not trigger a second
        // reload.
        btnRetry.setOnClickListener(v -> {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            refreshWebView(urlType);
        });
        mProgressbar = view.findViewById(R.id.web_progress);

        // Cookies must be accepted for the session, XSRF and language cookies that refresh sets
        // and onPageFinished reads.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().setAcceptThirdPartyCookies(mContentView, true);
        // Cached pages are used whenever present, even if stale, and the network only when no
        // cache entry exists.
        mContentView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mContentView.getSettings().setJavaScriptEnabled(true);
        // Download requests from the page reach an empty listener and are not acted on.
        DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size) {

            }
        };
        mContentView.setDownloadListener(downloadListener);

        mContentView.getSettings().setAllowFileAccess(true);
        mContentView.getSettings().setDatabaseEnabled(true);
        /**
         * Load cached page if no network is available.
         */
        mContentView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        /**
         * Enable web debug
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mContentView.getSettings().setDomStorageEnabled(true);
        mContentView.getSettings().setLoadWithOverviewMode(true);
        mContentView.getSettings().setSaveFormData(false);
        mContentView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        /**
         * Support for plugins
         */
        mContentView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The subclass registers its JavaScript interface here, before the clients are set and
        // before any page loads; clear and clearAll remove an interface named callbackObj.
        setJavascriptInterface();
        mContentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LoggerUtil.log(LOG_TAG, "Finished loading: " + url);
                if (url.equals("https://" + baseUrl + "/controlpanel")) {
                    String jsessionid = getCookie(url, "JSESSIONID");
                    String xsrftoken = getCookie(url, "XSRF-TOKEN");
                    AppSettings.setJSessionId(getActivity(), jsessionid);
                    AppSettings.setXSRFToken(getActivity(), xsrftoken);
                }
                // The subclass hook runs after every finished page, not just the control panel.
                registerClientToWebViewCallbacks(url, baseUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                super.onPageStarted(view, url, facIcon);
                LoggerUtil.log(LOG_TAG, "Start loading: " + url);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LoggerUtil.log(LOG_TAG, "ERROR:" + error.toString());
                // Failures of images, scripts and other sub-resources are only logged; only a
                // main-frame failure switches to the error panel.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Replacing the content with an empty document keeps the browser's own error page
                // from sitting behind the panel.
                view.loadData("<html></html>", "text/html", null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    updateError(request.getUrl().toString(), error.getDescription().toString());
                } else {
                    updateError(request.getUrl().toString(), null);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError er) {
                // On success the load proceeds without asking; any exception from building the
                // trust manager, parsing the certificate, the trust check or the host name test
                // drops into the catch, which asks the user.
                try {
                    // Validate against the system trust store and the host name; failures fall through to the user prompt.
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);
                    final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                    X509TrustManager x509TrustManager = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                            LoggerUtil.log(LOG_TAG, "Auth type: " + authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            LoggerUtil.log(LOG_TAG, "Auth type: " + authType);
                            systemTrustManager.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    };
                    SslCertificate sslCert = er.getCertificate();
                    Bundle bundle = SslCertificate.saveState(sslCert);
                    // The saved bundle carries the encoded certificate under this key; when it is
                    // missing, cert stays null.
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    Certificate cert = null;
                    if (bytes != null) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        cert = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    // Delegates to the system trust manager through the wrapper; a certificate it
                    // does not accept raises CertificateException.
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{(X509Certificate) cert}, "ECDH_RSA");
                    // The trust manager check does not compare host names, so a mismatch reported
                    // by WebView is turned into an exception here to reach the prompt.
                    if (er.hasError(SslError.SSL_IDMISMATCH)) {
                        throw new CertificateException("Hostname mismatch");
                    }
                    LoggerUtil.log(LOG_TAG, "Certificate from " + er.getUrl() + " is trusted.");
                    handler.proceed();
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "Failed to access " + er.getUrl() + ". Error: " + er.getPrimaryError());
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    String message = "SSL Certificate error.";
                    // The message starts from the primary error; for SSL_EXPIRED the dialog reads
                    // "The certificate has expired. Do you want to continue anyway?", and codes
                    // not listed keep the generic text.
                    switch (er.getPrimaryError()) {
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
                    message += " Do you want to continue anyway?";

                    alert.setTitle("SSL Certificate Error");
                    alert.setMessage(message);
                    // Continue resumes the pending load through the handler, cancel aborts it.
                    alert.setPositiveButton("continue", (dialog, which) -> {
                        handler.proceed();
                    });
                    alert.setNegativeButton("cancel", (dialog, which) -> {
                        handler.cancel();
                    });
                    alert.create().show();
                }
            }


            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        /**
         * Logs console messages, grants geolocation requests and handles progress and file selection.
         */
        mContentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                LoggerUtil.log(LOG_TAG + " web", cm.message());
                // Returning true marks the message as handled, so only this log line records it.
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location access is granted to every origin without being retained, so each new
                // prompt is answered the same way.
                callback.invoke(origin, true, false);
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressbar.setProgress(newProgress);
                // The bar is hidden on completion; refresh makes it visible again for the next
                // load.
                if (newProgress >= 100) {
                    mProgressbar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A still-pending earlier request is answered with an empty array before being
                    // replaced, so no callback is left waiting.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(new Uri[]{});
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Only images can be chosen; the page's accept types in fileChooserParams are
                    // not consulted.
                    intent.setType("image/*");
                    try {
                        fileSelectActivityResultLauncher.launch(intent);
                    } catch (ActivityNotFoundException e) {
                        // Returning false after clearing uploadMessage tells WebView the chooser
                        // did not open, so this callback is not kept.
                        uploadMessage = null;
                        EventToast.showToast(EventToast.EventToastLevel.ERROR, "Cannot Open File Chooser", getActivity());
                        return false;
                    }
                }
                return true;
            }
        });

        // Registration happens before the fragment is started, as the Activity Result API
        // requires, and before refreshWebView starts any page that could request a file.
        fileSelectActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A successful pick is parsed into URIs by the platform helper; a cancel
                        // or failure answers with an empty array, and in both cases uploadMessage
                        // is cleared so the next request starts fresh.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            if (uploadMessage == null) {
                                return;
                            }
                            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
                        } else if (uploadMessage != null) {
                            uploadMessage.onReceiveValue(new Uri[]{});
                        }
                        uploadMessage = null;
                    }
                });
        super.onViewCreated(view, savedInstanceState);

        refreshWebView(urlType);
    }

    /**
     * Normalises an accept list into MIME types. A single entry holding commas is split first;
     * entries starting with "." are treated as file extensions and mapped through MimeTypeMap,
     * other entries are kept only if MimeTypeMap knows an extension for them, and repeats are
     * dropped. For [".png,image/jpeg"] the split gives ".png" and "image/jpeg", which yield
     * "image/png" and "image/jpeg".
     */
    private List<String> extractValidMimeTypes(String[] mimeTypes) {
        List<String> validMimes = new ArrayList<String>();
        List<String> mimesList;
        if (mimeTypes.length == 1 && mimeTypes[0].contains(",")){
            mimesList = Arrays.asList(mimeTypes[0].split(","));
        }else{
            mimesList = Arrays.asList(mimeTypes);
        }
        String mimeType;
        for(String mime : mimesList) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if(mime != null && mime.trim().startsWith(".")){
                mimeType = mimeTypeMap.getMimeTypeFromExtension(mime.trim().substring(1, mime.trim().length()));
                if (mimeType != null && !validMimes.contains(mimeType)) {
                    validMimes.add(mimeType);
                }
            } else {
                mimeType = mimeTypeMap.getExtensionFromMimeType(mime);
                if (mimeType != null && !validMimes.contains(mime)){
                    validMimes.add(mime);
                }
            }
        }
        return validMimes;
    }

    /**
     * Called from onPageFinished with the finished address and the host part of the base address.
     */
    protected abstract void registerClientToWebViewCallbacks(String url, String baseUrl);

    /**
     * Called once during onViewCreated, before the WebView clients are set and before any load.
     */
    protected abstract void setJavascriptInterface();

    /**
     * Resets the view to its loading state, then sets cookies and builds the address for the given
     * type. With a default locale of English in the United States, the cookie carries "en-US"
     * wrapped in URL-encoded quotes and the lang parameter gets "en_US" from Locale.toString. Most
     * types finish with one loadUrl at the end; VISITOR_LOG and KIOSK return early, and an unknown
     * type returns after only the view reset.
     */
    public void refresh(int url_type) {
        String locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        String deviceURL = "https://" + baseUrl;
        CookieManager mCookieManager = CookieManager.getInstance();
        mProgressbar.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.VISIBLE);
        viewError.setVisibility(View.GONE);
        // Values captured by onPageFinished from an earlier control panel visit; empty or missing
        // ones are not written back.
        String xsrfToken = AppSettings.getXSRFToken(getActivity());
        String jSessionId = AppSettings.getJSessionId(getActivity());
        String loadUrl = null;
        switch (url_type) {
            case BROWSE_URL_LOGIN:
                mCookieManager.setCookie(deviceURL, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                loadUrl = deviceURL + "/login?lang=" + Locale.getDefault().toString();
                break;
            case BROWSE_URL_VISITOR_PASS:
                // Reads the person from the host activity's intent extras, so that intent must
                // carry them.
                long personID = getActivity().getIntent().getExtras().getLong(PARAMTER_PERSON_ID);
                mCookieManager.setCookie(deviceURL, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                mContentView.loadUrl("");
                loadUrl = deviceURL + "/controlpanel" + "?op=pass" + "&pid=" + personID + "#visitor-management";
                break;
            case BROWSE_URL_VISITOR_LOG:
                mContentView.loadUrl("");
                return;
            case BROWSE_URL_BASIC:
                if (xsrfToken != null && xsrfToken.length() > 0) {
                    mCookieManager.setCookie(deviceURL, "XSRF-TOKEN=" + xsrfToken);
                }
                if (jSessionId != null && jSessionId.length() > 0) {
                    mCookieManager.setCookie(deviceURL, "JSESSIONID=" + jSessionId);
                }
                mCookieManager.setCookie(deviceURL, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                loadUrl = deviceURL + "/login?lang=" + Locale.getDefault().toString();
                break;
            case BROWSE_URL_VISITOR_APPOINTMENT:
                if (xsrfToken != null && xsrfToken.length() > 0) {
                    mCookieManager.setCookie(deviceURL, "XSRF-TOKEN=" + xsrfToken);
                }
                if (jSessionId != null && jSessionId.length() > 0) {
                    mCookieManager.setCookie(deviceURL, "JSESSIONID=" + jSessionId);
                }
                mCookieManager.setCookie(deviceURL, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                // Attendants whose stored role is exactly "USER" land on the user home page and
                // all others on the dashboard; the appointment id is -1 when the arguments had
                // none.
                String landingPage = (AppSettings.getAttendantRole(getActivity()).equals("USER")) ? "/user_home?appointment_id=" : "/dashboard?appointment_id=";
                loadUrl = deviceURL + landingPage + appointmentID + "#visit-management";
                break;
            case BROWSE_KIOSK:
                // A dedicated OkHttp client whose cookie jar is WebkitCookieManagerProxy, with
                // host names checked by OkHttp's verifier, a ten-second connect timeout and a
                // one-minute read timeout.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .cookieJar(new WebkitCookieManagerProxy())
                                .readTimeout(1, TimeUnit.MINUTES);

                // TLS trust for these requests comes from the stored public key and certificate
                // signatures through SSLUtil.
                Pair<SSLSocketFactory, X509TrustManager> sslSocketFactory = SSLUtil.getSslForTrustedSites(false, AppSettings.getPublicKey(getActivity()), AppSettings.getCertificateSignatures(getActivity()));
                builder.sslSocketFactory(sslSocketFactory.first, sslSocketFactory.second);

                final OkHttpClient httpClient = builder.build();
                // Starts the sign-in from an emptied cookie store; cookie removal is requested at
                // once, while history and cache are cleared later on the UI queue.
                clearHistory();
                mCookieManager.setCookie(deviceURL, "COOKIE_BOOKING_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                if (callback != null) {
                    callback.hideAttendentOperaion();
                }
                // Sign-in runs as two requests on a worker. First a GET of the login page, after
                // which XSRF-TOKEN is read from the WebView CookieManager, so this step relies on
                // the cookie jar placing it there. Then a form POST with the stored device
                // credentials and that token. Each failure path shows the error panel on the UI
                // thread with a message naming the step that failed.
                backgroundExecutor.submit(() -> {
                    String loginUrl = deviceURL + "/login";
                    Request request = new Request.Builder().url(loginUrl).build();
                    try {
                        final Response response = httpClient.newCall(request).execute();
                        if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                            String xsrf_token = getCookie(loginUrl, "XSRF-TOKEN");
                            if (xsrf_token != null) {
                                FormBody fordBody = new FormBody.Builder()
                                        .add("username", AppSettings.getDeviceUserName(getActivity()))
                                        .add("password", AppSettings.getDevicePassword(getActivity()))
                                        .add("_csrf", xsrf_token)
                                        .add("remember-me", "1")
                                        .build();
                                request = new Request.Builder().url(loginUrl).post(fordBody).build();
                                Response loginresponse = httpClient.newCall(request).execute();
                                if (loginresponse != null) {
                                    // OkHttp follows redirects, so the final request address shows
                                    // where the POST ended; an address ending in "login?error"
                                    // marks a rejected user name or password.
                                    boolean hasRedirected = ((loginresponse.request() != null) && (loginresponse.request().url() != null)) ? loginresponse.request().url().toString().endsWith("login?error") : false;
                                    // Only a response that is both unsuccessful and not 200 is
                                    // reported with its status code here; other outcomes go on to
                                    // the redirect test.
                                    if (!loginresponse.isSuccessful() && loginresponse.code() != HttpURLConnection.HTTP_OK) {
                                        getActivity().runOnUiThread(() -> updateError(loginUrl, getString(R.string.api_response_error_with_status_code, String.valueOf(loginresponse.code()))));
                                        LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK unable to logged inj status code : " + loginresponse.code());
                                    } else if (hasRedirected) {
                                        getActivity().runOnUiThread(() -> updateError(loginUrl, getString(R.string.invalid_user_password)));
                                        LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK unable to logged in. redirection when logged in");
                                    } else {
                                        String kioskURL = DeviceSettings.getDeviceSetting(SettingsKey.KIOSK_MODE_URL);
                                        if (kioskURL == null || kioskURL.length() == 0) {
                                            kioskURL = DEFAULT_KIOSK_BOOKING_PAGE;
                                        }
                                        if (!kioskURL.startsWith("http")) {
                                            kioskURL = deviceURL + kioskURL;
                                        }
                                        final String finalURL = kioskURL;
                                        // WebView calls must happen on the UI thread, so the load
                                        // is posted there from the worker.
                                        getActivity().runOnUiThread(() -> mContentView.loadUrl(finalURL));
                                    }
                                } else {
                                    getActivity().runOnUiThread(() -> updateError(loginUrl, getString(R.string.api_response_error_with_status_code, "None")));
                                    LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK unable to logged in. response is null");
                                }
                            } else {
                                getActivity().runOnUiThread(() -> updateError(loginUrl, getString(R.string.failed_to_get_xsrf_token)));
                                LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK unable to find xsrf token");
                            }
                        } else {
                            getActivity().runOnUiThread(() -> updateError(loginUrl, getString(R.string.api_response_error_with_status_code, String.valueOf(response.code()))));
                            LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK unable to get login page status code : " + response.code());
                        }
                    } catch (IOException e) {
                        LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK Exception: ", e);
                        getActivity().runOnUiThread(() -> updateError(loginUrl, e.getMessage()));
                    } catch (Exception e) {
                        LoggerUtil.log(LOG_TAG, "BROWSE_KIOSK Exception: ", e);
                        getActivity().runOnUiThread(() -> updateError(loginUrl, e.getMessage()));
                    }
                });
                return;
            case BROWSE_URL_COMMON_BOOKING_PAGE:
                mCookieManager.setCookie(deviceURL, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                // The public booking page is keyed by the customer code of the device record
                // looked up with the app version.
                Customer customer = DeviceSettings.getDevice(appVersion).getCustomer();
                loadUrl = deviceURL + "/web/public/template/schedule_selection_public/html/" + customer.getCode();
                break;
            case BROWSE_URL_CLOUD_REGISTER:
                mCookieManager.setCookie(deviceURL, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.flush();
                loadUrl = deviceURL + "/sign-up?lang=" + Locale.getDefault().toString();
                break;
            // Unlike the other types, the cookies here are set against the full login address with
            // its query, and an empty device_login cookie is added.
            case BROWSE_URL_DEVICE_REGISTER:
                loadUrl = deviceURL + "/login?lang=" + Locale.getDefault().toString();
                mCookieManager.setCookie(loadUrl, "COOKIE_LOCALE_LANG=%22" + locale + "%22");
                mCookieManager.setCookie(loadUrl, "device_login=");
                mCookieManager.flush();
                break;
            default:
                return;
        }
        if (loadUrl != null) {
            mContentView.loadUrl(loadUrl);
        }
    }

    public abstract void refreshWebView(int url_type);

    /**
     * Removes the bridge and clears history and cache on the UI queue; cookies are left in place.
     */
    public void clear() {
        mContentView.post(() -> {
            mContentView.removeJavascriptInterface("callbackObj");
            mContentView.clearHistory();
            mContentView.clearCache(true);
        });
    }

    /**
     * Cookie removal is requested at once while history and cache are cleared later on the UI
     * queue; the JavaScript bridge is kept, unlike in clearAll.
     */
    private void clearHistory() {
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                mContentView.clearHistory();
                mContentView.clearCache(true);
            }
        });
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * Combines both: cookie removal plus bridge removal and history and cache clearing; onStop
     * uses it to end a kiosk page.
     */
    public void clearAll() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                mContentView.removeJavascriptInterface("callbackObj");
                mContentView.clearHistory();
                mContentView.clearCache(true);
            }
        });
    }

    /**
     * Must run on the UI thread; the kiosk worker reaches it through runOnUiThread. Any earlier
     * countdown is replaced, so only the latest one stays referenced. The button counts down: with
     * 9,999 ms left it shows 9 + 1 = 10 seconds, with 500 ms it shows 1, and onFinish reloads the
     * same type through refreshWebView.
     */
    private void updateError(final String url, final String message) {
        mContentView.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
        viewError.setVisibility(View.VISIBLE);
        txtErrorTitle.setText(getActivity().getString(R.string.failed_to_load_page, url));
        txtErrorDesc.setText((message == null) ? "" : message);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = (millisUntilFinished / 1000) + 1;
                btnRetry.setText(getString(R.string.retry_interval, String.valueOf(seconds)));
            }

            @Override
            public void onFinish() {
                refreshWebView(urlType);
            }
        };
        countDownTimer.start();
    }

    /**
     * Logs each cookie for the site as key and value and returns the value of the last one, or
     * null when the site has none; for "a=1; b=2" it logs keys "a" and " b" and returns "2".
     */
    public String logCookies(String siteName) {

        CookieManager cookieManager = CookieManager.getInstance();
        String tocken = null;
        String cookies = cookieManager.getCookie(siteName);
        String[] temp = (cookies == null) ? new String[0] : cookies.split(";");
        for (String ar1 : temp) {
            String[] temp1 = ar1.split("=");
            tocken = (temp1.length > 1) ? temp1[1] : "";
            LoggerUtil.log("logCookies", "key " + temp1[0] + " value" + tocken);
        }
        return tocken;

    }
    /**
     * Same lookup as getCookie: the first entry containing the text wins, and its value runs from
     * the first to the second "=".
     */
    public String cookieElement(String siteName, String CookieElement) {
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        String[] temp = (cookies == null) ? new String[0] : cookies.split(";");
        for (String ar1 : temp) {
            if (ar1.contains(CookieElement)) {
                String[] temp1 = ar1.split("=");
                CookieValue = (temp1.length > 1) ? temp1[1] : "";
                break;
            }
        }
        return CookieValue;
    }

    /**
     * Notices sent to the owner: onOpenWebView from onStart, onCloseWebView from onStop,
     * updateAttendant after a kiosk page is cleared, and hideAttendentOperaion before a kiosk
     * sign-in starts.
     */
    public interface WebViewCallback {
        void onOpenWebView();

        void onCloseWebView();

        void updateAttendant(boolean isAttendant);

        void hideAttendentOperaion();
        void onLogoutWebview();
    }
}
