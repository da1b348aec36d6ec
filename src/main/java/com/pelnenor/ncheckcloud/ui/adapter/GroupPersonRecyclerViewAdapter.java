/*
 * Lists the persons of the current multi-face session with a photo, name, email, record checkbox
 * and edit control, and lets the user narrow the list by name or by identification state. The
 * person list is read from MultifaceSession when the adapter is created. A name Filter swaps
 * filteredPersons for a sub-list, while the show mode hides rows at bind time without removing
 * them from the count. Each bind resets the recycled row's edit control, check mark, background
 * and visibility before applying the item's state. Check changes update the item and go to the
 * checked-state listener, row taps go to the selection listener, and edit taps go to the Callback.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import java.util.ArrayList;
import java.util.List;

public class GroupPersonRecyclerViewAdapter extends RecyclerView.Adapter<GroupPersonRecyclerViewAdapter.ViewHolder> implements Filterable {

    public enum OptionMode {
        SHOW_ALL, SHOW_IDENTIFIED, SHOW_UN_IDENTIFIED
    }

    /**
     * Fetched once at construction; filtering reads this same list, and an empty query restores it
     * as is.
     */
    private final List<GroupPerson> groupPersons = MultifaceSession.getGroupPersons();
    /**
     * The list that positions and the item count refer to; it starts as the full list and is
     * replaced only in publishResults.
     */
    private List<GroupPerson> filteredPersons = groupPersons;
    private final Context ctx;
    private final CheckedStatechangedListener checkedStatechangedListener;
    private final OnSelectionListener onSelectionListener;
    private LinearLayout.LayoutParams param;
    private Callback callback;

    private OptionMode showMode = OptionMode.SHOW_ALL;

    public GroupPersonRecyclerViewAdapter(Context ctx, CheckedStatechangedListener checkedStatechangedListener, OnSelectionListener onSelectionListener) {
        this.checkedStatechangedListener = checkedStatechangedListener;
        this.onSelectionListener = onSelectionListener;
        this.ctx = ctx;
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Shared by every hidden row: full width and zero height, so a GONE row takes up no space.
        param.height = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_person, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.mItem = filteredPersons.get(position);
        Person person = filteredPersons.get(position).getPerson();
        holder.mIdView.setText(ctx.getString(R.string.full_name_string, person.getFirstName(), person.getLastName()));
        holder.mEmail.setText(person.getEmail());
        // On each bind the edit control starts visible but disabled and gray, because the holder
        // may still carry the state of the person it showed before.
        holder.mEdit.setVisibility(View.VISIBLE);
        holder.mEdit.setEnabled(false);
        holder.mEdit.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
        // A stored face image is shown only for an identified person; otherwise the placeholder is
        // shown and the edit control may be enabled.
        if (filteredPersons.get(position).isIdentified() && filteredPersons.get(position).getIdentifiedImage() != null) {
            holder.mThumbnailView.setImageBitmap(filteredPersons.get(position).getIdentifiedImage());
        } else {
            holder.mThumbnailView.setImageResource(R.drawable.person);

            // Boolean.valueOf is true only for the text "true" in any letter case, so a missing or
            // different setting value keeps the edit control disabled.
            if (Boolean.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.MANUAL_FACE_SELECTION))) {
                holder.mEdit.setEnabled(true);
                holder.mEdit.setTextColor(ctx.getResources().getColor(R.color.colorInUse));
                holder.mEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The face callback fires only while the session still has unidentified
                        // faces to choose from.
                        if (MultifaceSession.getCurrentUnIdentificationFaces().size() > 0)
                            getCallback().faceClicked(holder.mItem);
                    }
                });
            }
        }

        if (filteredPersons.get(position).isIdentified()) {
            holder.mCheckMarked.setVisibility(View.VISIBLE);
        } else {
            holder.mCheckMarked.setVisibility(View.INVISIBLE);
        }

        // A person whose event is already recorded gets a gray row and a checkbox that cannot be
        // changed.
        if (holder.mItem.isEventRecorded()) {
            holder.mView.setBackgroundResource(R.color.light_gray);
            holder.mCheckMarked.setEnabled(false);
        } else {
            holder.mView.setBackgroundResource(android.R.color.transparent);
            holder.mCheckMarked.setEnabled(true);
        }

        // Before the new listener is set, setChecked can still trigger the listener from an
        // earlier bind; because holder.mItem already points at the new person, whose flag equals
        // the value being set, that listener reports nothing.
        holder.mCheckMarked.setChecked(holder.mItem.isMarkedForRecording());
        holder.mCheckMarked.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a real change passes: for example, an item marked for recording whose box is
            // turned off stores false and notifies the listener once, while a repeated value is
            // ignored.
            if ((holder.mItem.isMarkedForRecording() && !isChecked) || (!holder.mItem.isMarkedForRecording() && isChecked)) {
                holder.mItem.setMarkedForRecording(isChecked);
                if (checkedStatechangedListener != null) {
                    checkedStatechangedListener.checkedStateChanged(holder.mItem, isChecked);
                }
            }
        });

        // Tapping anywhere on the row reports the person the row shows at that moment as selected.
        holder.mView.setOnClickListener(view -> onSelectionListener.onItemSelected(holder.mItem));

        // Rows outside the mode stay in getItemCount but are set GONE and given zero height. Their
        // listeners are already attached. A shown row gets back the item layout's own size.
        switch (showMode) {
            case SHOW_ALL:
                break;
            case SHOW_IDENTIFIED:
                if (!holder.mItem.isIdentified()) {
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setLayoutParams(param);
                    return;
                }
                break;
            case SHOW_UN_IDENTIFIED:
                if (holder.mItem.isIdentified()) {
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setLayoutParams(param);
                    return;
                }
        }
        holder.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        holder.mView.setVisibility(View.VISIBLE);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring search on first or last name; the query
                // "An" becomes "an" and keeps a person named Joanna or one whose last name is
                // Hanson.
                String query = constraint.toString().toLowerCase();
                // This runs on a background thread, so the list the adapter reads is replaced only
                // in publishResults.
                List<GroupPerson> filtered;
                if (query.isEmpty()) {
                    filtered = groupPersons;
                } else {
                    filtered = new ArrayList<>();
                    for (GroupPerson group : groupPersons) {
                        if (group.getPerson().getFirstName().toLowerCase().contains(query) || group.getPerson().getLastName().toLowerCase().contains(query))
                            filtered.add(group);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Assigning the list here, on the main thread, and then notifying makes positions
                // and count switch to the new list together.
                filteredPersons = (List<GroupPerson>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Counts all filtered persons, including rows the show mode hides at bind time.
        return filteredPersons.size();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private Callback getCallback() {
        return this.callback;
    }

    /**
     * The new mode applies at the next bind; this method does not notify the adapter, so rows
     * already on screen keep their visibility until they are rebound.
     */
    public void setShowMode(OptionMode mode) {
        this.showMode = mode;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mThumbnailView;
        final TextView mIdView;
        final TextView mEmail;
        final CheckBox mCheckMarked;
        final TextView mEdit;
        /**
         * Set on every bind and read by the listeners when they fire, so they act on the person
         * the row shows at that time.
         */
        GroupPerson mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mThumbnailView = view.findViewById(R.id.img_face);
            mIdView = view.findViewById(R.id.txt_name);
            mEmail = view.findViewById(R.id.txt_email);
            mCheckMarked = view.findViewById(R.id.chk_record);
            mEdit = view.findViewById(R.id.txt_Edit);
        }
    }

    public interface CheckedStatechangedListener {
        void checkedStateChanged(GroupPerson item, boolean isChecked);
    }

    public interface Callback {
        void faceClicked(GroupPerson person);
    }

    public interface OnSelectionListener {
        void onItemSelected(GroupPerson item);
    }
}
