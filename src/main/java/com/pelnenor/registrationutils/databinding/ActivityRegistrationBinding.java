/*
 * Holds the inflated activity_registration layout. inflate builds the view tree without a parent
 * and looks up the toolbar and the view holder once. getRoot returns the root LinearLayout for the
 * activity to display.
 */
package com.pelnenor.registrationutils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.pelnenor.registrationutils.R;

/**
 * Binding of layout activity_registration: the root and the views RegistrationActivity uses.
 */
public final class ActivityRegistrationBinding {

    private final LinearLayout rootView;
    public final Toolbar registrationToolbar;
    public final FrameLayout viewHolder;

    private ActivityRegistrationBinding(LinearLayout rootView, Toolbar registrationToolbar, FrameLayout viewHolder) {
        this.rootView = rootView;
        this.registrationToolbar = registrationToolbar;
        this.viewHolder = viewHolder;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityRegistrationBinding inflate(LayoutInflater inflater) {
        // The root of the layout must be a LinearLayout, or the cast throws ClassCastException.
        View root = inflater.inflate(R.layout.activity_registration, null, false);
        return new ActivityRegistrationBinding((LinearLayout) root,
                root.findViewById(R.id.registration_toolbar), root.findViewById(R.id.view_holder));
    }
}
