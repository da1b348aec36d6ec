/*
 * Jackson deserializer that turns a JSON text value in the "yyyy-MM-dd HH:mm:ss" pattern into a
 * Date in the device's default time zone, using DateUtil's format.
 */
package com.pelnenor.commonutils.util;

import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonParser;

import com.fasterxml.jackson.databind.DeserializationContext;

public class CustomDateDeserializer extends StdDeserializer {

    public CustomDateDeserializer() {
        this(null);
    }

    public CustomDateDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        Date date = null;
        String dateString = jp.getText();
        // Both a null value and an empty string produce a null Date.
        if (dateString != null) {
            try {
                if(dateString.length() > 0) {
                    DateUtil.getYMDHMSSFormat().setTimeZone(TimeZone.getDefault());
                    // Each getYMDHMSSFormat call returns its own copy, already set to the default
                    // zone. A ParseException is rethrown as an unchecked RuntimeException.
                    date = DateUtil.getYMDHMSSFormat().parse(dateString);
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return date;
    }
}
