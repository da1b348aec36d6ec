/*
 * Holds one sample that Simple XML writes as elements in the NCheck.Core.Model namespace, and
 * values can only be set. The object fields are optional, so one left null is omitted.
 * PeripheralId is a primitive, so it is always written, as 0 when never set.
 */
package com.pelnenor.ncheck_personal.dataService.bo;

import android.util.Base64;

import com.pelnenor.ncheck_personal.dataService.bo.common.IdentificationType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One identification sample sent to the server; images travel as Base64 text.
 */
@Root(name = "IdentificationTypeValuePair", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class IdentificationTypeValuePair {

    @Element(required = false)
    private IdentificationType IdType;
    @Element(required = false)
    private String IdentificationValue;
    @Element(required = false)
    private String ImageValue;
    @Element(required = false)
    private long PeripheralId;

    public void setIdType(IdentificationType idType) {
        this.IdType = idType;
    }

    public void setIdentificationValue(byte[] identificationValue) {
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the element. A
        // null array leaves the field null, so the element is left out.
        this.IdentificationValue = identificationValue == null ? null : Base64.encodeToString(identificationValue, Base64.NO_WRAP);
    }

    public void setImageValue(byte[] imageValue) {
        this.ImageValue = imageValue == null ? null : Base64.encodeToString(imageValue, Base64.NO_WRAP);
    }

    public void setPeripheralId(long peripheralId) {
        this.PeripheralId = peripheralId;
    }
}
