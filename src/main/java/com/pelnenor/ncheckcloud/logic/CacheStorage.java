package com.pelnenor.ncheckcloud.logic;

import java.util.HashMap;
import java.util.Map;

/**
 * Person thumbnails by system id, kept for the life of the process. V5Fragment fills it after an
 * event; the feedback dialogs read it.
 */
public class CacheStorage {

    private static final Map<String, byte[]> images = new HashMap<>();

    public static synchronized boolean isValidImageAvailable(String systemId) {
        return images.get(systemId) != null;
    }

    public static synchronized void setImageHash(String systemId, byte[] image) {
        images.put(systemId, image);
    }

    public static synchronized byte[] getImage(String systemId) {
        return images.get(systemId);
    }
}
