/*
 * Creates and extracts ZIP archives through zip4j, using deflate at normal level and, where a
 * password applies, standard ZIP encryption. Both zipFile overloads turn any failure into false,
 * while unZip reports failures through its two checked exceptions.
 */
package com.pelnenor.commonutils.util;

import com.pelnenor.commonutils.exception.InvalidFileException;
import com.pelnenor.commonutils.exception.InvalidPasswordException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtil {
    private static final String LOG_TAG = ZipUtil.class.getSimpleName();

    /**
     * Archives the direct entries of the input folder, always encrypted with the password.
     * listFiles returns null when input is not a readable directory, and the resulting exception
     * is caught so the method returns false.
     */
    public static boolean zipFile(File input, String password, String destinationZipPath) {
        try {
            ZipFile zipArchive = new ZipFile(destinationZipPath);
            ArrayList<File> files = new ArrayList<>();
            Collections.addAll(files, input.listFiles());
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            zipParameters.setPassword(password);
            zipArchive.addFiles(files, zipParameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Encrypts with the password only when isEncryption is true; otherwise the password is
     * ignored.
     */
    public static boolean zipFile(List<File> files, boolean isEncryption, String password, String destinationZipPath) {
        try {
            ZipFile zipArchive = new ZipFile(destinationZipPath);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if (isEncryption) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                zipParameters.setPassword(password);
            }
            for (File file : files) {
                // addFile stores a folder without its files; addFolder adds them too.
                if (file.isDirectory()) {
                    zipArchive.addFolder(file, zipParameters);
                } else {
                    zipArchive.addFile(file, zipParameters);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Errors while opening or validating the archive become InvalidFileException, and every
     * ZipException during extraction is reported as InvalidPasswordException, whatever its cause.
     */
    public static void unZip(File input, String password, String destinationPath) throws InvalidFileException, InvalidPasswordException {
        ZipFile zipArchive;
        try {
            zipArchive = new ZipFile(input);
            // The password is set before validation, so the extraction below uses it.
            zipArchive.setPassword(password);
            if (!zipArchive.isValidZipFile()) {
                throw new InvalidFileException("Invalid zip file");
            }
        } catch (ZipException e) {
            throw new InvalidFileException("Invalid zip file");
        }
        try {
            zipArchive.extractAll(destinationPath);
        } catch (ZipException e) {
            throw new InvalidPasswordException("Wrong password");
        }
    }
}
