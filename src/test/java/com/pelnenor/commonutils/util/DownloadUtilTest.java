/*
 * Runs DownloadUtil.saveDiagnosticData against Robolectric's storage and content resolver. Checks
 * that the zip written into the Downloads collection holds a device log and a licence file, each
 * under the name of its folder.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    @Test
    public void diagnosticExportSavesAZipHoldingTheFilesOfEachFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppStorageUtil.initialize(context, "data");
        // One file is written into each of two app folders, so the zip can be checked for both.
        try (FileWriter w = new FileWriter(new File(AppStorageUtil.getDeviceLogDirPath(), "device.log"))) {
            w.write("started");
        }
        try (FileWriter w = new FileWriter(new File(AppStorageUtil.getLiceseDirPath(), "license.lic"))) {
            w.write("licence");
        }
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // the first insert into an unregistered provider gets id 1
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        // Whatever the resolver writes to that first Downloads item is captured in memory instead.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), download);

        Pair<Boolean, String> result = DownloadUtil.saveDiagnosticData(context, false);

        // The String half of the result serves as the failure message.
        assertTrue(result.second, result.first);
        // The captured bytes are first written to a file, because ZipFile reads only from files.
        File copy = new File(context.getCacheDir(), "download.zip");
        Files.write(copy.toPath(), download.toByteArray());
        Set<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(copy)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Each entry name is the folder name, a slash and the file name.
        assertTrue(names.toString(), names.contains("DeviceLog/device.log"));
        assertTrue(names.toString(), names.contains("Licenses/license.lic"));
    }
}
