/*
 * Copies a file or a byte array into the device's public Downloads area and reports the outcome,
 * either as a success flag with a localized message or as a toast. From Android Q onward each save
 * inserts a row into the MediaStore Downloads collection and writes through the returned content
 * URI; on older versions it opens a FileOutputStream in the public Downloads directory. The
 * diagnostic path zips the app's diagnostic folders into a timestamped archive inside the app
 * directory, passes it to the file overload, and then deletes that temporary archive.
 */
package com.pelnenor.commonutils.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.pelnenor.commonutils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class DownloadUtil {
    private static final String LOG_TAG = DownloadUtil.class.getSimpleName();

    /**
     * save file content to the android download folder
     *
     * @param context     UI context
     * @param sourceFile  source file that need to save
     * @param exportName  destination name
     * @param fileExt     source file extension
     */
    public static Pair<Boolean, String> saveToDownloadFolder(Context context, File sourceFile, String exportName, String fileExt) {
        try {
            OutputStream oos;
            // Android Q and later write through a content resolver insert rather than a direct
            // file path in the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, exportName);
                if (fileExt != null) {
                    // The extension is given without a dot, such as "zip"; the lookup returns null
                    // for an unknown extension, so the stored MIME column may be null.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // The insert creates the Downloads entry, and the URI it returns is the target
                // that the output stream writes to.
                Uri writeUri = context.getContentResolver().insert(collection, values);
                oos = context.getContentResolver().openOutputStream(writeUri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), exportName);
                oos = new FileOutputStream(file);
            }
            // Try-with-resources closes the stream even when the copy throws, and the exception
            // still reaches the outer catch.
            try (OutputStream out = oos) {
                FileUtils.copyFile(sourceFile, out);
            }
            return new Pair<>(true, context.getString(R.string.file_download_scussess, exportName));
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "Exception on saveToDownloadFolder", e);
            return new Pair<>(false, context.getString(R.string.file_download_failed, exportName));
        }
    }

    /**
     * save byte array content to the android download folder
     *
     * @param context  UI context
     * @param data     byte array that need to save
     * @param filename destination file name
     * @param mime     mime file extension
     */
    public static boolean saveToDownloadFolder(Context context, byte[] data, String filename, String mime) {
        try {
            OutputStream oos;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                if (mime != null) {
                    // The mime argument is looked up as a file extension, so callers pass a value
                    // such as "pdf" rather than a full MIME type.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                Uri writeUri = context.getContentResolver().insert(collection, values);
                oos = context.getContentResolver().openOutputStream(writeUri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                oos = new FileOutputStream(file);
            }
            try (OutputStream out = oos) {
                out.write(data);
            }
            // This overload needs an Activity context, because both the success path and the
            // failure path cast the context to show the toast.
            EventToast.showToast(EventToast.EventToastLevel.INFO, context.getString(R.string.file_download_scussess, filename), (Activity) context);
            return true;
        } catch (Exception e) {
            EventToast.showToast(EventToast.EventToastLevel.ERROR, context.getString(R.string.file_download_failed, filename), (Activity) context);
            return false;
        }
    }

    /**
     * save diagnostic data to the android download folder
     *
     * @param context         UI  context
     * @param ignoreException passed on to AppStorageUtil.getDiagnosticFolders
     * @return pair of the success flag and the message to show to the user
     */
    public static Pair<Boolean, String> saveDiagnosticData(Context context, boolean ignoreException) {
        File imageFolder = AppStorageUtil.getAppDirectory();
        // If the app directory has no entries, the method returns at once with the no-content
        // message and no archive is built.
        if (imageFolder.listFiles().length == 0) {
            return new Pair<>(false, context.getString(R.string.no_content_found));
        }
        List<File> fileToZip = AppStorageUtil.getDiagnosticFolders(ignoreException);
        // The timestamp in the name keeps each run's archive distinct, for example "diagnostic_"
        // followed by the formatted time and ".zip".
        String zipName = "diagnostic_"+ DateUtil.getYMDHMSSFormat().format(new Date())+".zip";
        File outZip = new File(imageFolder, zipName);
        // A leftover archive with the same name is removed so the zip is written from scratch.
        if (outZip.exists()) {
            outZip.delete();
        }
        if (fileToZip.size() > 0) {
            // Success is judged afterwards by whether the archive file exists, not by any value
            // returned from the zip call.
            ZipUtil.zipFile(fileToZip, false, "", outZip.getAbsolutePath());
            if(outZip.exists()) {
                try {
                    // The file overload catches its own exceptions, so its failures come back in
                    // the returned pair.
                    Pair<Boolean, String> result = saveToDownloadFolder(context, outZip, zipName, "zip");
                    LoggerUtil.log(LOG_TAG, "diagnostic file created successfully");
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerUtil.log(LOG_TAG, "Exception on diagnostic file creation", e);
                    return new Pair<>(false, context.getString(R.string.diagnostic_file_failled));
                } finally {
                    // The temporary archive is deleted whether or not the copy succeeded, so
                    // archives don't pile up in the app directory.
                    FileUtils.deleteFileOrDirectory(outZip);
                }
            } else {
                LoggerUtil.log(LOG_TAG, "diagnostic file failed. Zip file is not created");
                return new Pair<>(false, context.getString(R.string.failed_to_create_diagnostic_file));
            }
        }  else {
            LoggerUtil.log(LOG_TAG, "diagnostic file failed. No files to zip");
            // Only this branch shows a toast as well as returning the message, and it needs the
            // context to be an Activity.
            EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.no_diagnostic_file_exist, (Activity) context);
            return new Pair<>(false, context.getString(R.string.no_diagnostic_file_exist));
        }

    }
}
