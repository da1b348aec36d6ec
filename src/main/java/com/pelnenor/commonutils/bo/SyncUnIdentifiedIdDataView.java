/*
 * Holds one piece of identification data of a given sub-type with its raw bytes, string form,
 * template bytes and a peripheral code, filled and read through setters and getters.
 */
package com.pelnenor.commonutils.bo;

public class SyncUnIdentifiedIdDataView {
    private IdDataSubType idDataSubType;
    /**
     * Both byte arrays are stored and returned as the same references, so a caller that modifies
     * an array after setting or getting it changes this object's data.
     */
    private byte[] rawData;
    private String strData;
    private byte[] templateData;
    private String peripheralCode;

    public SyncUnIdentifiedIdDataView() {
    }

    public IdDataSubType getIdDataSubType() {
        return idDataSubType;
    }

    public String getPeripheralCode() {
        return peripheralCode;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getStrData() {
        return strData;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public void setIdDataSubType(IdDataSubType idDataSubType) {
        this.idDataSubType = idDataSubType;
    }

    public void setPeripheralCode(String peripheralCode) {
        this.peripheralCode = peripheralCode;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setStrData(String strData) {
        this.strData = strData;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }
}
