/*
 * Hosts the registration flow inside one fragment container and reads its settings from the
 * launching intent's extras. It starts with the registration type screen, then reacts to
 * actionCallback. That callback either adds more RegistrationViewFragment screens or opens the
 * cloud sign-up or login page in an external app. The view model supplies the chosen registration
 * type and server URL. Back navigation returns a BACK result code once the fragment back stack is
 * empty, and the code depends on whether this is a re-registration.
 */
package com.pelnenor.registrationutils.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.registrationutils.R;
import com.pelnenor.registrationutils.databinding.ActivityRegistrationBinding;
import com.pelnenor.registrationutils.fragment.RegistrationViewFragment;
import com.pelnenor.registrationutils.util.ActionCallbacks;
import com.pelnenor.registrationutils.util.RegistrationType;
import com.pelnenor.registrationutils.util.RegistrationViewEnum;
import com.pelnenor.registrationutils.viewmodel.RegistrationViewModel;
import com.pelnenor.webcontrolpanelutil.fragment.WebViewFragment;

import java.util.Locale;

public class RegistrationActivity extends AppCompatActivity implements ActionCallbacks, WebViewFragment.WebViewCallback {

    /**
     * View binding for the layout; it holds the toolbar and the fragment container viewHolder, and
     * is cleared in onDestroy.
     */
    private ActivityRegistrationBinding mRegistrationBinding;
    /**
     * Activity-scoped view model that supplies the registration type and server URL when the login
     * URL is built.
     */
    private RegistrationViewModel mRegistrationViewModel;
    private final String LOG_TAG = RegistrationActivity.class.getSimpleName();
    public final static String INTENT_HOST = "HOST";
    public final static String INTENT_STANDALONE_ENABLED = "STANDALONE_ENABLED";
    public final static String INTENT_CLOUD_ENABLED = "CLOUD_ENABLED";
    public final static String INTENT_V4_ENABLED = "V4_ENABLED";
    public final static String INTENT_STANDALONE_MODE = "IS_STANDALONE_MODE";
    public final static String INTENT_ON_PREMISES_ENABLED = "ON_PREMISES_ENABLED";
    public final static String INTENT_CN_CLOUD_URL = "CN_CLOUD_URL";
    public final static String INTENT_NET_CLOUD_URL = "NET_CLOUD_URL";
    public final static String INTENT_VM_CLOUD_URL = "VM_CLOUD_URL";
    public final static String INTENT_VERSION_NAME = "VERSION_NAME";
    public final static String INTENT_APPLICATION_TYPE = "APPLICATION_TYPE";
    /**
     * Result codes for the caller; onBackPressed picks between the two BACK codes based on
     * mIsReRegister.
     */
    public static final int RESULT_REGISTER_OK = 10;
    public static final int RESULT_REGISTER_BACK = 11;
    public static final int RESULT_RE_REGISTER_BACK = 12;
    public static final int RESULT_RE_REGISTER_OK = 13;
    /**
     * Intent extra key for the boolean flag read into mIsReRegister.
     */
    public static final String RE_REGSITER = "RE_REGSITER";
    private String mVmCloudUrl;
    private String mNetCloudURL;
    private boolean mIsReRegister;
    private String mStrHost;
    private String mStrScheme;
    private Application mApplicationType;
    public final static String INTENT_MIN_SERVER_VERSION = "MIN_SERVER_VERSION";
    public final static String INTENT_FLAG_V4_DB_FILE_URI = "v4_DB_FILE_URI";
    public final static String INTENT_SCHEME = "SCHEME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRegistrationBinding = ActivityRegistrationBinding.inflate(getLayoutInflater());
        mRegistrationViewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(mRegistrationBinding.getRoot());
        Toolbar toolbar = mRegistrationBinding.registrationToolbar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toolbar's navigation icon goes through onBackPressed, so it pops screens and sets
        // the result exactly as the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Requires the launching intent to carry extras, because getExtras() is dereferenced
        // directly.
        mIsReRegister = getIntent().getExtras().getBoolean(RE_REGSITER);
        mNetCloudURL = getIntent().getStringExtra(INTENT_NET_CLOUD_URL);
        mVmCloudUrl = getIntent().getStringExtra(INTENT_VM_CLOUD_URL);
        // The APPLICATION_TYPE extra must be the exact name of an Application constant;
        // Enum.valueOf throws for a null or unknown name.
        mApplicationType = Application.valueOf(getIntent().getStringExtra(INTENT_APPLICATION_TYPE));
        mStrHost = getIntent().getStringExtra(INTENT_HOST);
        mStrScheme = getIntent().getStringExtra(INTENT_SCHEME);
        if (getSupportFragmentManager().getFragments().size() > 0) {
            Fragment frg = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            getSupportFragmentManager().beginTransaction().add(mRegistrationBinding.viewHolder.getId(), frg);
        } else {
            RegistrationViewEnum viewEnum = RegistrationViewEnum.REGISTRATION_TYPE_VIEW;
            // On a first start, the registration type screen receives all intent extras.
            RegistrationViewFragment fragment = RegistrationViewFragment.newInstance(viewEnum, getIntent().getExtras());
            // It is added to the back stack, so one back press from this screen brings the count
            // to zero and closes the activity with a BACK result.
            getSupportFragmentManager().beginTransaction().add(mRegistrationBinding.viewHolder.getId(), fragment, viewEnum.name()).setReorderingAllowed(true).addToBackStack(null).commit();
        }
    }

    @Override
    public void actionCallback(RegistrationViewEnum view) {
        RegistrationViewFragment fragment;
        FragmentTransaction transaction;
        if (view == RegistrationViewEnum.TOKEN_VIEW) {
            fragment = RegistrationViewFragment.newInstance(view, getIntent().getExtras());
            // TOKEN_VIEW is stacked on top of the current screen and added to the back stack, so
            // back returns to the previous screen.
            transaction = getSupportFragmentManager().beginTransaction().add(mRegistrationBinding.viewHolder.getId(), fragment, view.name()).setReorderingAllowed(true).addToBackStack(null);
            transaction.commit();
        } else if (view == RegistrationViewEnum.CLOUD_SIGNUP_VIEW) {
            // Visitor apps use the VM cloud host, and all other types use the NET cloud host.
            String netCloudUrl = isVisitorApp() ? mVmCloudUrl : mNetCloudURL;
            // The page address is the host plus /sign-up and the default locale as lang; for an
            // English US device the query ends in lang=en_US.
            String url = "https://" + netCloudUrl + "/sign-up?lang=" + Locale.getDefault().toString();
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(url));
            // resolveActivityInfo returns null when no installed app can open the page; a toast is
            // then shown instead of calling startActivity.
            ActivityInfo activityInfo = urlIntent.resolveActivityInfo(getPackageManager(), 0);
            try {
                boolean isIntentSafe = activityInfo != null;
                if (isIntentSafe) {
                    startActivity(urlIntent);
                } else {
                    EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_application_found_to_open_page, this);

                }
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "Exception opening signup URL");
            }

        } else if (view == RegistrationViewEnum.REGISTRATION_LOGIN_VIEW) {
            String netCloudUrl = isVisitorApp() ? mVmCloudUrl : mNetCloudURL;
            String scheme = "https";
            // Only CLOUD registration uses the cloud host; any other type uses the server URL
            // stored in the view model.
            String cloudUrl = mRegistrationViewModel.getRegistrationType() != RegistrationType.CLOUD ? mRegistrationViewModel.getServerUrl() : netCloudUrl;
            // The login query carries the locale plus the SCHEME and HOST extras as given by the
            // launching intent.
            String url = scheme + "://" + cloudUrl + "/login?lang=" + Locale.getDefault().toString() + "&scheme=" + mStrScheme + "&host=" + mStrHost;
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(url));
            ActivityInfo activityInfo = urlIntent.resolveActivityInfo(getPackageManager(), 0);
            try {
                boolean isIntentSafe = activityInfo != null;
                if (isIntentSafe) {
                    startActivity(urlIntent);
                } else {
                    EventToast.showToast(EventToast.EventToastLevel.INFO, R.string.no_application_found_to_open_page, this);

                }
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "Exception opening signup URL");
            }
        } else if (view == RegistrationViewEnum.V4_USER_CREDENTIALS) {
            fragment = RegistrationViewFragment.newInstance(RegistrationViewEnum.V4_USER_CREDENTIALS, getIntent().getExtras());
            // Unlike TOKEN_VIEW, this transaction is not added to the back stack, so it does not
            // raise getBackStackEntryCount().
            transaction = getSupportFragmentManager().beginTransaction().add(mRegistrationBinding.viewHolder.getId(), fragment, RegistrationViewEnum.V4_USER_CREDENTIALS.name()).setReorderingAllowed(true);
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // References are dropped so that the binding's view hierarchy is not kept after
        // destruction.
        mApplicationType = null;
        mRegistrationBinding = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first call lets the current screen go back. The rest runs only when getBackStackEntryCount() reports
        // zero afterwards.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // The result must be set before the activity finishes so that the caller receives it.
            if (mIsReRegister) {
                setResult(RESULT_RE_REGISTER_BACK);
            } else {
                setResult(RESULT_REGISTER_BACK);
            }
            // With nothing left on the back stack to pop, this second call closes the activity.
            RegistrationActivity.super.onBackPressed();
        }
    }

    /**
     * This and the next three callbacks are deliberate no-ops; this activity takes no action on
     * these events.
     */
    @Override
    public void updateAttendant(boolean isAttendantPresent) {

    }

    @Override
    public void hideAttendentOperaion() {

    }

    @Override
    public void onCloseWebView() {

    }

    @Override
    public void onOpenWebView() {

    }

    @Override
    public void onLogoutWebview() {
        // Logging out of the web view is handled like a back press, including the result code.
        onBackPressed();
    }

    private boolean isVisitorApp() {
        // True for the two visitor application types, which use mVmCloudUrl for the sign-up and
        // login pages.
        return mApplicationType == Application.VISITOR_CONTROL || mApplicationType == Application.VISITOR_CONTROL_LITE;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
