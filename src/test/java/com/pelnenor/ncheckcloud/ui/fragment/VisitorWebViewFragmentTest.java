/*
 * Tests VisitorWebViewFragment under Robolectric against a CloudServer started on a free port for
 * each test. setUp registers the device with a registration token, so AppSettings holds the
 * server's host and the device login. It then builds an AppCompatActivity carrying person id 1,
 * and each test adds a fragment of one browse type to it. Tests read the shadow web view's last
 * loaded URL, call the page bridge "callbackObj" by reflection, and hand SSL, resource and file
 * chooser events straight to the web view's clients. They also fetch the same pages over HTTPS
 * with a trust-all socket factory, to check that the server answers them as the web view would see
 * them. waitFor pumps the main looper while it polls, so work the fragment posts can run between
 * checks.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.util.AppPreferences;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;
import com.pelnenor.webcontrolpanelutil.R;
import com.pelnenor.webcontrolpanelutil.fragment.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cloudserver.CloudServer;
import cloudserver.ControlPanelPages;

/**
 * The web control panel and visitor pages of the cloud stand-in in VisitorWebViewFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorWebViewFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private AppCompatActivity activity;
    /**
     * Single slot that trustAll's checkServerTrusted fills with the leaf certificate of the most
     * recent handshake made through open. It stays null until some HTTPS request has been made,
     * which is why sslErrorLetsTheUserContinue does a GET before building its SslError.
     */
    private final X509Certificate[] serverCertificate = new X509Certificate[1];

    /**
     * Accepts any server chain and reports no accepted issuers, so connections from open reach the
     * server's certificate without any trust store. Its only side effect is recording chain[0].
     */
    private final X509TrustManager trustAll = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            serverCertificate[0] = chain[0];
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; cloud.url() and cloud.host() give the address
        // it actually bound.
        cloud = CloudServer.start(0);
        com.pelnenor.commonutils.util.AppStorageUtil.initialize(context, "NCheck5");
        // The token must be known to the server before registerDevice presents it, or registration
        // is refused.
        cloud.addRegistrationToken("TOKEN-1");
        DeviceSettings.initialize(context, Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME,
                PeripheralConfiguration.AuthenticationMode.IDENTIFICATION, new IdDataSubType[]{});
        // After this call AppSettings.getRemoteURL returns the server host, which deviceUrl builds
        // every expected URL on.
        DeviceControllerUtil.registerDevice(context, cloud.url(), "TOKEN-1",
                DeviceSettings.getNewDevice(BuildConfig.VERSION_NAME, Application.valueOf(BuildConfig.APP_TYPE), new IdDataSubType[]{}), null, null);
        // The person id 1 put in the launch intent is what appears as pid=1 in the visitor pass
        // URL checked later.
        activity = Robolectric.buildActivity(AppCompatActivity.class, new Intent().putExtra(WebViewFragment.PARAMTER_PERSON_ID, 1L)).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port, and each test then starts a fresh server with no
        // accounts or tokens left over.
        cloud.stop();
    }

    /**
     * commitNow attaches the fragment synchronously, so getView() and the web view exist as soon
     * as this returns.
     */
    private VisitorWebViewFragment show(int type, Long appointmentId) {
        VisitorWebViewFragment fragment = VisitorWebViewFragment.newInstance(type, true, appointmentId);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Only valid once the fragment's view has been created; before that, getView() is null and
     * this throws.
     */
    private ShadowWebView web(WebViewFragment fragment) {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.web_view));
    }

    /**
     * Redirects are not followed, so a 302 and its Location header come back to the caller. A
     * non-null form writes its body at once; because setDoOutput is set, HttpURLConnection sends
     * the request as a POST. cookies is a raw Cookie header value, for example "SESSION=a; XSRF=b;
     * ".
     */
    private HttpsURLConnection open(String url, String cookies, String form) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustAll}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new java.net.URL(url).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier((h, s) -> true);
        connection.setInstanceFollowRedirects(false);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        return connection;
    }

    /** GET of a page with the given cookies, as the web view would send them; returns status and body. */
    private String[] get(String url, String cookies) throws Exception {
        // The body is read only on status 200. Any other status gives an empty body, so a redirect
        // to the login page returns {"302", ""}.
        HttpsURLConnection connection = open(url, cookies, null);
        int code = connection.getResponseCode();
        return new String[]{String.valueOf(code), code == 200 ? new String(connection.getInputStream().readAllBytes(), "UTF-8") : ""};
    }

    /** Logs in with the login page's form and returns the page at url on that session. */
    private String loggedInPage(String url, String user, String password) throws Exception {
        // The first GET to /login opens a session. Every Set-Cookie value is cut at its first ';',
        // so "SESSION=abc; Path=/; Secure" contributes "SESSION=abc; ". The status line's header
        // key is null, and equalsIgnoreCase(null) is false, so that entry is skipped.
        HttpsURLConnection login = open(deviceUrl() + "/login", null, null);
        String body = new String(login.getInputStream().readAllBytes(), "UTF-8");
        StringBuilder cookies = new StringBuilder();
        for (java.util.Map.Entry<String, java.util.List<String>> header : login.getHeaderFields().entrySet()) {
            for (String cookie : "Set-Cookie".equalsIgnoreCase(header.getKey()) ? header.getValue() : new java.util.ArrayList<String>()) {
                cookies.append(cookie.split(";")[0]).append("; ");
            }
        }
        // The token is taken from the hidden form field, and this pattern only matches when the
        // attributes appear in exactly this order: name, type, value.
        Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(body);
        assertTrue(csrf.find());
        // User and password go into the form body as given, without URL encoding, so they must not
        // contain characters such as '&' or '='.
        HttpsURLConnection post = open(deviceUrl() + "/login", cookies.toString(),
                "username=" + user + "&password=" + password + "&_csrf=" + csrf.group(1));
        // A successful login answers with a redirect to /controlpanel. Checking this first means a
        // failed login stops here instead of surfacing later as a wrong page.
        assertEquals("/controlpanel", post.getHeaderField("Location"));
        String[] page = get(url, cookies.toString());
        assertEquals("200", page[0]);
        return page[1];
    }

    private String deviceUrl() {
        return "https://" + AppSettings.getRemoteURL(context);
    }

    @Test
    public void kioskLogsTheDeviceInAndOpensTheBookingPage() throws Exception {
        // The kiosk logs the device in first and only then loads the booking page, so the URL is
        // polled instead of read right away.
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_KIOSK, null);
        String bookingPage = deviceUrl() + "/web/public/template/booking_page_job_selection/html";
        assertTrue(waitFor(() -> bookingPage.equals(web(fragment).getLastLoadedUrl())));
        // the web view shares the session the device logged in with
        String[] page = get(bookingPage, CookieManager.getInstance().getCookie(bookingPage));
        assertEquals("200", page[0]);
        // The form action checks that the body is the booking page itself, not a login page
        // returned with status 200.
        assertTrue(page[1].contains("action=\"/web/public/booking\""));
    }

    @Test
    public void failedKioskLoginRetriesAfterTheCountdown() throws Exception {
        // a password the control panel does not know yet
        AppPreferences.getPreferences(context).edit()
                .putString(context.getString(com.pelnenor.commonutils.R.string.device_password_key), "Changed1").commit();
        // With the stored password changed, the device login is refused and the fragment shows its
        // error view instead of a page.
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_KIOSK, null);
        TextView desc = fragment.getView().findViewById(R.id.text_error_desc);
        assertTrue(waitFor(() -> desc.isShown()));
        assertEquals(context.getString(R.string.invalid_user_password), desc.getText().toString());
        TextView retry = fragment.getView().findViewById(R.id.btn_refresh);
        // All non-digits are stripped from the retry label, so a label holding 10 yields seconds =
        // 10.
        int seconds = Integer.parseInt(retry.getText().toString().replaceAll("\\D", ""));
        // Four seconds of looper time run four countdown ticks, so the label must then show
        // seconds - 4, for example 10 becomes 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(context.getString(R.string.retry_interval, String.valueOf(seconds - 4)), retry.getText().toString());
        // The account now matches the stored password, so the next automatic retry succeeds.
        ControlPanelPages.addAccount(AppSettings.getDeviceUserName(context), "Changed1", "USER");
        // Six more seconds brings the total to 10, which assumes the countdown started at no more
        // than 10 seconds so that a retry has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(waitFor(() -> (deviceUrl() + "/web/public/template/booking_page_job_selection/html").equals(web(fragment).getLastLoadedUrl())));
    }

    @Test
    public void loginPageHandsTheUserRolesToTheApp() throws Exception {
        boolean[] attendant = new boolean[1];
        boolean[] closed = new boolean[1];
        // The fragment is not added through show here, because the callback has to be set before
        // the fragment is attached.
        VisitorWebViewFragment fragment = VisitorWebViewFragment.newInstance(WebViewFragment.BROWSE_URL_LOGIN, true, null);
        fragment.setCallback(new WebViewFragment.WebViewCallback() {
            public void onOpenWebView() {
            }

            public void onCloseWebView() {
            }

            public void updateAttendant(boolean isAttendant) {
                attendant[0] = isAttendant;
            }

            public void hideAttendentOperaion() {
            }

            public void onLogoutWebview() {
                closed[0] = true;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The login URL carries the language as a query parameter after /login?lang=.
        assertTrue(web(fragment).getLastLoadedUrl().startsWith(deviceUrl() + "/login?lang="));
        // Fetched with no cookies, this shows that the login page is open without a session.
        assertEquals("200", get(web(fragment).getLastLoadedUrl(), null)[0]);
        // what the control panel page calls once the attendant has logged in
        Object bridge = web(fragment).getJavascriptInterface("callbackObj");
        // The bridge's class is not visible to the test, so the method is found by name. The JSON
        // gives the role that the test expects to be stored.
        bridge.getClass().getMethod("setOauthUserRoles", String.class).invoke(bridge, "{\"currentRole\":\"VISITOR_ADMIN\"}");
        assertEquals("VISITOR_ADMIN", AppSettings.getAttendantRole(context));
        // The role has to reach both the attendant callback and the logout callback; either one
        // missing fails the test.
        assertTrue(attendant[0] && closed[0]);
    }

    @Test
    public void kioskPageOpensOnTheUiThreadOnceTheRolesArrive() throws Exception {
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_KIOSK, null);
        String bookingPage = deviceUrl() + "/web/public/template/booking_page_job_selection/html";
        assertTrue(waitFor(() -> bookingPage.equals(web(fragment).getLastLoadedUrl())));
        ((WebView) fragment.getView().findViewById(R.id.web_view)).loadUrl("about:blank");
        Object bridge = web(fragment).getJavascriptInterface("callbackObj");
        // the page calls the bridge on the JavaBridge thread, not on the UI thread
        Thread javaBridge = new Thread(() -> {
            try {
                bridge.getClass().getMethod("setOauthUserRoles", String.class).invoke(bridge, "{\"currentRole\":\"VISITOR_ADMIN\"}");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        javaBridge.start();
        // join ensures that the bridge call has returned before the assertions below run.
        javaBridge.join();

        // The URL is still blank after the call, so the bridge posted the load to the main looper
        // instead of loading on its own thread. Only idle() runs it, and the base URL deviceUrl()
        // + "/" then loads.
        assertEquals("about:blank", web(fragment).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(deviceUrl() + "/", web(fragment).getLastLoadedUrl());
    }

    @Test
    public void visitorPageCaptureCallsMeetTheAppAndAreAnswered() throws Exception {
        // A VISITOR_ADMIN account is needed to log in to the control panel page that the web view
        // points at.
        ControlPanelPages.addAccount("host", "Secret1", "VISITOR_ADMIN");
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_URL_VISITOR_PASS, null);
        // pid=1 comes from the activity intent; the #visitor-management fragment stays on the
        // client side.
        assertEquals(deviceUrl() + "/controlpanel?op=pass&pid=1#visitor-management", web(fragment).getLastLoadedUrl());
        // The fragment part is dropped here because a URL fragment is never sent to the server.
        String page = loggedInPage(deviceUrl() + "/controlpanel?op=pass&pid=1", "host", "Secret1");
        Object bridge = web(fragment).getJavascriptInterface("callbackObj");
        // Each callbackObj.name( found in the page must match a public bridge method annotated
        // @JavascriptInterface, because WebView hides methods without that annotation from page
        // scripts.
        Matcher calls = Pattern.compile("callbackObj\\.(\\w+)\\(").matcher(page);
        int count = 0;
        while (calls.find()) {
            boolean exposed = false;
            for (Method method : bridge.getClass().getMethods()) {
                exposed |= method.getName().equals(calls.group(1)) && method.isAnnotationPresent(JavascriptInterface.class);
            }
            assertTrue(calls.group(1), exposed);
            count++;
        }
        // Requiring at least four calls stops a page with no bridge calls from passing the loop
        // without any check.
        assertTrue(count >= 4);
        // These are the page functions the app calls back with captured data.
        assertTrue(page.contains("function readDataFromClientReturn(") && page.contains("function resultFunction("));
        bridge.getClass().getMethod("captureRFID").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        // captureRFID only posts work to the UI thread; after idle(), the RFID capture dialog has
        // to be in the fragment manager under its tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RFIDCaptureDialogFragmentID"));
        fragment.onRFIDCapture("04A1B2");
        // A captured value of 04A1B2 comes back to the page as a readDataFromClientReturn call
        // with type "rfid".
        assertEquals("javascript:readDataFromClientReturn(\"rfid\",\"04A1B2\")", web(fragment).getLastEvaluatedJavascript());
    }

    @Test
    public void appointmentBookingAndSignUpPagesLoad() throws Exception {
        // Appointment 7 must show up as appointment_id=7 in the dashboard URL.
        ControlPanelPages.addAppointment(7, "Grace", "Ada", "10:00");
        assertEquals(deviceUrl() + "/dashboard?appointment_id=7#visit-management",
                web(show(WebViewFragment.BROWSE_URL_VISITOR_APPOINTMENT, 7L)).getLastLoadedUrl());
        String booking = web(show(WebViewFragment.BROWSE_URL_COMMON_BOOKING_PAGE, null)).getLastLoadedUrl();
        assertEquals(deviceUrl() + "/web/public/template/schedule_selection_public/html/cloud", booking);
        // The public booking page is fetched without cookies, so it must not need a login.
        assertTrue(get(booking, null)[1].contains("Cloud stand-in"));
        String signUp = web(show(WebViewFragment.BROWSE_URL_CLOUD_REGISTER, null)).getLastLoadedUrl();
        assertEquals("200", get(signUp, null)[0]);
    }

    /** Hands the error to the login page's web view client; the flag turns true if it proceeds. */
    private boolean[] sslError(SslError error) {
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_URL_LOGIN, null);
        boolean[] proceeded = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        web(fragment).getWebViewClient().onReceivedSslError((WebView) fragment.getView().findViewById(R.id.web_view), handler, error);
        return proceeded;
    }

    @Test
    public void sslErrorLetsTheUserContinue() throws Exception {
        get(deviceUrl() + "/login", null);
        boolean[] proceeded = sslError(new SslError(SslError.SSL_UNTRUSTED, serverCertificate[0], deviceUrl() + "/login"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("The certificate authority is not trusted."));
        // The positive button continues; idle() runs what the click posts before the flag is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
    }

    @Test
    public void hostnameMismatchOfATrustedCertificateIsPutToTheUser() throws Exception {
        // A default TrustManagerFactory initialised with a null KeyStore uses the platform's
        // trusted certificates. The loop takes the first accepted issuer that also passes
        // checkServerTrusted on its own with the "ECDH_RSA" auth type. The error below is then a
        // host name mismatch on a certificate that is trusted.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
        X509Certificate trusted = null;
        for (X509Certificate certificate : system.getAcceptedIssuers()) {
            try {
                system.checkServerTrusted(new X509Certificate[]{certificate}, "ECDH_RSA");
                trusted = certificate;
                break;
            } catch (java.security.cert.CertificateException e) {
                // not usable as a server certificate here
            }
        }
        assertNotNull(trusted);
        boolean[] proceeded = sslError(new SslError(SslError.SSL_IDMISMATCH, trusted, deviceUrl() + "/login"));
        // The handler must not be allowed to proceed before the user has answered the dialog.
        assertFalse(proceeded[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("The certificate Hostname mismatch."));
    }

    @Test
    public void failedImageLeavesThePageShown() throws Exception {
        // The failing request is for an image, not the main frame, so the fragment must keep the
        // page visible and the error view hidden.
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_URL_LOGIN, null);
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(deviceUrl() + "/images/logo.png");
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        };
        web(fragment).getWebViewClient().onReceivedError((WebView) fragment.getView().findViewById(R.id.web_view), image, new WebResourceError() {
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            public CharSequence getDescription() {
                return "net::ERR_FILE_NOT_FOUND";
            }
        });
        assertFalse(fragment.getView().findViewById(R.id.view_error).isShown());
        assertTrue(fragment.getView().findViewById(R.id.web_view).isShown());
    }

    @Test
    public void imageUploadChooserAnswersThePage() throws Exception {
        VisitorWebViewFragment fragment = show(WebViewFragment.BROWSE_URL_LOGIN, null);
        Uri[][] chosen = new Uri[1][];
        web(fragment).getWebChromeClient().onShowFileChooser((WebView) fragment.getView().findViewById(R.id.web_view),
                value -> chosen[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        // nothing chosen: the page is answered with no files
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Length 0, and not null, shows that a cancelled chooser answers the page with an empty
        // array.
        assertEquals(0, chosen[0].length);
    }

    /**
     * Polls for up to 20 s of wall-clock time, idling the main looper and then sleeping 20 ms each
     * round. It returns false on timeout, so the caller's assertTrue fails instead of hanging.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
