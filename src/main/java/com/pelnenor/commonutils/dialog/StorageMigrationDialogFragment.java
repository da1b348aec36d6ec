/*
 * A dialog fragment that asks the user to move app data out of a folder at the external storage
 * root. The user either grants that folder through the system document-tree picker or ticks a
 * checkbox to skip the move. onViewCreated builds the folder path from strDataFolder, registers
 * the picker result handler and wires the OK button. A picked folder whose name matches is passed
 * to AppStorageUtil.migrate on a worker thread. Results go to the MigrationCompleteCallbacks given
 * to the two-argument constructor; with the no-argument constructor the callbacks field stays null
 * and no one is notified.
 */
package com.pelnenor.commonutils.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;

import java.io.File;

public class StorageMigrationDialogFragment extends DialogFragment {

	/**
	 * migrationCompleted receives the result of migrate once the worker finishes.
	 * migrationCancelled is called when OK is pressed with the checkbox ticked.
	 */
	public interface MigrationCompleteCallbacks {
		void migrationCompleted(boolean success);

		void migrationCancelled();
	}

	private static final String LOG_TAG = "StorageMigrationDialogFragment";

	private String strDataFolder;
	private String strDataFolderParth;
	private java.io.File folderPath;
	private ActivityResultLauncher<Intent> moveDataDirectory;
	private MigrationCompleteCallbacks callbacks;

	/**
	 * Only for the fragment manager's restore; the host dismisses a restored dialog and the
	 * start-up check opens a new one.
	 */
	public StorageMigrationDialogFragment() {
	}

	/**
	 * The folder name and callbacks are kept only in fields, not in the arguments bundle, so a
	 * fragment recreated by the system has neither.
	 */
	public StorageMigrationDialogFragment(String strDataFolder,
	                                      MigrationCompleteCallbacks callbacks) {
		this.strDataFolder = strDataFolder;
		this.callbacks = callbacks;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dialog_storage_migration,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		CheckBox chkMigrate = view.findViewById(R.id.chk_migrate);
		TextView txtDescription = view.findViewById(R.id.txt_description);
		Button btnOk = view.findViewById(R.id.btn_ok);
		final View viewProgress = view.findViewById(R.id.view_progress_migrating);

		// For example, a strDataFolder of "AppData" gives the path "<external root>/AppData". The
		// description text below shows this path.
		folderPath = new java.io.File(
				Environment.getExternalStorageDirectory().getAbsolutePath() +
				System.getProperty("file.separator") + strDataFolder);

		txtDescription.setText(getString(R.string.storage_migration_dialog_desc, folderPath.getPath()));

		// Registration runs each time the view is created, which is before the fragment reaches
		// STARTED, as the AndroidX result API requires.
		moveDataDirectory = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@SuppressLint("WrongConstant")
			@Override
			public void onActivityResult(ActivityResult result) {
				// If the picker is backed out of, the result is not RESULT_OK. In that case
				// nothing happens and the dialog stays open.
				if (result != null && result.getResultCode() == Activity.RESULT_OK) {
					final Uri treeUri = result.getData().getData();
					final DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
					// Only the display name of the picked folder is checked. With strDataFolder
					// "AppData", a folder named "MyAppData" also passes. On a mismatch a toast is
					// shown and the dialog stays open so the user can pick again.
					if (!documentFile.getName().endsWith(strDataFolder)) {
						EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.not_a_valid_data_folder, getActivity());
					} else {
						viewProgress.setVisibility(View.VISIBLE);
						// Migration runs on a worker thread. Hiding the progress view, notifying
						// and dismissing are posted back to the UI thread; a dialog detached
						// meanwhile was dismissed by its host, which opens a new one.
						final Activity activity = getActivity();
						new Thread(() -> {
							// The migration blocks, so it runs off the UI thread. It uses the
							// activity captured before the thread started, not getActivity.
							final boolean success = AppStorageUtil.migrate(documentFile, activity);
							LoggerUtil.log(LOG_TAG, success ? "Migration succeed" : "Migration is note succeed");
							activity.runOnUiThread( () -> {
								viewProgress.setVisibility(View.GONE);
								if (!isAdded()) {
									return;
								}
								if (callbacks != null) {
									callbacks.migrationCompleted(success);
								}
								StorageMigrationDialogFragment.this.dismiss();
							});
						}).start();
					}
				}
			}
		});

		btnOk.setOnClickListener(view1 -> {
			// A ticked checkbox means the user skips the migration: cancellation is reported and
			// the dialog closes without opening the picker.
			if (chkMigrate.isChecked()) {
				if (callbacks != null) {
					callbacks.migrationCancelled();
				}
				StorageMigrationDialogFragment.this.dismiss();
			} else {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// This extra asks the picker to start at the expected data folder, which makes
				// granting that folder easier.
				intent.putExtra("android.provider.extra.INITIAL_URI", Uri.fromFile(folderPath));
				moveDataDirectory.launch(intent);
			}
		});
	}
}
