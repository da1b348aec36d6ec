package com.pelnenor.registrationutils.version4.network.util.dotNetType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A BARE string parameter, written as a .NET serialization "string" element holding the value.
 */
@Root
public class DotNetStringTypeWrapper {

    @Element
    private String value;

    public DotNetStringTypeWrapper(@Element(name = "value") String value) {
        this.value = value;
    }
}
