/*
 * Starts MainActivity under Robolectric and follows the start-up from its first screen onward.
 * Depending on the prepared state, the start-up sends a fresh install to registration, asks about
 * permissions, asks for a database key, or reaches the main fragment. setUp clears the static
 * device settings. The helpers then prepare a registration, either only in local settings or
 * through StartApp against a running CloudServer, and grant permissions before the activity is
 * built. The tests poll the UI through StartApp helpers, because each start-up step finishes
 * asynchronously. tearDown destroys the activity. Tests that start a server stop it in a finally
 * block.
 */
package com.pelnenor.ncheckcloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.NFCUtil;
import com.pelnenor.ncheckcloud.TestFaces;
import com.pelnenor.webcontrolpanelutil.fragment.WebViewFragment;
import com.pelnenor.ncheckcloud.ui.fragment.V5Fragment;
import com.pelnenor.registrationutils.activity.RegistrationActivity;
import com.pelnenor.splashutils.R;
import com.pelnenor.splashutils.fragment.EncryptionKeyFragment;
import com.pelnenor.splashutils.fragment.SplashFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Device settings are static and outlive a test's preferences.
        DeviceSettings.reset(context);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void grantPermissions() {
        // Granting camera, location and notification permissions up front keeps the start-up from
        // stopping at the permission request.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * A device that the start-up counts as registered, without a server.
     */
    private void registerLocally() {
        // Empty lists for restricted locations and device settings are set explicitly rather than
        // left unset on the view.
        DeviceView deviceView = new DeviceView();
        deviceView.setDevice(StartApp.newDevice(context));
        deviceView.getDevice().setDeviceId(1L);
        deviceView.setRestrictedLocation(new ArrayList<>());
        deviceView.setDeviceSettings(new ArrayList<>());
        DeviceSettings.registerDevice(deviceView);
    }

    /** Registers with the token as the registration screen does, then starts the app up to its main screen. */
    private void startToTheMainScreen(String serverUrl, String token) throws InterruptedException {
        StartApp.register(context, serverUrl, token);
        grantPermissions();
        // Marking the default database password as accepted skips the key dialog.
        // newDatabasePasswordMustBeStrong does not make this call, and there that dialog does
        // appear.
        AppSettings.defaultDBPasswordAccepted(context, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The stand-in's certificate is self-signed: the user trusts it once.
        assertTrue(StartApp.waitFor(() -> StartApp.find("Continue") != null, 20_000));
        StartApp.click("Continue");
        // The main screen is reached once the fragment tagged MAIN_FRAGMENT exists. Each wait
        // allows up to 20 s.
        assertTrue(StartApp.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT") != null, 20_000));
    }

    @Test
    public void freshInstallOpensRegistration() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration is opened for a result, so the test polls the started-for-result queue
        // rather than the plain started-activity queue.
        assertTrue(StartApp.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null, 10_000));
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        // The extras tell the registration screen the application type and the scheme and host it
        // is reached by.
        assertEquals("VISITOR_CONTROL_LITE", intent.getStringExtra(SplashFragment.APPLICATION_TYPE));
        assertEquals("ncheck", intent.getStringExtra(SplashFragment.INTENT_SCHEME));
        assertEquals("visitorLite", intent.getStringExtra(SplashFragment.INTENT_HOST));
    }

    @Test
    public void registeredDeviceOpensMainScreenWhereAPersonWithoutAVisitIsToldSo() throws Exception {
        CloudServer server = CloudServer.start(0);
        try {
            BufferedImage face = TestFaces.face(java.awt.Color.RED, java.awt.Color.BLUE);
            server.addPerson("Ada", "Lovelace", "E1", "ada@example.com", TestFaces.encode(face, "png"));
            // The token has no person tied to it, so the device is not personal. Ada is only a
            // known face, with no appointment.
            server.addRegistrationToken("TOKEN-1");
            startToTheMainScreen(server.url(), "TOKEN-1");
            V5Fragment main = (V5Fragment) controller.get().getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");

            // Ada's face is known, but she has no visit today.
            main.onFaceCaptureCompleted(Bitmap.createBitmap(face.getRGB(0, 0, 96, 96, null, 0, 96), 96, 96, Bitmap.Config.ARGB_8888));
            assertTrue(StartApp.waitFor(() -> context.getString(com.pelnenor.ncheckcloud.R.string.no_visit_found)
                    .equals(ShadowToast.getTextOfLatestToast()), 10_000));
            // The main fragment stays resumed after the toast, so this outcome does not take the
            // user away from the capture screen.
            assertTrue(main.isResumed());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelOnThePermissionExplanationClosesTheApp() throws Exception {
        registerLocally();
        // Making Android report that a camera rationale should be shown leads the start-up to the
        // explanation dialog instead of the permission request.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(StartApp.waitFor(() -> StartApp.find("Cancel") != null, 10_000));
        StartApp.click("Cancel");
        // isFinishing is true right after the click, so the activity is closed synchronously by
        // the dialog's cancel.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void newDatabasePasswordMustBeStrong() throws Exception {
        registerLocally();
        grantPermissions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(StartApp.waitFor(() -> StartApp.find(context.getString(R.string.keep_default_password)) != null, 10_000));
        android.view.View dialog = StartApp.find(context.getString(R.string.keep_default_password)).getRootView();
        android.widget.TextView password = dialog.findViewById(R.id.text_password);
        android.widget.TextView confirm = dialog.findViewById(R.id.text_confirm_password);
        // "visitor1" is rejected and "Visitor1" is accepted. The two differ only in a capital
        // letter, and only the second becomes the encryption key.
        password.setText("visitor1");
        confirm.setText("visitor1");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(context.getString(R.string.password_strength_not_enough), String.valueOf(password.getError()));
        password.setText("Visitor1");
        confirm.setText("Visitor1");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(StartApp.waitFor(() -> "Visitor1".equals(AppSettings.getEncryptionKey(context)), 5_000));
    }

    @Test
    public void recreatedActivityHandsItsCallbacksToTheRestoredSplash() throws Exception {
        registerLocally();
        grantPermissions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The recreate happens only after the LOGIN fragment exists, so there is a restored splash
        // to hand callbacks to.
        assertTrue(StartApp.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("LOGIN") != null, 10_000));
        controller.recreate();
        // The restored key dialog is dropped and the restored splash, given its callbacks again,
        // opens a new one.
        StartApp.idle(1000);
        // Counting EncryptionKeyFragment instances shows that the dropped dialog and the new one
        // are not both present.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof EncryptionKeyFragment).count());
        // The checks go on through this host: the data service step finds no server.
        StartApp.click(context.getString(R.string.keep_default_password));
        StartApp.click(context.getString(android.R.string.ok));
        // Either message shows that the start-up went on through the recreated host after the key
        // was accepted.
        assertTrue(StartApp.waitFor(() -> StartApp.find(context.getString(R.string.failed_to_initialie_dataservice)) != null
                || StartApp.find(context.getString(R.string.retry)) != null, 20_000));
    }

    @Test
    public void leftSplashDoesNotRetryTheNetworkCheckOnItsOwn() throws Exception {
        CloudServer server = CloudServer.start(0);
        server.addRegistrationToken("TOKEN-1");
        StartApp.register(context, server.url(), "TOKEN-1");
        // The server is stopped right after registration, so the network check at start-up fails
        // and offers Retry.
        server.stop();
        grantPermissions();
        AppSettings.defaultDBPasswordAccepted(context, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(StartApp.waitFor(() -> StartApp.find(context.getString(R.string.retry)) != null, 20_000));
        // The user leaves the screen before the 10 s retry.
        controller.pause();
        // Idling 11 s passes the 10 s retry delay while the activity is paused. No "retrying"
        // toast means the paused screen does not retry by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotEquals(context.getString(R.string.retrying), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalMenuOpensTheSecondaryScreensAndExportsDiagnosticData() throws Exception {
        PersonalCloud cloud = new PersonalCloud();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            startToTheMainScreen(cloud.server.url(), "personal");
            MainActivity activity = controller.get();
            // A PopupMenu supplies a Menu for the options callbacks, since Robolectric shows no
            // action bar menu here.
            Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            Map<Integer, Class<?>> screens = Map.of(com.pelnenor.ncheckcloud.R.id.action_events, EventActivity.class,
                    com.pelnenor.ncheckcloud.R.id.action_person_details, PersonDetailActivity.class,
                    com.pelnenor.ncheckcloud.R.id.action_report, ReportActivity.class,
                    com.pelnenor.ncheckcloud.R.id.action_settings, SettingsActivity.class);
            for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
                MenuItem item = menu.findItem(screen.getKey());
                // The item's title is the failure message, so a hidden entry is named in the
                // report.
                assertTrue(item.getTitle().toString(), item.isVisible());
                activity.onOptionsItemSelected(item);
                assertEquals(screen.getValue().getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }

            ByteArrayOutputStream download = new ByteArrayOutputStream();
            // The export is expected to write to the first Downloads entry. Registering an output
            // stream for that URI captures the written bytes.
            shadowOf(context.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), download);
            activity.onOptionsItemSelected(menu.findItem(com.pelnenor.ncheckcloud.R.id.action_diagnostic_data));
            // The latest toast serves as the failure message, so a failed export shows why.
            assertTrue(ShadowToast.getTextOfLatestToast(), download.size() > 0);
        } finally {
            cloud.server.stop();
        }
    }

    @Test
    public void cardsReadForTheControlPanelReachThePageWhenAndroidDeliversThem() throws Exception {
        // NFC hardware and the NFC feature are both switched on, so the adapter and the reader
        // path are available in the test.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        CloudServer server = CloudServer.start(0);
        try {
            server.addRegistrationToken("TOKEN-1");
            startToTheMainScreen(server.url(), "TOKEN-1");
            MainActivity activity = controller.get();
            Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            activity.onCreateOptionsMenu(menu);
            activity.onOptionsItemSelected(menu.findItem(com.pelnenor.ncheckcloud.R.id.action_web_control_panel));
            StartApp.idle(200);
            WebView web = activity.getSupportFragmentManager().findFragmentByTag(WebViewFragment.WEB_VIEW_FRAGMENT_TAG)
                    .getView().findViewById(com.pelnenor.webcontrolpanelutil.R.id.web_view);
            // The page's JavaScript bridge is fetched by the name it was registered under, and
            // captureRFID is invoked on it reflectively as the page would call it.
            Object bridge = shadowOf(web).getJavascriptInterface("callbackObj");
            java.lang.reflect.Method captureRFID = bridge.getClass().getMethod("captureRFID");
            captureRFID.setAccessible(true);
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            shadowOf(adapter).setEnabled(true);

            // Two different tag ids show that repeated reads each reach the page and not only the
            // first one.
            for (byte[] id : new byte[][]{{1, 2, 3, 4}, {4, 3, 2, 1}}) {
                captureRFID.invoke(bridge);
                StartApp.idle(200);
                // Tags are dispatched to the activity through a mutable intent, so the system can add the tag to it.
                assertSame(activity, shadowOf(adapter).getEnabledActivity());
                assertFalse(shadowOf(shadowOf(adapter).getIntent()).isImmutable());
                // Android pauses the activity, hands it the tag and resumes it.
                controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                        .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0))).resume();
                StartApp.idle(200);
                assertEquals("javascript:readDataFromClientReturn(\"rfid\",\"" + NFCUtil.getRFIDTAG(id) + "\")",
                        shadowOf(web).getLastEvaluatedJavascript());
                // After each delivered tag the capture dialog is gone, so the next read opens a
                // new one.
                assertNull(activity.getSupportFragmentManager().findFragmentByTag("RFIDCaptureDialogFragmentID"));
            }
        } finally {
            server.stop();
        }
    }
}
