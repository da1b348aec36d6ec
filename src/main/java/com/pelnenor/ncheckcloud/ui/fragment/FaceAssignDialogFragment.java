/*
 * A dialog lists the faces in the current multi-face session that are not yet identified, and lets
 * the user attach the preset group person to one of them. The adapter reads its rows from
 * MultifaceSession's unidentified face list. It crops each thumbnail from the session's current
 * image. Tapping a row rewrites the session's shared face-to-person map in three steps. First the
 * person is detached from every face it held. Then the person already on the tapped face is
 * released. Last, the new pairing is stored and reported through the callback. setGroupPerson and
 * setCallback must both be called before any row is tapped, because the click handler dereferences
 * both.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceAssignDialogFragment extends DialogFragment {


    /**
     * Receives the tapped face after the session map and the person's flags have been updated to
     * the new pairing.
     */
    public interface Callback {
        void personAssigned(IdentifiedPersonView identifiedPersonView);
    }

    private Callback callback;
    private GroupPerson groupPerson;
    private Bitmap groupImage;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setGroupPerson(GroupPerson groupPerson){
        this.groupPerson = groupPerson;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_assign_face, container, false);
        RecyclerView recyclerViewPersons = view.findViewById(R.id.recycle_persons);

        SelectPersonRecycleViewAdapter recycleViewAdapter = new SelectPersonRecycleViewAdapter();

        recyclerViewPersons.setAdapter(recycleViewAdapter);
        recyclerViewPersons.setLayoutManager(new LinearLayoutManager(getActivity()));

        getDialog().setTitle(getString(R.string.assign_face));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The dialog takes 90% of the display width and 60% of its height, centred. For example, a
        // 1080 x 1920 px display gives a 972 x 1152 px window.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.60);
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }



    public class SelectPersonRecycleViewAdapter
            extends RecyclerView.Adapter<SelectPersonRecycleViewAdapter.ViewHolder> {


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Position indexes the session's live unidentified face list. That list must not
            // change between getItemCount and binding unless the adapter is notified.
            holder.mItem = MultifaceSession.getCurrentUnIdentificationFaces().get(position);
            // The crop is taken again on every bind. The same bitmap is captured by the click
            // listener and later stored as the person's identified image.
            Bitmap cropImage = BitmapUtil.cropFace(MultifaceSession.getCurrentImage(),
                    holder.mItem.getTop(), holder.mItem.getBottom(),
                    holder.mItem.getRight(), holder.mItem.getLeft());
            holder.mUnIdentifiedPerson.setImageBitmap(cropImage);
            // Text and colour are reset to unassigned (green) on every bind before the assigned
            // (red) override. Without the reset, a recycled holder would keep the previous row's
            // state.
            holder.mAvailability.setText(R.string.unassigned_face);
            holder.mAvailability.setTextColor(Color.GREEN);

            if (holder.mItem.isAssigned()){
                holder.mAvailability.setText(R.string.assigned_face);
                holder.mAvailability.setTextColor(Color.RED);
            }

            holder.mView.setOnClickListener(view -> {
                // Detach this person from any face it was assigned to before
                List<IdentifiedPersonView> removeList = new ArrayList<>();
                // Collect the faces first and update them afterwards, rather than calling put on
                // the map while iterating its entry set.
                for (Map.Entry<IdentifiedPersonView, GroupPerson> entry : MultifaceSession.getCurrentIdentificationMap().entrySet()) {
                    if (groupPerson.equals(entry.getValue())) {
                        removeList.add(entry.getKey());
                    }
                }

                for (IdentifiedPersonView identifiedPersonView : removeList) {
                    // Keys stay in the map with a null value rather than being removed, so each
                    // face remains present but has no person, and shows as unassigned.
                    MultifaceSession.getCurrentIdentificationMap().put(identifiedPersonView, null);
                    identifiedPersonView.setAssigned(false);
                }

                // Release the person previously assigned to the selected face
                GroupPerson previousIdentifiedGroupPerson = MultifaceSession.getCurrentIdentificationMap().get(holder.mItem);
                if(previousIdentifiedGroupPerson != null){
                    previousIdentifiedGroupPerson.setIdentified(false);
                    previousIdentifiedGroupPerson.setMarkedForRecording(false);
                    previousIdentifiedGroupPerson.setIdentifiedImage(null);
                    holder.mItem.setAssigned(false);
                }

                // This overload stores the match score and the face box on the person. The boolean
                // flags are set separately below.
                groupPerson.setIdentified(holder.mItem.getScore(), holder.mItem.getTop(), holder.mItem.getBottom(), holder.mItem.getLeft(), holder.mItem.getRight());
                groupPerson.setIdentifiedImage(cropImage);
                holder.mItem.setPerson(groupPerson.getPerson());
                holder.mItem.setAssigned(true);

                // The map now holds the tapped face paired with this person, and no other face
                // points to it.
                MultifaceSession.getCurrentIdentificationMap().put(holder.mItem, groupPerson);


                groupPerson.setIdentifiedImage(cropImage);
                groupPerson.setIdentified(true);
                groupPerson.setMarkedForRecording(true);

                // Runs last, so the listener sees a fully consistent session map.
                callback.personAssigned(holder.mItem);
            });

        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_unidentified_person, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {

            // Read from the session on every call, so the row count follows the current
            // unidentified face list.
            return MultifaceSession.getCurrentUnIdentificationFaces().size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final ImageView mUnIdentifiedPerson;
            final TextView mAvailability;
            IdentifiedPersonView mItem;

            ViewHolder(View view) {
                super(view);
                mView = view;
                mUnIdentifiedPerson = view.findViewById(R.id.img_unidetified_face);
                mAvailability = view.findViewById(R.id.txt_availability);

            }

        }
    }


}
