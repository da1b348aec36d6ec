/*
 * Carries one service call's result value together with a ReturnCode. The no-argument constructor
 * starts at Error, and the two-argument one ends with the code it is given.
 */
package com.pelnenor.registrationutils.version4.bo.util;

public class NCheckServiceObject<T> {

    public ReturnCode Code;
    public T ReturnValue;

    public NCheckServiceObject(T value, ReturnCode code) {
        this.Code = ReturnCode.Ok;
        this.ReturnValue = value;
        this.Code = code;
    }

    public NCheckServiceObject() {
        this.Code = ReturnCode.Error;
    }

    public ReturnCode getCode() {
        return Code;
    }

    public T getValue() {
        return ReturnValue;
    }

    public void setCode(ReturnCode code) {
        this.Code = code;
    }

    public void setValue(T value) {
        this.ReturnValue = value;
    }

}
