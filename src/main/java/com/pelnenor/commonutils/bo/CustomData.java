/*
 * Stores one typed piece of custom data on top of a timestamped base entity, keeping its payload
 * both as text and as a parsed JSON tree.
 */
package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the same data both as a JSON string and as a JsonNode. Each setter keeps the other field in
 * step.
 */
public class CustomData extends BaseTimestampEntity {

    private static final long serialVersionUID = 1L;

    private Long customDataId;

    private CustomDataType customDataType;


    private String json;

    private JsonNode dataJson;


    public Long getCustomDataId() {
        return customDataId;
    }

    public CustomDataType getCustomDataType() {
        return customDataType;
    }

    public JsonNode getDataJson() {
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

    public void setDataJson(JsonNode dataJson) {
        this.dataJson = dataJson;
        // A null tree also clears the string. Otherwise toString yields the tree's JSON text.
        json = dataJson == null ? null : dataJson.toString();
    }

    public void setJson(String json) {
        this.json = json;
        // A new ObjectMapper is built on every call to this setter.
        ObjectMapper jsonSchemaReader = new ObjectMapper();
        try {
            dataJson = jsonSchemaReader.readTree(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
