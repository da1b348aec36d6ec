package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Group of people assigned to a RosterItem. The app reads none of its fields, so unknown properties are ignored and the object is kept
 * as received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RosterItemPersonGroup implements Serializable {
}
