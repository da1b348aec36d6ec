/*
 * A full-screen dialog reports the outcome of recording each group person. Each row shows the
 * person's cropped face, their name, and either the recorded event type or a failure reason. Rows
 * come from a person-to-response map passed in through setResponseStatusMap. The adapter reads
 * that map in getItemCount and onBindViewHolder, so it must be set before the list is laid out.
 * The Done button dismisses the dialog. onStop clears the multi-face session and finishes the
 * hosting activity, so leaving the dialog in any way ends the whole group flow.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.EventReport;
import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import java.util.Map;

public class GroupEnrollFragment extends DialogFragment {

    private static final String LOG_TAG = GroupEnrollFragment.class.getSimpleName();

    public static final String CANCEL_TEXT = "cancel";

    public interface GroupEnrollListener {
        public void cancel();
    }

    /**
     * Keys are the recorded people and values are their server responses. Row order follows the
     * map's key iteration order.
     */
    private Map<GroupPerson, NCheckResponse<EventReport>> responseStatusMap;

    private GroupEnrollListener listener;

    public void addListener(GroupEnrollListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_group_enroll, container, false);

        RecyclerView recyclerViewPersons = view.findViewById(R.id.recycle_persons);
        Button btnDone = view.findViewById(R.id.btnDone);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RecordedPersonRecycleViewAdapter recycleViewAdapter = new RecordedPersonRecycleViewAdapter(getActivity());

        recyclerViewPersons.setAdapter(recycleViewAdapter);
        recyclerViewPersons.setLayoutManager(new LinearLayoutManager(getActivity()));

        getDialog().setTitle(getString(R.string.multi_face_results));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // onResume runs after onStart. This full-display size therefore replaces the match-parent
        // width and wrap-content height that onStart sets. For example, a 1080 x 1920 px display
        // gets a 1080 x 1920 px window.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The session is reset before the activity finishes. Faces, images and assignments from
        // this round therefore do not carry into the next use of MultifaceSession.
        MultifaceSession.resetSession();
        getActivity().finish();
    }

    public class RecordedPersonRecycleViewAdapter
            extends RecyclerView.Adapter<RecordedPersonRecycleViewAdapter.ViewHolder> {

        private Context context;


        public RecordedPersonRecycleViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Position indexes a fresh array of the keys built on every bind. The same position
            // maps to the same person only while the map is unchanged, because the array follows
            // the map's iteration order.
            holder.mPerson = (GroupPerson) responseStatusMap.keySet().toArray()[position];
            holder.report = responseStatusMap.get(holder.mPerson);

            if (holder.mPerson.getIdentifiedImage() != null) {
                holder.mUnIdentifiedPerson.setImageBitmap(holder.mPerson.getIdentifiedImage());
            }

            // Name is first and last name joined by a single space, e.g. "Ana" and "Diaz" give
            // "Ana Diaz".
            holder.mPersonName.setText(holder.mPerson.getPerson().getFirstName() + " " + holder.mPerson.getPerson().getLastName());

            // On success, the label is colour-coded by event type: check-in is green, check-out is
            // red and access is gray, all with white text. The failure-reason line is hidden so a
            // recycled row does not keep an old message.
            if (holder.report.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                if (holder.report.getReturnValue().getEventLog().getEventType() == EventType.CHECKIN) {
                    holder.mEventType.setText(R.string.Check_in);
                    holder.mEventType.setTextColor(Color.WHITE);
                    holder.mEventType.setBackgroundColor(Color.GREEN);
                } else if (holder.report.getReturnValue().getEventLog().getEventType() == EventType.CHECKOUT) {
                    holder.mEventType.setText(R.string.Check_out);
                    holder.mEventType.setBackgroundColor(Color.RED);
                    holder.mEventType.setTextColor(Color.WHITE);
                } else if (holder.report.getReturnValue().getEventLog().getEventType() == EventType.ACCESS) {
                    holder.mEventType.setText(R.string.access_event);
                    holder.mEventType.setBackgroundColor(Color.GRAY);
                    holder.mEventType.setTextColor(Color.WHITE);
                }

                holder.mFailedReason.setVisibility(View.GONE);

            } else {
                // Any non-success status shows the red failed label and makes the reason line
                // visible with text resolved from the status code.
                holder.mEventType.setText(R.string.failed);
                holder.mEventType.setTextColor(Color.RED);
                holder.mFailedReason.setVisibility(View.VISIBLE);
                holder.mFailedReason.setText(getErrorMessage(holder.report.getStatusCode(), context));
            }
        }

        /**
         * Maps each response status to a localized message through the given context's resources.
         * UNKNOWN_ERROR depends on the device mode: personal registration shows the verify
         * failure, and other modes show the identify failure. Any status without its own case
         * falls back to the generic failed text.
         */
        private String getErrorMessage(NCheckResponseStatus statusCode, Context context) {
            switch (statusCode) {

                case NO_MATCH_FOUND:
                    return context.getResources().getString(R.string.face_not_recognized);
                case UNKNOWN_ERROR:
                    return DeviceSettings.isPersonalRegistration() ? context.getResources().getString(R.string.fail_to_verify)
                            : context.getResources().getString(R.string.fail_to_identify);
                case SOCKET_TIMEOUT:
                    return context.getResources().getString(R.string.cannot_connect);
                case DEVICE_NOT_REGISTERED:
                    return context.getResources().getString(R.string.device_not_registered_check);
                case INVALID_CLIENT_TIME:
                    return context.getResources().getString(R.string.check_time_settings);
                case NO_TEMPLATES_AVAILABLE:
                    return context.getResources().getString(R.string.no_faces_available);
                case TASK_NOT_AVAILABLE:
                    return context.getResources().getString(R.string.no_shifts_available);
                case TASK_RESTRICTED:
                    return context.getResources().getString(R.string.attendance_time_restricted);
                case ATTENDANCE_NOT_ALLOWED:
                    return context.getResources().getString(R.string.user_blocked_using_this_device);
                case CUSTOMER_BLOCKED:
                    return context.getResources().getString(R.string.customer_blocked);
                case LOCATION_RESTRICTED:
                    return context.getResources().getString(R.string.location_restricted);
                case FAILED_TO_EXTRACT:
                    return context.getResources().getString(R.string.extraction_failed);
                case ALREADY_CHECKIN:
                    return context.getResources().getString(R.string.already_checkin);
                case ALREADY_CHECKOUT:
                    return context.getResources().getString(R.string.already_checkout);
                case MATCHING_SERVER_ERROR:
                    return context.getResources().getString(R.string.matching_server_error);
                case IS_ON_RESTRICTED_LEAVE:
                    return context.getResources().getString(R.string.is_on_restricted_leave);
                case NO_VALID_VISIT_FOUND:
                    return context.getResources().getString(R.string.no_visit_found);
                default:
                    return context.getResources().getString(R.string.failed);
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_recorded_person, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {

            // Size of the response map, so every person in the map gets exactly one row.
            return responseStatusMap.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final ImageView mUnIdentifiedPerson;
            final TextView mPersonName;
            final TextView mEventType;
            final TextView mFailedReason;
            GroupPerson mPerson;
            NCheckResponse<EventReport> report;

            ViewHolder(View view) {
                super(view);
                mView = view;
                mUnIdentifiedPerson = view.findViewById(R.id.img_recorded_face);
                mPersonName = view.findViewById(R.id.txt_name);
                mEventType = view.findViewById(R.id.txt_event_type);
                mFailedReason = view.findViewById(R.id.txt_failed_reason);

            }

        }
    }

    /**
     * Must be called before the dialog's list is laid out, since the adapter reads this map
     * directly.
     */
    public void setResponseStatusMap(Map<GroupPerson, NCheckResponse<EventReport>> responseStatusMap) {
        this.responseStatusMap = responseStatusMap;
    }


}
