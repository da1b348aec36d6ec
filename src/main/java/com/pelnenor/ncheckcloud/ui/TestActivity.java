/*
 * Sets up a test screen. It initializes MainController with the application context, inflates its
 * layout, and looks up a log view, an input field, a progress bar and an execute button. It also
 * declares a Retrofit service that posts a list of BiometricView objects to the biometric
 * endpoint, with an Authorization header and a project code query parameter, and a plain bean
 * holding a template, an image and a modality.
 */
package com.pelnenor.ncheckcloud.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenor.commonutils.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.MainController;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class TestActivity extends AbstractNCheckActivity {

	private static final String LOG_TAG = TestActivity.class.getSimpleName();
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 60_000;

	private static final String TOKEN_SERVER_URL = "%s/oauth/token";

	private TextView txtLog;
	private EditText txtInput;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainController.initialize(getApplicationContext());
		setContentView(R.layout.activity_test);
		txtLog = findViewById(R.id.textLog);
		View btnExecute = findViewById(R.id.btn_execute);
		txtInput = findViewById(R.id.text_input);
		progressBar = findViewById(R.id.progress);
		btnExecute.setOnClickListener(v -> {
		});

	}

	public interface TestInterface {

		/**
		 * The response is an outer NCheckResponse wrapping a list of per-item responses, each
		 * carrying a BiometricView.
		 */
		@POST("api/ncheck/biometric")
		Call<NCheckResponse<List<NCheckResponse<BiometricView>>>> updateBiometric(@Header("Authorization") String token, @Body List<BiometricView> biometrics, @Query("code") String projectCode);
	}

	/**
	 * As a non-static inner class, each instance needs an enclosing TestActivity.
	 */
	public class BiometricView {
		private byte[] template;
		private byte[] image;
		private String modality;

		public BiometricView() {
		}

		public byte[] getTemplate() {
			return template;
		}

		public void setTemplate(byte[] template) {
			this.template = template;
		}

		public byte[] getImage() {
			return image;
		}

		public void setImage(byte[] image) {
			this.image = image;
		}

		public String getModality() {
			return modality;
		}

		public void setModality(String modality) {
			this.modality = modality;
		}
	}

}
