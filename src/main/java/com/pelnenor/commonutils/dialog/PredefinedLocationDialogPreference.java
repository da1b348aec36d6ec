/*
 * A settings dialog for editing a fixed location made of latitude, longitude and address, which
 * AppSettings stores. When the dialog view binds, the fields are filled from the stored location
 * and the clear button is wired up. When the dialog closes with the positive button, the fields
 * are checked and, if valid, saved as a location marked PREDEFINED. The text fields are assigned
 * in onBindDialogView and read in onDialogClosed, so the view must be bound before the dialog can
 * close.
 */
package com.pelnenor.commonutils.dialog;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.LocationSource;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.location.NCheckLocation;

public class PredefinedLocationDialogPreference extends DialogPreference {

	private Context context;
	private TextInputEditText txtLatitude;
	private TextInputEditText txtLongitude;
	private TextInputEditText txtAddress;

	public PredefinedLocationDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_predefined_location);
	}

	/**
	 * Latitude is checked before longitude, and checking stops at the first failure, so only that
	 * field gets an error. For example, latitude "95" sets invalid_range and longitude is never
	 * read. Empty text throws NumberFormatException and gives invalid_value. The bounds are
	 * inclusive, so -90 and 180 pass.
	 */
	private boolean validate() {
		try {
			float latitude = Float.parseFloat(txtLatitude.getText().toString());
			if (latitude < -90 || latitude > 90) {
				txtLatitude.setError(context.getString(R.string.invalid_range));
				return false;
			}
		} catch (NumberFormatException e) {
			txtLatitude.setError(context.getString(R.string.invalid_value));
			return false;
		}

		try {
			float longitude = Float.parseFloat(txtLongitude.getText().toString());
			if (longitude < -180 || longitude > 180) {
				txtLongitude.setError(context.getString(R.string.invalid_range));
				return false;
			}
		} catch (NumberFormatException e) {
			txtLongitude.setError(context.getString(R.string.invalid_value));
			return false;
		}
		return true;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		txtLatitude = view.findViewById(R.id.txt_latitude);
		txtLongitude = view.findViewById(R.id.txt_longitude);
		txtAddress = view.findViewById(R.id.txt_address);
		Button btnClear = view.findViewById(R.id.btn_clear);

		btnClear.setOnClickListener(view1 -> {
			// The stored location is removed at once, not when the dialog closes, so closing with
			// cancel afterwards does not bring it back. The cast requires the preference to be
			// built with an Activity context.
			AppSettings.setPredefinedLocation(context, null);
			txtLatitude.setText("");
			txtLongitude.setText("");
			txtAddress.setText("");
			EventToast.showToast(EventToast.EventToastLevel.INFO,
					com.pelnenor.commonutils.R.string.predefined_location_clear,
					(Activity) context);
		});

		NCheckLocation location = AppSettings.getPredefinedLocation(context);
		if (location != null) {
			txtLatitude.setText(String.valueOf(location.getLatitude()));
			txtLongitude.setText(String.valueOf(location.getLongitude()));
			txtAddress.setText(String.valueOf(location.getAddress()));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Input is only checked on a positive close. Invalid input closes the dialog without
		// saving anything. The two parses below cannot throw, because validate has just parsed the
		// same text.
		if (positiveResult && validate()) {
			NCheckLocation location = new NCheckLocation(
					Float.parseFloat(txtLatitude.getText().toString()),
					Float.parseFloat(txtLongitude.getText().toString()),
					0.0f,
					txtAddress.getText().toString(),
					LocationSource.PREDEFINED);
			AppSettings.setPredefinedLocation(context, location);
			EventToast.showToast(EventToast.EventToastLevel.INFO,
					R.string.predefined_location_saved, (Activity) context);
		}
	}
}
