/*
 * Holds a String named file and an expiry Date. Jackson reads and writes the date with the custom
 * date deserializer and serializer.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class LicenseView {

    /**
     * Only this field uses the custom date converters; file goes through Jackson's default String
     * mapping.
     */
    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date expireDate;
    private String file;

    public Date getExpireDate() {
        return expireDate;
    }

    public String getFile() {
        return file;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
