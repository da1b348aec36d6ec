package com.pelnenor.commonutils.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of person thumbnails by system id. A person cached with no thumbnail is kept
 * (as an empty entry), so that it is not fetched again.
 */
public class CacheStorage {

    private static final byte[] NO_IMAGE = new byte[0];

    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static boolean isValidImageAvailable(String systemId) {
        return systemId != null && images.containsKey(systemId);
    }

    public static void setImageHash(String systemId, byte[] image) {
        if (systemId != null) {
            images.put(systemId, image == null ? NO_IMAGE : image);
        }
    }

    /**
     * Returns the cached thumbnail, or null when none is cached.
     */
    public static byte[] getImage(String systemId) {
        byte[] image = systemId == null ? null : images.get(systemId);
        return image == null || image.length == 0 ? null : image;
    }
}
