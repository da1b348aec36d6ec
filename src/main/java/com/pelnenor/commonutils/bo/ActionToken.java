package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Device action token of a PhysicalLocation. The app reads none of its fields, so unknown properties are ignored and the object is kept
 * as received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionToken implements Serializable {
}
