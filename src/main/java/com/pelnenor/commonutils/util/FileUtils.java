package com.pelnenor.commonutils.util;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies the file into the stream. The stream is left open for the caller to close.
     */
    public static void copyFile(File source, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            copy(in, out);
        }
        out.flush();
    }

    /**
     * Copies the stream into the file, creating its missing parent directories when asked. The
     * input stream is closed.
     */
    public static void copyFile(InputStream in, File destination, boolean createParentDirectories) throws IOException {
        try {
            File parent = destination.getParentFile();
            if (createParentDirectories && parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create directory " + parent);
            }
            try (OutputStream out = new FileOutputStream(destination)) {
                copy(in, out);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a directory with all its content. Returns false if anything was left.
     */
    public static boolean deleteFileOrDirectory(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted &= deleteFileOrDirectory(child);
            }
        }
        return file.delete() && deleted;
    }

    public static boolean deleteFileOrDirectory(DocumentFile file) {
        return file == null || !file.exists() || file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
