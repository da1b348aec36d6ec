/*
 * Wraps a status code with an optional description and an optional typed return value. The
 * constructors set different subsets of these fields. There are no setters, so the contents stay
 * fixed once built, and the no-argument constructor leaves all three null.
 */
package com.pelnenor.commonutils.bo;

public class NCheckResponse<T> {

    private NCheckResponseStatus statusCode;
    private String statusDescription;
    private T returnValue;

    public NCheckResponse(NCheckResponseStatus statusType) {
        this.statusCode = statusType;
    }
    
    public NCheckResponse(NCheckResponseStatus statusType, String statusDesc) {
        this.statusCode = statusType;
        this.statusDescription = statusDesc;
    }

    /**
     * The value comes first here, which keeps this overload distinct from (status, description)
     * even when T is String.
     */
    public NCheckResponse(T returnValue, NCheckResponseStatus statusType) {
        this.returnValue = returnValue;
        this.statusCode = statusType;
    }

    public NCheckResponse(T returnValue, NCheckResponseStatus statusType, String statusDesc) {
        this.returnValue = returnValue;
        this.statusCode = statusType;
        this.statusDescription = statusDesc;
    }

    public NCheckResponse() {
    }

    public T getReturnValue() {
        return returnValue;
    }

    public NCheckResponseStatus getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    @Override
    public String toString() {
        // Builds three lines. A null description prints as the text null through concatenation,
        // while a null value prints ReturnValue:null. For example, code X with neither description
        // nor value gives "Code: X", "Status: null", "ReturnValue:null".
        return "Code: " + statusCode + "\nStatus: " + statusDescription + "\n" + (returnValue != null ? returnValue.toString() : "ReturnValue:null");
    }
}
