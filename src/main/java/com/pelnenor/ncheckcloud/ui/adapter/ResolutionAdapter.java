/*
 * Lists camera resolutions as rows with resolution text, aspect ratio and a radio button, and
 * reports the row the user picks to a listener. The checked row is the position given to the
 * constructor. That position is fixed for the adapter's life, so picking another row calls the
 * listener but does not move the check on later binds.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.commonutils.util.CameraResolution;

import java.util.List;

public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.ViewHolder> {

    private List<CameraResolution> items;
    /**
     * Index into items of the row shown checked; a negative value or one at or past the list size
     * matches no row, so none is checked.
     */
    private int selectedValue;
    private CameraResolutionSelection listener;

    public ResolutionAdapter(List<CameraResolution> values, int position, CameraResolutionSelection eventListener) {
        items = values;
        selectedValue = position;
        listener = eventListener;
    }

    @Override
    public ResolutionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_resolution, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ResolutionAdapter.ViewHolder holder, int position) {
        final CameraResolution item = items.get(position);
        holder.setItem(item);
        holder.getResolutionText().setText(holder.getItem().getResolutionText());
        holder.getAspectRatioText().setText(holder.getItem().getAspectRatio());
        // Only the row at the construction-time position is shown checked. The listener of the row
        // this holder showed before is removed first, so setChecked does not report that row.
        holder.getSelectButton().setOnCheckedChangeListener(null);
        holder.getSelectButton().setChecked(position == selectedValue);
        // The lambda ignores the checked flag, so the listener gets this row's resolution whenever
        // the button changes state, whether it is turned on or off.
        holder.getSelectButton().setOnCheckedChangeListener((compoundButton, b) -> listener.resolutionSelected(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        private TextView txtResolution;
        private TextView txtAspectRatio;
        private RadioButton selectButton;

        private CameraResolution mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            txtResolution = view.findViewById(R.id.text_resolution);
            txtAspectRatio = view.findViewById(R.id.text_aspect_ratio);
            selectButton = view.findViewById(R.id.radioButton);
        }

        private void setItem(CameraResolution item) {
            mItem = item;
        }

        private CameraResolution getItem() {
            return mItem;
        }

        public RadioButton getSelectButton() {
            return selectButton;
        }

        public TextView getAspectRatioText() {
            return txtAspectRatio;
        }

        public TextView getResolutionText() {
            return txtResolution;
        }
    }

    /**
     * Receives the resolution of a row whose radio button changed state.
     */
    public interface CameraResolutionSelection {
        void resolutionSelected(CameraResolution value);
    }
}
