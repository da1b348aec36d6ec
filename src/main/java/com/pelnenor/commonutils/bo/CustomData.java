package com.pelnenor.commonutils.bo;

import t2.m_2;
import t2.t_2;

/**
 * Holds the same data both as a JSON string and as an m_2. Each setter keeps the other field in
 * step.
 */
public class CustomData extends BaseTimestampEntity {

    private static final long serialVersionUID = 1L;

    private Long customDataId;

    private CustomDataType customDataType;


    private String json;

    private m_2 dataJson;


    public Long getCustomDataId() {
        return customDataId;
    }

    public CustomDataType getCustomDataType() {
        return customDataType;
    }

    public m_2 getDataJson() {
        return dataJson;
    }

    public String getJson() {
        return json;
    }

    public void setCustomDataId(Long customDataId) {
        this.customDataId = customDataId;
    }

    public void setCustomDataType(CustomDataType customDataType) {
        this.customDataType = customDataType;
    }

    public void setDataJson(m_2 dataJson) {
        this.dataJson = dataJson;
        // Passing null clears both fields.
        json = dataJson == null ? null : dataJson.toString();
    }

    public void setJson(String json) {
        this.json = json;
        t_2 jsonSchemaReader = new t_2();
        // If parsing throws, the trace is printed and dataJson keeps its previous value, while
        // json already holds the new string.
        try {
            dataJson = jsonSchemaReader.K(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
