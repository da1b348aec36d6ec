package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Pass issued for a visit. Its presence on an EventReport is what the feedback views test. The app reads none of its fields, so unknown properties are ignored and the object is kept
 * as received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VisitorPass implements Serializable {
}
