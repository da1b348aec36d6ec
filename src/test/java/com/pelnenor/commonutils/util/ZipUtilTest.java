/*
 * Checks ZipUtil with files in a JUnit temporary folder. A folder zipped with a password unzips
 * only with that password and gives back the original contents. A file that is not a zip is
 * refused with InvalidFileException.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnenor.commonutils.exception.InvalidFileException;
import com.pelnenor.commonutils.exception.InvalidPasswordException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passwordZipOpensOnlyWithItsPassword() throws Exception {
        File input = tmp.newFolder("in");
        Files.write(new File(input, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "out.zip");

        assertTrue(ZipUtil.zipFile(input, "s3cret", zip.getPath()));

        File out = tmp.newFolder("out");
        try {
            // A wrong password must throw InvalidPasswordException; if unZip returns, the
            // AssertionError fails the test, so the empty catch is the passing path.
            ZipUtil.unZip(zip, "wrong", out.getPath());
            throw new AssertionError("a wrong password was accepted");
        } catch (InvalidPasswordException expected) {
        }
        ZipUtil.unZip(zip, "s3cret", out.getPath());
        // The file reads back as a.txt directly under the output folder, with its bytes unchanged.
        assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test(expected = InvalidFileException.class)
    public void aFileThatIsNoZipIsRefused() throws Exception {
        File notZip = tmp.newFile("plain.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        ZipUtil.unZip(notZip, "any", tmp.newFolder("x").getPath());
    }
}
