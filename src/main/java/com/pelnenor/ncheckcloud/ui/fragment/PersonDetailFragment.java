/*
 * A fragment shows the details of the person registered to this device: employee code, phone,
 * address, region fields and a thumbnail fetched from the server. InitializeUser reads the person
 * from device settings before running. It fetches the thumbnail in the background, then fills the
 * views on completion. update() starts a fresh load. If no person is available, the fragment shows
 * an error toast and finishes its activity. Between onStart and onStop it listens on the default
 * EventBus for certificate-trust events and keeps at most one trust dialog open at a time.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.registrationutils.util.TrustDialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonDetailFragment extends Fragment {
    private static final String LOG_TAG = PersonDetailFragment.class.getSimpleName();

    private ProgressBar loadingDetails;

    private ImageView imagePhoto;
    private TextView textEmpId;
    private TextView textPhoneNumber;
    private TextView textAddress;
    private TextView textCity;
    private TextView textCountry;
    private TextView textState;
    private TextView textZip;

    private InitializeUser initializeUser;

    /**
     * True while no trust dialog is open. The dialog's close callback writes the current state
     * back here.
     */
    private boolean certificateAcceptDialogClosed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.person_detail, container, false);

        loadingDetails = view.findViewById(R.id.loading_details);

        imagePhoto = view.findViewById(R.id.imagePhoto);
        textEmpId = view.findViewById(R.id.textEmpId);
        textPhoneNumber = view.findViewById(R.id.textPhone);
        textAddress = view.findViewById(R.id.textAddress);
        textCity = view.findViewById(R.id.textCity);
        textState = view.findViewById(R.id.textState);
        textCountry = view.findViewById(R.id.textCountry);
        textZip = view.findViewById(R.id.textZip);

        initializeUser = new InitializeUser();
        initializeUser.execute();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (initializeUser != null) {
            // Cancelling lets onPostExecute skip all view updates through isCancelling once the
            // fragment is detached.
            initializeUser.cancel();
        }
    }

    public void update() {
        // Starts a new load. The field then refers to the newest task.
        initializeUser = new InitializeUser();
        initializeUser.execute();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(final EventPublisherEvent event) {
        // When a dialog is already open, a new event is answered negatively at once instead of
        // opening a second dialog.
        if (certificateAcceptDialogClosed) {
            TrustDialogUtil.trustSSLCertificate(getActivity(), event,
                    isClosed -> certificateAcceptDialogClosed = isClosed, getChildFragmentManager());
        } else {
            event.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.NEGATIVE);
            LoggerUtil.log(LOG_TAG, "onEvent SSLTrustDialog is already open.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events are only delivered while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private class InitializeUser extends AsyncTaskExecutorService<Void, Void, Void> {
        private Person currentPerson;
        private byte[] currentPersonThumbnail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDetails.setVisibility(View.VISIBLE);

            // Only personal-registration devices supply a person. Otherwise currentPerson stays
            // null, no request is made, and onPostExecute takes the failure path.
            if (DeviceSettings.isPersonalRegistration()) {
                this.currentPerson = DeviceSettings.getPerson();
            }
        }

        @Override
        protected Void doInBackground(Void params) {
            if (currentPerson != null) {
                // A failed or empty thumbnail response leaves the thumbnail null. The details are
                // still shown, just without a photo.
                NCheckResponse<String> response = DataService.getUserThumbnail(this.currentPerson);
                if (response.getStatusCode() == NCheckResponseStatus.SUCCESS &&
                        response.getReturnValue() != null) {
                    // The server returns the image as a Base64 string, which is decoded here into
                    // raw bytes for BitmapUtil.toBitmap.
                    currentPersonThumbnail = Base64.decode(response.getReturnValue(), Base64.DEFAULT);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelling()) {
                if (this.currentPerson != null) {
                    textEmpId.setText(currentPerson.getEmployeeCode());
                    textPhoneNumber.setText(currentPerson.getPrimaryTelephone());
                    // Address lines are joined with a newline and null parts are dropped. For
                    // example, "1 Main St" with a null second line gives "1 Main St\n", and two
                    // null lines give an empty string.
                    textAddress.setText((currentPerson.getAddress1() != null ? currentPerson.getAddress1() + "\n" : "") +
                            (currentPerson.getAddress2() != null ? currentPerson.getAddress2() : ""));
                    textCity.setText(currentPerson.getCity());
                    textState.setText(currentPerson.getStateProvinceRegion());
                    textCountry.setText(currentPerson.getCountry());
                    textZip.setText(currentPerson.getZipOrPostalCode());

                    if (currentPersonThumbnail != null) {
                        imagePhoto.setImageBitmap(BitmapUtil.toBitmap(currentPersonThumbnail));
                    }
                } else {
                    EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.loading_person_failed, getActivity());

                    // Without a person there is nothing to show, so the hosting activity is closed
                    // after the error toast.
                    getActivity().finish();
                }

                loadingDetails.setVisibility(View.GONE);
            }

            // Cleared even when cancelled, so onDetach never cancels a task that has already
            // finished.
            initializeUser = null;
        }
    }
}
