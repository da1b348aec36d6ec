package com.pelnenor.commonutils.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

/**
 * Gson builders for the JSON handed to the web pages. Dates use the same "yyyy-MM-dd HH:mm:ss"
 * form as the Jackson serializers.
 */
public class GsonHelper {

    public static GsonBuilder getBuilder() {
        return new GsonBuilder().setDateFormat(DateUtil.YMDHMSS_FORMAT_STRING);
    }

    /**
     * Leaves out every byte[] field (images, templates), which would make the JSON large.
     */
    public static GsonBuilder getBuilderWithoutByteArray() {
        return getBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getDeclaredClass() == byte[].class;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
    }
}
