/*
 * Shows a titled dialog with three radio buttons for a bulk selection choice. When the user checks
 * one, the listener turns it into a SelectionMode, passes it to the registered callback and closes
 * the dialog, so each opening yields at most one choice.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.pelnenor.ncheckcloud.R;

public class SelectOptionsDialogFragment extends DialogFragment {

    public enum SelectionMode {
        SELECT_ALL, SELECT_IDENTIFIED, UNSELECT_ALL
    }

    /**
     * Set through setSelectionDialogCallback. It must be set before the user can check a button,
     * because the listener calls it without a null check.
     */
    private SelectionDialogCallback selectionDialogCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().setTitle(R.string.selection_options);

        View view =  inflater.inflate(R.layout.dialog_select_options, container, false);

        RadioGroup rgSelectionMode = view.findViewById(R.id.rg_selection_option);

        rgSelectionMode.setOnCheckedChangeListener(((group, checkedId) -> {
            // The switch has no default, so a checked id outside the three buttons reaches no
            // callback, but the dialog is still dismissed.
            switch (checkedId) {
                case R.id.rb_selectall:
                    selectionDialogCallback.selectionChanged(SelectionMode.SELECT_ALL);
                    break;
                case R.id.rb_select_identified:
                    selectionDialogCallback.selectionChanged(SelectionMode.SELECT_IDENTIFIED);
                    break;
                case R.id.rb_unselect_all:
                    selectionDialogCallback.selectionChanged(SelectionMode.UNSELECT_ALL);
                    break;
            }
            // Dismissing right after the first change means the dialog never reports a second
            // choice.
            dismiss();
        }));

        return view;
    }

    public void setSelectionDialogCallback(SelectionDialogCallback selectionDialogCallback) {
        this.selectionDialogCallback = selectionDialogCallback;
    }

    public interface SelectionDialogCallback {
        void selectionChanged(SelectionMode selectionMode);
    }
}
