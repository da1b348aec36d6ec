/*
 * Starts both local servers, optionally registers the device to one of them according to the mode,
 * then drives MainActivity in a loop of 500 ms main-looper idles for at most 90 s. Each pass
 * handles at most one situation, in a fixed priority: the app closing, a new permission request, a
 * launch of RegistrationActivity, a certificate "Continue" button, the database-password choice,
 * and finally the main fragment being present. The find, click and print helpers search every
 * window root known to WindowManagerGlobal, so dialogs are reached as well as the activity. Both
 * servers are stopped once the loop ends.
 */
package com.pelnenor.ncheckcloud.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.BuildConfig;
import com.pelnenor.registrationutils.activity.RegistrationActivity;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;
import com.pelnenor.registrationutils.version4.network.util.V4DeviceControllerUtil;
import com.pelnenor.registrationutils.version4.util.V4SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cloudserver.CloudServer;
import standardserver.StandardServer;

/**
 * The start command (build/start.sh), not a test: its name keeps it out of the normal test run.
 * It starts the stand-in servers on this machine, points the app's server settings at them and
 * launches MainActivity under Robolectric, printing what the screen shows at each stop and
 * answering as a user would (allow permissions, trust the stand-in's certificate, keep the default
 * database password). System property start.mode: "fresh" (a new install: the start-up ends at the
 * registration screen), "cloud" (registered by token to the cloud stand-in: the main screen) or
 * "standard" (registered to the standard-server stand-in: the attendance screen).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without the property the start-up runs as a fresh install.
        String mode = System.getProperty("start.mode", "fresh");
        Context context = RuntimeEnvironment.getApplication();
        CloudServer cloud = CloudServer.start(0);
        StandardServer standard = StandardServer.start(0);
        // Both server URLs are printed so they can be reached while the app runs.
        System.out.println("Cloud stand-in: " + cloud.url() + "   standard-server stand-in: " + standard.url() + "   mode: " + mode);
        // In cloud mode the status is printed rather than asserted, so a failed registration is
        // shown but the start-up still runs.
        if (mode.equals("cloud")) {
            cloud.addRegistrationToken("START-TOKEN");
            System.out.println("Registering with token START-TOKEN at " + cloud.url() + ": "
                    + register(context, cloud.url(), "START-TOKEN").getStatusCode());
        } else if (mode.equals("standard")) {
            // The standard mode adds a user to the standard server and registers the device with
            // that user's name and password.
            standard.addUser("ada", "Secret1", "Ada", "Lovelace");
            V4SettingsUtil.initialize(context);
            // Concatenating with "" turns a null ANDROID_ID into the text "null" instead of
            // passing null.
            new V4DeviceControllerUtil(context, standard.url(), "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "ada", "Secret1")
                    .RegisterDevice(null, "ada", "Secret1", null, "Robolectric");
            // Registration mode is set after the device is registered, like the other mode's
            // registration, before MainActivity starts.
            AppSettings.setRegistrationMode(context, true);
            System.out.println("Registered to " + standard.url() + " as user ada");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // Holds the last permission request already answered; requests are compared by identity,
        // so the same request is not answered twice.
        ShadowActivity.PermissionsRequest answered = null;
        // A deadline of 90 s, checked at the top of each pass and again after the loop.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            // Each pass first lets background steps post their results for 500 ms.
            idle(500);
            if (activity.isFinishing()) {
                System.out.println("The app has closed.");
                break;
            } else if (shadow.getLastRequestedPermission() != null && shadow.getLastRequestedPermission() != answered) {
                answered = shadow.getLastRequestedPermission();
                // Removes the pending activity started for result, so the registration check below
                // does not read it.
                shadow.getNextStartedActivityForResult();
                print("Permission request " + String.join(", ", answered.requestedPermissions), activity);
                // Grants the requested permissions on the application's shadow.
                shadowOf((android.app.Application) context).grantPermissions(answered.requestedPermissions);
                System.out.println("> allowed");
                // Pausing and resuming lets code run on resume see the granted permissions.
                controller.pause().resume();
            } else if (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().intent.getComponent() != null
                    && RegistrationActivity.class.getName().equals(shadow.peekNextStartedActivityForResult().intent.getComponent().getClassName())) {
                print("Start-up", activity);
                // The same intent is passed to a newly built RegistrationActivity, after the main
                // screen is paused and stopped.
                Intent intent = shadow.getNextStartedActivityForResult().intent;
                controller.pause().stop();
                print("Registration screen", Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get());
                break;
            } else if (find("Continue") != null) {
                print("Certificate check", activity);
                click("Continue");
                System.out.println("> Continue");
            } else if (find(context.getString(com.pelnenor.splashutils.R.string.keep_default_password)) != null) {
                print("Database password", activity);
                click(context.getString(com.pelnenor.splashutils.R.string.keep_default_password));
                click(context.getString(android.R.string.ok));
                System.out.println("> keep the default password, OK");
            } else if (activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT") != null) {
                // Extra idle time lets the main fragment load its content before it is printed.
                idle(3000);
                print("Main screen: " + activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT").getClass().getSimpleName(), activity);
                break;
            }
        }
        // True only when the loop ran out of time rather than breaking on one of the end states.
        if (System.currentTimeMillis() >= end) {
            print("Still starting after 90 s", activity);
        }
        // Servers are stopped whichever state the start-up ended in.
        cloud.stop();
        standard.stop();
    }

    /**
     * Registers this device by token as the registration screen does, after the start-up has set
     * up the device settings.
     */
    static com.pelnenor.commonutils.bo.NCheckResponse<?> register(Context context, String url, String token) {
        // newDevice sets up storage and device settings before the device description is built, so
        // registration can run before any screen starts.
        return DeviceControllerUtil.registerDevice(context, url, token, newDevice(context), null, null);
    }

    static Device newDevice(Context context) {
        // Uses the same storage name as the PersonalCloud test set-up.
        AppStorageUtil.initialize(context, "NCheck5");
        DeviceSettings.initialize(context, Application.valueOf(BuildConfig.APP_TYPE), BuildConfig.VERSION_NAME,
                PeripheralConfiguration.AuthenticationMode.IDENTIFICATION, new IdDataSubType[]{});
        return DeviceSettings.getNewDevice(BuildConfig.VERSION_NAME, Application.valueOf(BuildConfig.APP_TYPE), new IdDataSubType[]{});
    }

    /**
     * Runs the main looper for the given time, so that background steps can post their results.
     */
    static void idle(long millis) throws InterruptedException {
        // The do-while idles at least once, even for zero milliseconds.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Unlike PersonalCloud.waitFor, returns false on timeout instead of failing; a condition
     * already true returns at once without idling.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    /**
     * The shown view whose text is the given one, in any window (activity or dialog), or null.
     */
    static TextView find(String text) {
        // Roots are searched in the order WindowManagerGlobal lists them, and the first match
        // wins.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            TextView view = find(WindowManagerGlobal.getInstance().getRootView(name), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares the text exactly with any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(String text) {
        // The view must be shown; a missing text makes find return null and the call throw.
        find(text).performClick();
        // Idling runs the work the click handler posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the texts shown by the activity's window and by the dialogs over it, and the last
     * toast.
     */
    static void print(String title, Activity activity) {
        StringBuilder out = new StringBuilder("==== " + title + " (" + activity.getClass().getSimpleName() + ")\n");
        // The activity's own window is printed first and in full.
        append(out, activity.getWindow().getDecorView(), "  ");
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            // Only shown roots whose window type is not TYPE_BASE_APPLICATION count as dialogs, so
            // the activity's own base window is not printed again.
            if (root.isShown() && root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                out.append("  [dialog]\n");
                append(out, root, "    ");
            }
        }
        // This is the latest toast shown so far, so it may be one from an earlier stop.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    private static void append(StringBuilder out, View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // Non-empty text is printed; an empty text view with a hint prints the hint in brackets,
        // as input fields show.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": [").append(((TextView) view).getHint()).append("]\n");
        }
        // Children keep the same indent, so nesting shows as a flat list.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                append(out, ((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
