package com.pelnenor.commonutils.util;

import com.fasterxml.jackson.databind.ser.std.k0_2;

import java.util.Date;
import java.util.TimeZone;

import k2.g_2;

import t2.c0_2;

public class CustomDateSerializer extends k0_2 {

    public CustomDateSerializer() {
        this(null);
    }

    public CustomDateSerializer(Class t) {
        super(t);
    }

    @Override
    public void serialize(Object value, g_2 gen, c0_2 arg2) {
        serialize((Date) value, gen, arg2);
    }

    public void serialize(
            Date value, g_2 gen, c0_2 arg2) {
        String formattedDate = "";
        if(value != null) {
            DateUtil.getYMDHMSSFormat().setTimeZone(TimeZone.getDefault());
            formattedDate = DateUtil.getYMDHMSSFormat().format(value);
        }
        gen.k1(formattedDate);
    }
}
