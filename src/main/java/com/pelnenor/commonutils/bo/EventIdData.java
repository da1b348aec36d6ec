/*
 * Ties one piece of identification data to the event log and peripheral it belongs to. It records
 * a subtype, the raw bytes and the template bytes. All fields are set directly through setters,
 * with no validation.
 */
package com.pelnenor.commonutils.bo;

public class EventIdData {

    private Long dataId;

    private Eventlog eventlog;

    private IdDataSubType idDataSubType;

    private Peripheral peripheral;

    /**
     * The raw byte array is stored and returned by reference, never copied.
     */
    private byte[] rawData;

    /**
     * Kept separately from rawData. Nothing here derives one from the other or checks that both
     * are present.
     */
    private byte[] templateData;

    public Long getDataId() {
        return dataId;
    }

    public Eventlog getEventlog() {
        return eventlog;
    }

    public IdDataSubType getIdDataSubType() {
        return idDataSubType;
    }

    public Peripheral getPeripheral() {
        return peripheral;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public void setEventlog(Eventlog eventlog) {
        this.eventlog = eventlog;
    }

    public void setIdDataSubType(IdDataSubType idDataSubType) {
        this.idDataSubType = idDataSubType;
    }

    public void setPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    /**
     * Assigns the array directly, so the caller and this object share the same bytes.
     */
    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }

}
