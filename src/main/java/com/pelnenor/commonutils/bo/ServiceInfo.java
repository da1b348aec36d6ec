/*
 * Describes the serving side: database identifier, minimum client version, server version and OS,
 * deployment type, resync and server times, and user count, all held through plain accessors. Only
 * resyncTime is routed through the custom date serializer and deserializer. serverTime carries no
 * annotation and so uses the default Date handling of whichever ObjectMapper is in use.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class ServiceInfo {
    private String databaseID;
    private String minClientVersion;
    private String serverVersion;
    private String serverOS;
    private ServiceType serviceType;

    @JsonDeserialize(using = CustomDateDeserializer.class)
    @JsonSerialize(using = CustomDateSerializer.class)
    private Date resyncTime;
    private Date serverTime;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long userCount;

    public ServiceInfo() {
    }

    public String getDatabaseID() {
        return databaseID;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public Date getResyncTime() {
        return resyncTime;
    }

    public String getServerOS() {
        return serverOS;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public long getUserCount() {
        return userCount;
    }

    public void setDatabaseID(String databaseID) {
        this.databaseID = databaseID;
    }

    public void setMinClientVersion(String minClientVersion) {
        this.minClientVersion = minClientVersion;
    }

    public void setResyncTime(Date resyncTime) {
        this.resyncTime = resyncTime;
    }

    public void setServerOS(String serverOS) {
        this.serverOS = serverOS;
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setUserCount(long userCount) {
        this.userCount = userCount;
    }

    /**
     * Jackson by default reads and writes these constants by their declared names, so JSON must
     * use Cloud, Onpremises and Standalone exactly, case included.
     */
    public enum ServiceType {
        Cloud, Onpremises, Standalone
    }
}
