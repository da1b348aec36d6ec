/*
 * Shows a titled dialog that asks which people to display: all, identified or unidentified. The
 * radio group's change listener maps the checked button to an OptionMode of
 * GroupPersonRecyclerViewAdapter, hands it to the registered ShowOptionsDialogCallback and closes
 * the dialog. The callback is the only channel for the result, so it must be set before the dialog
 * is shown.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.adapter.GroupPersonRecyclerViewAdapter;

public class ShowOptionsDialogFragment extends DialogFragment {

    /**
     * Holds the listener passed to setShowOptionDialogCallback. It is dereferenced without a null
     * check when a button is checked, so a dialog shown without it throws on the first choice.
     */
    private ShowOptionsDialogCallback selectionDialogCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setTitle(R.string.show_options);

        View view =  inflater.inflate(R.layout.dialog_show_options, container, false);

        // The layout's group id is the same one the selection dialog uses, while the buttons
        // inside have their own ids.
        RadioGroup rgSelectionMode = view.findViewById(R.id.rg_selection_option);

        rgSelectionMode.setOnCheckedChangeListener(((group, checkedId) -> {
            // An id outside the three cases skips the callback but still falls through to dismiss.
            switch (checkedId) {
                case R.id.rb_show_all:
                    selectionDialogCallback.selectionChanged(
                            GroupPersonRecyclerViewAdapter.OptionMode.SHOW_ALL);
                    break;
                case R.id.rb_show_identified:
                    selectionDialogCallback.selectionChanged(
                            GroupPersonRecyclerViewAdapter.OptionMode.SHOW_IDENTIFIED);
                    break;
                case R.id.rb_show_unidentified:
                    selectionDialogCallback.selectionChanged(
                            GroupPersonRecyclerViewAdapter.OptionMode.SHOW_UN_IDENTIFIED);
                    break;
            }
            dismiss();
        }));

        return view;
    }

    public void setShowOptionDialogCallback(ShowOptionsDialogCallback showOptionDialogCallback) {
        this.selectionDialogCallback = showOptionDialogCallback;
    }

    public interface ShowOptionsDialogCallback {
        void selectionChanged(GroupPersonRecyclerViewAdapter.OptionMode optionMode);
    }
}
