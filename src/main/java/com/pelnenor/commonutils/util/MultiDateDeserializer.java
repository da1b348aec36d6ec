package com.pelnenor.commonutils.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a Date written in any of the forms the app and the server use: epoch milliseconds, the
 * app's "yyyy-MM-dd HH:mm:ss" in the device zone, ISO 8601 with or without zone and fraction, or
 * a plain date. An empty string reads as null.
 */
public class MultiDateDeserializer extends StdDeserializer<Date> {

    private static final String[] FORMATS = {
            DateUtil.YMDHMSS_FORMAT_STRING,
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    public MultiDateDeserializer() {
        super(Date.class);
    }

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        if (jp.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            return new Date(jp.getLongValue());
        }
        String text = jp.getText();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        text = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            // The whole text must match, so that no form takes just a prefix of another.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return (Date) ctxt.handleWeirdStringValue(Date.class, text, "Unparseable date");
    }
}
