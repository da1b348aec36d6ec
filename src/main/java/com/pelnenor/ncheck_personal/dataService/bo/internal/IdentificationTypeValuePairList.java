/*
 * Wraps samples so that they are written as IdentificationTypeValuePair elements directly under an
 * IdentificationTypeValuePairList root.
 */
package com.pelnenor.ncheck_personal.dataService.bo.internal;

import com.pelnenor.ncheck_personal.dataService.bo.IdentificationTypeValuePair;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "IdentificationTypeValuePairList")
public class IdentificationTypeValuePairList {

    /**
     * Optional, so a null list writes the root element with no entries.
     */
    @ElementList(inline = true, entry = "IdentificationTypeValuePair", required = false)
    private List<IdentificationTypeValuePair> list;

    public void setList(List<IdentificationTypeValuePair> list) {
        this.list = list;
    }
}
