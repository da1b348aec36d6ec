/*
 * Works out a fixed set of folders under the app's external files directory, creates some of them,
 * and hands out their paths. It also copies chosen folders from a user-picked document tree into
 * that directory and builds a text listing of the stored files. initialize must run before any
 * getter, because every path field stays null until then and each getter dereferences one. Folders
 * are only created while external storage reports itself mounted. migrate copies the DB and
 * license folders of a DocumentFile tree into appDir, and it deletes the source tree only when no
 * copy step reported a failure.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class AppStorageUtil {
    public static final String DATA_FOLDER = "data";
    public static final String LIC_FOLDER = "Licenses";
    public static final String DB_FOLDER = "db1";
    public static final String DEVICE_LOG_FOLDER = "DeviceLog";
    public static final String TEMP_FOLDER = "Temp";
    public static final String DIAGNOSTIC_FOLDER = "diagnostic";
    /**
     * Taken from the JVM property and used only by isNCheck5DirExist to join the storage root and
     * a folder name.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Static and shared by every caller, so a second initialize call repoints all of these for the
     * whole process.
     */
    private static File appDir;
    private static File dataFileDir;
    private static File licenseDir;
    private static File dbDir;
    private static File tempDir;
    private static File deviceLogDir;
    private static File diagnosticDir;

    private static final String LOG_TAG = "AppStorageUtil";

    /**
     * Creates only the license, db and device log folders, in that order, and stops at the first
     * one that fails. The data, temp and diagnostic folders are never created here.
     */
    private static void createDirectories() throws Exception {
        if (!createDirectoryIfNotExist(licenseDir)) {
            throw new Exception("Could not create License  Directory");
        }

        if (!createDirectoryIfNotExist(dbDir)) {
            throw new Exception("Could not create DB  Directory");
        }
        if (!createDirectoryIfNotExist(deviceLogDir)) {
            throw new Exception("Could not create Device log  Directory");
        }
    }

    /**
     * Returns true when the folder already exists or mkdirs succeeds. Returns false when storage
     * is not mounted, mkdirs fails or a SecurityException is thrown. The mount check comes first,
     * so even an existing folder reports false while storage is unmounted.
     */
    private static boolean createDirectoryIfNotExist(File dir) {
        if (!isExternalStorageWritable()) {
            return false;
        }
        try {
            if (!dir.exists()) {
                return dir.mkdirs();
            }
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    public static String getAppDir() {
        return appDir.getAbsolutePath();
    }

    public static File getAppDirectory() {
        return appDir;
    }

    public static String getDeviceLogDirPath() {
        return deviceLogDir.getPath();
    }

    public static String getDiagnosticDirPath() {
        return diagnosticDir.getPath();
    }

    /**
     * Builds a new list on each call: license and device log always, db only when isTestMachine is
     * true. The diagnostic folder itself is not included.
     */
    public static List<File> getDiagnosticFolders(boolean isTestMachine) {
        List<File> pathes = new ArrayList<>();
        pathes.add(licenseDir);
        pathes.add(deviceLogDir);

        if (isTestMachine) {
            pathes.add(dbDir);
        }
        return pathes;
    }


    /*PUBLIC PATHS AND DIRECTORIES*/
    public static String getDataFileDirPath() {
        return dataFileDir.getAbsolutePath();
    }

    public static String getDatabaseDirPath() {
        return dbDir.getPath();
    }

    public static String getTempDirPath() {
        return tempDir.getPath();
    }

    /*LICENSE FILE NAMES*/
    private static final String LICENSE_CONFIG_NAME = "config.xml";
    private static final String LICENSE_FILE_NAME = "license.lic";

    /**
     * Only composes a path under the license folder; the file need not exist.
     */
    public static String getLicenseConfigPath() {
        return new File(licenseDir, LICENSE_CONFIG_NAME).getAbsolutePath();
    }

    public static String getLicenseFilePath() {
        return new File(licenseDir, LICENSE_FILE_NAME).getAbsolutePath();
    }

    public static String getLiceseDirPath() {
        return licenseDir.getAbsolutePath();
    }

    public static void initialize(Context context, String dataDirName) {
        // Context.getExternalFilesDir can return null when shared storage is unavailable. new
        // File(null, name) then yields a bare relative name, and readStorage guards against that
        // null.
        appDir = context.getExternalFilesDir(null);
        dataFileDir = new File(appDir, DATA_FOLDER);
        licenseDir = new File(appDir, LIC_FOLDER);
        dbDir = new File(appDir, DB_FOLDER);
        deviceLogDir = new File(appDir, DEVICE_LOG_FOLDER);
        diagnosticDir = new File(appDir, DIAGNOSTIC_FOLDER);
        tempDir = new File(appDir, TEMP_FOLDER);
        // Any creation failure is dropped here, so initialize always returns normally. Folders
        // after the failing one in createDirectories' order are then not attempted.
        try {
            createDirectories();
        } catch (Exception e) {
        }
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Looks for a folder named appFolderName directly under the shared external storage root. It
     * must exist, be a directory and be readable.
     */
    public static boolean isNCheck5DirExist(String appFolderName) {
        String nCheckPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + FILE_SEPARATOR + appFolderName;
        File nCheckDir = new File(nCheckPath);
        return nCheckDir.exists() && nCheckDir.isDirectory() && nCheckDir.canRead();
    }

    /**
     * Returns true without doing anything when the tree is missing or not a directory, and false
     * when it cannot be read. Only direct child directories named exactly db1 or Licenses are
     * copied into appDir; other entries are not copied.
     */
    public static boolean migrate(DocumentFile nCheckDir, Context context) {
        boolean success = true;
        if (nCheckDir.exists() && nCheckDir.isDirectory()) {
            if (nCheckDir.canRead()) {
                DocumentFile[] contentFiles = nCheckDir.listFiles();
                for (DocumentFile file : contentFiles) {
                    if (file.isDirectory()) {
                        if (file.getName().equals(DB_FOLDER) || file.getName().equals(LIC_FOLDER)) {
                            if (!copyDirectory(file, appDir, context)) {
                                success = false;
                            }
                        }
                    }
                }
            } else {
                success = false;
            }
            if (success) {
                // Runs only after every selected copy succeeded, so a partial migration leaves the
                // source in place for another try.
                FileUtils.deleteFileOrDirectory(nCheckDir);
            }
        }
        return success;
    }

    /**
     * Copies only the files directly inside sourceDir into newParent/<sourceDir name>;
     * subdirectories are skipped. Read or copy errors mark failure and move on to the next file.
     */
    private static boolean copyDirectory(DocumentFile sourceDir,
                                         File newParent,
                                         Context context) {
        File newDir = new File(newParent, sourceDir.getName());
        DocumentFile[] contentFiles = sourceDir.listFiles();
        boolean success = true;

        for (DocumentFile file : contentFiles) {
            if (file.isFile()) {
                if (file.canRead()) {
                    File outFile = new File(newDir, file.getName());
                    if (outFile.exists()) {
                        // An existing target ends the whole copy at once and returns false,
                        // leaving any files already copied in place.
                        return false;
                    }
                    try {
                        FileUtils.copyFile(context.getContentResolver().openInputStream(file.getUri()), outFile, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Produces one line per entry: five spaces, the name, a space, the size and "bytes". Lines are
     * joined by the line separator with none at the end. For example, files a of 10 bytes and b of
     * 0 bytes give "     a 10bytes" then "     b 0bytes".
     */
    private static StringBuilder readDir(File f) {
        StringBuilder list = new StringBuilder();

        File[] files = f.listFiles();
        for (File file : files) {
            String name = file.getName();
            long size = file.length();
            if (list.length() == 0) {
                list.append("     " + name + " " + size + "bytes");
            } else {
                list.append(System.getProperty("line.separator")
                        + "     " + name + " " + size + "bytes");
            }
        }
        return list;
    }

    /**
     * Lists the data, license, db and device log folders in that order, each as its name followed
     * by its entries; temp and diagnostic are not listed. Later sections start with a separator
     * but data does not, so output begins with a blank line when data is missing.
     */
    public static StringBuilder readStorage() {
        StringBuilder str = new StringBuilder();
        if (appDir != null) {
            if (dataFileDir.exists()) {
                str.append(dataFileDir.getName());
                str.append(System.getProperty("line.separator"));
                str.append(readDir(dataFileDir));
            }
            if (licenseDir.exists()) {
                str.append(System.getProperty("line.separator"));
                str.append(licenseDir.getName());
                str.append(System.getProperty("line.separator"));
                str.append(readDir(licenseDir));
            }
            if (dbDir.exists()) {
                str.append(System.getProperty("line.separator"));
                str.append(dbDir.getName());
                str.append(System.getProperty("line.separator"));
                str.append(readDir(dbDir));
            }

            if (deviceLogDir.exists()) {
                str.append(System.getProperty("line.separator"));
                str.append(deviceLogDir.getName());
                str.append(System.getProperty("line.separator"));
                str.append(readDir(deviceLogDir));
            }
        }

        // Covers both an uninitialised appDir and the case where none of the four folders exists.
        if (str.length() == 0) {
            str.append("No directory found");
        }
        return str;
    }

}
