/*
 * Tests registration as MainActivity starts it on a fresh install, against a CloudServer started
 * on a free port for each test, plus a StandardServer in one test. registrationIntent builds
 * MainActivity and waits until it starts an activity for result; open builds RegistrationActivity
 * from that intent. view, click and registerWithToken then act on the topmost
 * RegistrationViewFragment. Every controller that is built is recorded, so tearDown can pause,
 * stop and destroy it before the server stops. Tests check the result code and extras, the stored
 * AppSettings and DeviceSettings, and the error text shown. Where registration connects to the
 * server, they answer the certificate trust dialog first.
 */
package com.pelnenor.registrationutils.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.ui.MainActivity;
import com.pelnenor.registrationutils.R;
import com.pelnenor.registrationutils.fragment.RegistrationViewFragment;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standardserver.StandardServer;

/**
 * Registration as MainActivity starts it on a fresh install, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private ActivityController<MainActivity> main;
    /**
     * Holds every activity controller built in a test, in creation order, for tearDown and for the
     * mid-test reset in browserLoginLinksBackAndRegisters.
     */
    private final java.util.List<ActivityController<?>> controllers = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Settings are reset before each test, so MainActivity always sees an unregistered device
        // and opens registration.
        DeviceSettings.reset(context);
        cloud = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        // screens left started would still answer certificate events of the next test
        for (ActivityController<?> controller : controllers) {
            // The pause, stop, destroy order follows the activity lifecycle; destroy is the last
            // call.
            controller.pause().stop().destroy();
        }
        cloud.stop();
    }

    /** Starts the app and returns the registration intent its start-up opens. */
    private Intent registrationIntent(Intent launch) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        controllers.add(main);
        // Start-up may post its work, so the looper is pumped until a started-for-result intent
        // appears. peek leaves the intent in place, and the get on the next line takes it.
        assertTrue(waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null));
        return shadowOf(main.get()).getNextStartedActivityForResult().intent;
    }

    private RegistrationActivity open(Intent intent) {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The view of the registration screen on top (screens are stacked in the view holder). */
    private <T extends android.view.View> T view(RegistrationActivity activity, int id) {
        androidx.fragment.app.Fragment top = null;
        // Keeps the last RegistrationViewFragment in the manager's list, which is the most
        // recently added screen. If there is none, top stays null and requireView fails.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            top = fragment instanceof RegistrationViewFragment ? fragment : top;
        }
        return top.requireView().findViewById(id);
    }

    private void click(RegistrationActivity activity, int id) {
        view(activity, id).performClick();
        // idle() runs the work the click posts, so the next lookup sees the screen the click
        // brought up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void registerWithToken(RegistrationActivity activity, String url, String token) {
        // The fields are looked up after this click, on whichever RegistrationViewFragment is on
        // top once it has run.
        click(activity, R.id.btn_on_premises);
        ((EditText) view(activity, R.id.edit_server_url)).setText(url);
        ((EditText) view(activity, R.id.edit_token)).setText(token);
        click(activity, R.id.btn_register);
    }

    /** Answers the trust dialog for the stand-in's self-signed certificate, when it is asked. */
    private void answerTrustDialog(int button) throws Exception {
        // The connection runs off the main thread, so the test waits until an AlertDialog is the
        // latest dialog and is showing.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The details text must include a SHA-256 fingerprint line.
        assertTrue(((TextView) dialog.findViewById(R.id.text_certificate_details)).getText().toString().contains("SHA-256"));
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private boolean showsError(RegistrationActivity activity, int message) {
        // The whole error text must match the string resource exactly; a message that only
        // contains it does not count.
        return ((TextView) view(activity, R.id.text_registration_error)).getText().toString().equals(context.getString(message));
    }

    @Test
    public void registersWithServerUrlAndTrustedToken() throws Exception {
        // Registered before the app connects, so the token is accepted.
        cloud.addRegistrationToken("TOKEN-1");
        RegistrationActivity activity = open(registrationIntent(new Intent()));
        registerWithToken(activity, cloud.host(), "TOKEN-1");
        answerTrustDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(activity::isFinishing));
        assertEquals(RegistrationActivity.RESULT_REGISTER_OK, shadowOf(activity).getResultCode());
        // A token registration returns an empty string for the V4 database file URI, not a missing
        // extra.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra(RegistrationActivity.INTENT_FLAG_V4_DB_FILE_URI));
        assertTrue(DeviceSettings.isRegistered());
        assertEquals(cloud.host(), AppSettings.getRemoteURL(context));
        // Accepting the certificate leaves its signatures stored in AppSettings.
        assertNotNull(AppSettings.getCertificateSignatures(context));
    }

    @Test
    public void rejectedCertificateStopsRegistration() throws Exception {
        cloud.addRegistrationToken("TOKEN-1");
        RegistrationActivity activity = open(registrationIntent(new Intent()));
        registerWithToken(activity, cloud.host(), "TOKEN-1");
        // Declining the certificate ends the attempt with the connection error and leaves the
        // device unregistered.
        answerTrustDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> showsError(activity, R.string.can_not_connect_with_the_server)));
        assertFalse(DeviceSettings.isRegistered());
    }

    @Test
    public void emptyUrlAndWrongTokenAreRefused() throws Exception {
        RegistrationActivity activity = open(registrationIntent(new Intent()));
        // An empty URL is refused before any connection, so no trust dialog appears and the error
        // is checked at once.
        registerWithToken(activity, "", "TOKEN-1");
        assertTrue(showsError(activity, R.string.server_url_empty));
        ((EditText) view(activity, R.id.edit_server_url)).setText(cloud.host());
        ((EditText) view(activity, R.id.edit_token)).setText("WRONG");
        click(activity, R.id.btn_register);
        // A wrong token still needs a connection, so the trust dialog comes up again before the
        // server refuses the token.
        answerTrustDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> showsError(activity, R.string.registration_token_invalid)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void browserLoginLinksBackAndRegisters() throws Exception {
        cloud.addUser("admin", "Secret1");
        // The browser must be installed before the login button is clicked, so the https view
        // intent can resolve.
        installBrowser();

        RegistrationActivity activity = open(registrationIntent(new Intent()));
        click(activity, R.id.btn_on_premises);
        ((EditText) view(activity, R.id.edit_server_url)).setText(cloud.host());
        click(activity, R.id.btn_login_register);
        String loginUrl = shadowOf(activity).getNextStartedActivity().getDataString();
        // The login URL carries the language and, at its end, the scheme and host the server links
        // back to.
        assertTrue(loginUrl, loginUrl.startsWith(cloud.url() + "/login?lang=") && loginUrl.endsWith("&scheme=ncheck&host=visitorLite"));

        // the browser: open the login page, log in, follow the server's link back to the app
        OkHttpClient browserClient = new OkHttpClient.Builder().sslSocketFactory(trustAll().getSocketFactory(), TRUST_ALL)
                .hostnameVerifier((h, s) -> true).followRedirects(false).build();
        java.util.List<String> setCookies = browserClient.newCall(new Request.Builder().url(loginUrl).build()).execute().headers("Set-Cookie");
        StringBuilder cookies = new StringBuilder();
        String csrf = null;
        for (String cookie : setCookies) {
            String pair = cookie.split(";")[0];
            cookies.append(pair).append("; ");
            // The CSRF value is taken from the XSRF-TOKEN cookie, split as "XSRF-TOKEN=abc" into
            // "abc"; csrf stays null if no such cookie is sent.
            if (pair.startsWith("XSRF-TOKEN=")) {
                csrf = pair.substring("XSRF-TOKEN=".length());
            }
        }
        Response login = browserClient.newCall(new Request.Builder().url(cloud.url() + "/login").header("Cookie", cookies.toString())
                .post(new FormBody.Builder().add("username", "admin").add("password", "Secret1").add("_csrf", csrf).build()).build()).execute();
        String link = login.header("Location");
        assertTrue(link, link.startsWith("ncheck://visitorLite/registerdevice?"));

        // Destroying the first screens and resetting the settings makes the link land on a fresh
        // install, as a new app start would.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        DeviceSettings.reset(context);
        // MainActivity is launched with the link as an ACTION_VIEW intent, and its start-up has to
        // pass the link on to registration.
        RegistrationActivity linked = open(registrationIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        answerTrustDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(linked::isFinishing));
        assertEquals(RegistrationActivity.RESULT_REGISTER_OK, shadowOf(linked).getResultCode());
        assertTrue(DeviceSettings.isRegistered());
    }

    @Test
    public void cloudSignUpOpensTheSignUpPage() throws Exception {
        RegistrationActivity activity = open(registrationIntent(new Intent()));
        installBrowser();
        // The browser is installed after the screen opens; it only has to be present before the
        // click.
        click(activity, R.id.btn_cloud_signup);
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        // Sign-up goes to the cloud URL from BuildConfig, not to the local server.
        assertTrue(url, url.startsWith("https://" + com.pelnenor.ncheckcloud.BuildConfig.VM_NET_CLOUD_URL + "/sign-up?lang="));
    }

    @Test
    public void registersWithStandardServerCredentials() throws Exception {
        StandardServer standard = StandardServer.start(0);
        // try/finally stops the standard server even when an assertion fails.
        try {
            standard.addUser("ada", "Secret1", "Ada", "Lovelace");
            // The V4 flag is added to the forwarded intent before RegistrationActivity is built,
            // so the V4 option is enabled.
            Intent intent = registrationIntent(new Intent()).putExtra(RegistrationActivity.INTENT_V4_ENABLED, true);
            RegistrationActivity activity = open(intent);
            click(activity, R.id.btn_v4);
            ((EditText) view(activity, R.id.edit_v4_server_url)).setText(standard.url());
            ((EditText) view(activity, R.id.edit_v4_username)).setText("ada");
            ((EditText) view(activity, R.id.edit_v4_password)).setText("Secret1");
            click(activity, R.id.btn_v4_register);
            assertTrue(waitFor(activity::isFinishing));
            assertEquals(RegistrationActivity.RESULT_REGISTER_OK, shadowOf(activity).getResultCode());
            assertTrue(AppSettings.isV4Registration(context) && V4SettingsUtil.isSettingsFound());
        } finally {
            standard.stop();
        }
    }

    @Test
    public void standaloneModeIsReported() throws Exception {
        Intent intent = registrationIntent(new Intent()).putExtra(RegistrationActivity.INTENT_STANDALONE_ENABLED, true);
        RegistrationActivity activity = open(intent);
        click(activity, R.id.btn_standalone);
        // Standalone mode sets its result right after the click, so no waiting is needed.
        assertEquals(RegistrationActivity.RESULT_REGISTER_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(RegistrationActivity.INTENT_STANDALONE_MODE, false));
    }

    @Test
    public void leavingRegistrationExitsTheApp() throws Exception {
        Intent intent = registrationIntent(new Intent());
        RegistrationActivity activity = open(intent);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(RegistrationActivity.RESULT_REGISTER_BACK, shadowOf(activity).getResultCode());
        // Robolectric does not deliver the result to MainActivity, so it is handed over by hand; a
        // back result must finish the app.
        shadowOf(main.get()).receiveResult(intent, RegistrationActivity.RESULT_REGISTER_BACK, null);
        assertTrue(main.get().isFinishing());
    }

    private void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // Registers an activity with a VIEW, DEFAULT, https filter so that https view intents
        // resolve to it. addActivityIfNotPresent keeps repeat calls from adding it twice.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Polls for up to 20 s of wall-clock time, idling the main looper and then sleeping 20 ms each
     * round. It returns false on timeout, so the caller's assertTrue fails instead of hanging.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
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

    /**
     * Accepts any server chain and reports no accepted issuers. It is used only by the OkHttp
     * client that plays the browser against the server's certificate.
     */
    private static final javax.net.ssl.X509TrustManager TRUST_ALL = new javax.net.ssl.X509TrustManager() {
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[0];
        }
    };

    private static javax.net.ssl.SSLContext trustAll() throws Exception {
        javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
        sslContext.init(null, new javax.net.ssl.TrustManager[]{TRUST_ALL}, null);
        return sslContext;
    }
}
