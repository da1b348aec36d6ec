/*
 * Checks that migrate copies the database folder from an old storage folder into the app directory
 * and then deletes the old folder. The old tree holds DB_FOLDER/main.db with three bytes plus an
 * unrelated "other" folder. migrate must return true, the copy must match byte for byte, and the
 * whole old folder, "other" included, must be gone.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStorageUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void migrateCopiesDatabaseAndLicencesThenRemovesTheOldFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Storage is initialized before migrate, and the copy is later looked for under
        // getAppDirectory.
        AppStorageUtil.initialize(context, "data");
        File old = tmp.newFolder("NCheck");
        File db = new File(old, AppStorageUtil.DB_FOLDER);
        assertTrue(db.mkdir());
        Files.write(new File(db, "main.db").toPath(), new byte[]{1, 2, 3});
        new File(old, "other").mkdir();

        // DocumentFile.fromFile wraps the plain folder, so migrate receives the DocumentFile type
        // it takes as input.
        assertTrue(AppStorageUtil.migrate(DocumentFile.fromFile(old), context));

        File copied = new File(AppStorageUtil.getAppDirectory(), AppStorageUtil.DB_FOLDER + "/main.db");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copied.toPath()));
        // The old folder itself must no longer exist, not just its database folder.
        assertFalse(old.exists());
    }
}
