/*
 * Static logging front end that sends each text message as a Crashlytics log entry and also to a
 * log4j file logger under the device log directory. The static initializer creates that directory
 * and configures the file appender once, when the class first loads. A byte-array overload writes
 * raw data to a timestamped .jpeg file in the same directory. log4j failures are swallowed, so
 * logging never throws from the file side.
 */
package com.pelnenor.commonutils.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LoggerUtil {

    /**
     * Tag and message separated by a tab in Crashlytics entries.
     */
    private static final String LOG_FORMAT = "%s\t%s";

    private static boolean isLoggingEnabled = true;

    static {
        File logPath = new File(AppStorageUtil.getDeviceLogDirPath());
        // mkdir creates only the last directory level, so the parent path must already exist.
        if (!logPath.exists()) logPath.mkdir();
        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(AppStorageUtil.getDeviceLogDirPath() + File.separator + "log.txt");
        logConfigurator.setRootLevel(Level.ALL);
        logConfigurator.setLevel("org.apache", Level.ALL);
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
        // Log file size limit of 5 MB.
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        // Flushes each entry at once so lines survive a crash.
        logConfigurator.setImmediateFlush(true);
        logConfigurator.configure();
    }

    public static void log(String tag, String message) {
        FirebaseCrashlytics.getInstance().log(String.format(LOG_FORMAT, tag, message));
        try {
            Logger.getLogger(tag).log(Level.INFO, message);
        } catch (Exception e) {
        }
    }

    public static void log(String tag, String message, Throwable throwable) {
        FirebaseCrashlytics.getInstance().log(String.format(LOG_FORMAT, tag, message));
        // Also records the throwable as a non-fatal Crashlytics event.
        FirebaseCrashlytics.getInstance().recordException(throwable);
        try {
            Logger.getLogger(tag).error(message, throwable);
        } catch (Exception e) {
        }
    }

    /**
     * Saves the bytes as a .jpeg named by the current timestamp; an existing file with the same
     * name is deleted first.
     */
    public static void log(String tag, byte[] verData) {
        try {
            String pattern = DateUtil.getYMDHMSSFormat().format(new Date(System.currentTimeMillis()));
            File fImg = new File(AppStorageUtil.getDeviceLogDirPath(), pattern + ".jpeg");
            if (fImg.exists()) {
                fImg.delete();
            }
            try (FileOutputStream out = new FileOutputStream(fImg)) {
                out.write(verData);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    private LoggerUtil() {
    }

    public static void logAdminEvents(boolean isLogin) {
        try {
            // Uses a fixed "ADMIN" logger so login and logout events share one category.
            Logger customLogger = Logger.getLogger("ADMIN");
            customLogger.log(Level.INFO, isLogin ? "Login" : "Logout");
        } catch (Exception e) {
        }
    }

}
