package com.pelnenor.commonutils.bo;

/**
 * Extract required data for unidentified event logging
 */
public class UnIdentifiedIdData {

  private Long dataId;
  private IdDataSubType idDataSubType;
  private Peripheral peripheral;
  /**
   * peripheralId starts at -1 rather than null, so a record with no peripheral set reads as -1.
   * The peripheral object and this id are set separately and are not kept in step.
   */
  private Long peripheralId = -1L;
  /**
   * Both byte arrays are stored and returned by reference, so later changes by a caller show
   * through here.
   */
  private byte[] rawData;
  private byte[] templateData;
  private Long unIdentifiedEventLogId;

  public Long getDataId() {
    return dataId;
  }

  /**
   * @return the idDataSubType
   */
  public IdDataSubType getIdDataSubType() {
    return idDataSubType;
  }

  /**
   * @return the peripheral
   */
  public Peripheral getPeripheral() {
    return peripheral;
  }

  /**
   * @return the peripheralId
   */
  public Long getPeripheralId() {
    return peripheralId;
  }

  /**
   * @return the rawData
   */
  public byte[] getRawData() {
    return rawData;
  }

  /**
   * @return the templateData
   */
  public byte[] getTemplateData() {
    return templateData;
  }

  /**
   * @return the unIdentifiedEventLogId
   */
  public Long getUnIdentifiedEventLogId() {
    return unIdentifiedEventLogId;
  }

  public void setDataId(Long dataId) {
    this.dataId = dataId;
  }

  /**
   * @param idDataSubType the idDataSubType to set
   */
  public void setIdDataSubType(IdDataSubType idDataSubType) {
    this.idDataSubType = idDataSubType;
  }

  /**
   * @param peripheral the peripheral to set
   */
  public void setPeripheral(Peripheral peripheral) {
    this.peripheral = peripheral;
  }

  /**
   * @param peripheralId the peripheralId to set
   */
  public void setPeripheralId(Long peripheralId) {
    this.peripheralId = peripheralId;
  }

  /**
   * @param rawData the rawData to set
   */
  public void setRawData(byte[] rawData) {
    this.rawData = rawData;
  }

  /**
   * @param templateData the templateData to set
   */
  public void setTemplateData(byte[] templateData) {
    this.templateData = templateData;
  }

  /**
   * @param unIdentifiedEventLogId the unIdentifiedEventLogId to set
   */
  public void setUnIdentifiedEventLogId(Long unIdentifiedEventLogId) {
    this.unIdentifiedEventLogId = unIdentifiedEventLogId;
  }
}
