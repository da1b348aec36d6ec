/*
 * Stateless string helpers for Base64 encoding, decoding Base64 into a JSON object, replacing
 * whitespace, and joining strings with commas.
 */
package com.pelnenor.commonutils.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
    public static final String LOG_TAG = StringUtil.class.getSimpleName();

    /**
     * Base64.DEFAULT wraps the encoded output with line breaks.
     */
    public static String bytesToBase64(byte[] bytesEncoded) {
        return Base64.encodeToString(bytesEncoded, Base64.DEFAULT);
    }

    /**
     * Returns null when the decoded text is not valid JSON; malformed Base64 makes Base64.decode
     * throw IllegalArgumentException, which is not caught here.
     */
    public static JSONObject base64ToJson(String bytesEncoded) {
        byte[] valueDecoded;
        valueDecoded = Base64.decode(bytesEncoded, Base64.DEFAULT);
        try {
            String strVal = new String(valueDecoded, "UTF-8");
            return new JSONObject(strVal);
        } catch (UnsupportedEncodingException | JSONException e) {
            LoggerUtil.log(LOG_TAG, "base64ToJson", e);
            return null;
        }
    }

    /**
     * Each run of whitespace becomes one underscore, so a followed by two spaces and b gives a_b.
     */
    public static String replaceSpaces(String input) {
        return input.replaceAll("\\s+", "_");
    }

    /**
     * Appends a comma after every item and then drops the last one: [a, b] gives a,b, and an empty
     * list gives an empty string.
     */
    public static String combineWithComma(List<String> componentStr) {
        StringBuilder formStr = new StringBuilder();
        for (String someStr : componentStr) {
            formStr.append(someStr).append(",");
        }

        String formsName = formStr.toString();
        if (formsName.length() > 0) {
            formsName = formsName.substring(0, formsName.length() - 1);
        }
        return formsName;
    }
}
