/*
 * Lists kinds of identifying data, each tied to an IdDataType category through its constructor,
 * and converts between these subtypes and BiometricType values in both directions. Callers read
 * the category through getIdType.
 */
package com.pelnenor.commonutils.bo;

public enum IdDataSubType {

    USER_ID(IdDataType.ID), BARCODE(IdDataType.ID), RFID(IdDataType.ID), FACE(IdDataType.BIOMETRIC), FINGER(IdDataType.BIOMETRIC),
    IRIS(IdDataType.BIOMETRIC), SECRET(IdDataType.SECRET);

    /**
     * Returns null for the ID-category subtypes USER_ID, BARCODE and RFID. SECRET maps to
     * BiometricType.secret even though its category is IdDataType.SECRET. A null argument throws
     * NullPointerException from the switch.
     */
    public static BiometricType getBiometricType(IdDataSubType idDataSubType) {
        switch (idDataSubType) {
            case FACE:
                return BiometricType.face;
            case FINGER:
                return BiometricType.finger;
            case IRIS:
                return BiometricType.iris;
            case SECRET:
                return BiometricType.secret;
            default:
                return null;
        }
    }
    
    /**
     * Reverses getBiometricType for the four mapped values. Any other BiometricType constant
     * yields null, and a null argument throws NullPointerException.
     */
    public static IdDataSubType getRegisterEventDataSubType(BiometricType biometricType) {
        switch (biometricType) {
            case face:
                return FACE;
            case finger:
                return FINGER;
            case iris:
                return IRIS;                
            case secret:
                return SECRET;
            default:
                return null;
        }
    }

    private IdDataType idType;

    private IdDataSubType() {

    }

    private IdDataSubType(IdDataType dataType) {
        this.idType = dataType;
    }

    public IdDataType getIdType() {
        return idType;
    }
}
