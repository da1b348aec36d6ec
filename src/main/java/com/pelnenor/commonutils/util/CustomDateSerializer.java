/*
 * Jackson serializer that writes a Date as a "yyyy-MM-dd HH:mm:ss" string in the device's default
 * time zone. The untyped serialize override casts and forwards to the typed overload, and a null
 * date is written as an empty string.
 */
package com.pelnenor.commonutils.util;

import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonGenerator;

import com.fasterxml.jackson.databind.SerializerProvider;

public class CustomDateSerializer extends StdSerializer {

    public CustomDateSerializer() {
        this(null);
    }

    public CustomDateSerializer(Class t) {
        super(t);
    }

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider arg2) throws IOException {
        // A value that is not a Date fails here with a ClassCastException.
        serialize((Date) value, gen, arg2);
    }

    public void serialize(
            Date value, JsonGenerator gen, SerializerProvider arg2) throws IOException {
        String formattedDate = "";
        if(value != null) {
            DateUtil.getYMDHMSSFormat().setTimeZone(TimeZone.getDefault());
            formattedDate = DateUtil.getYMDHMSSFormat().format(value);
        }
        gen.writeString(formattedDate);
    }
}
