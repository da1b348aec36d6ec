package com.pelnenor.registrationutils.version4.bo.internal;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The parameters of a WRAPPED call, written in order as the children of one element. The
 * converter renames the root to the method and each child to its parameter name.
 */
@Root
public class WrapObject {

    @ElementList(inline = true)
    private List<Object> list;

    public void setList(List<Object> list) {
        this.list = list;
    }
}
