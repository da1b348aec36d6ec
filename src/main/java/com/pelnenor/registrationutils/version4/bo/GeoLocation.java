package com.pelnenor.registrationutils.version4.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A restricted location of a user: centre, radius in metres, and whether a capture outside it may
 * be sent with a bypass comment.
 */
@Root(name = "GeoLocation", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class GeoLocation {

    @Element(required = false)
    private boolean AllowBypass;
    @Element(required = false)
    private double Lat;
    @Element(required = false)
    private double Lon;
    @Element(required = false)
    private int RestrictedRadius;

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Lon;
    }

    public boolean isAllowBypass() {
        return AllowBypass;
    }

    public int getRestrictedRadius() {
        return RestrictedRadius;
    }
}
