package com.pelnenor.commonutils.util;

import com.fasterxml.jackson.databind.deser.std.z_2;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import k2.j_2;

import t2.g_2;

public class CustomDateDeserializer extends z_2 {

    public CustomDateDeserializer() {
        this(null);
    }

    public CustomDateDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public Date deserialize(j_2 jp, g_2 ctxt) {
        Date date = null;
        String dateString = jp.F0();
        if (dateString != null) {
            try {
                if(dateString.length() > 0) {
                    DateUtil.getYMDHMSSFormat().setTimeZone(TimeZone.getDefault());
                    date = DateUtil.getYMDHMSSFormat().parse(dateString);
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return date;
    }
}
