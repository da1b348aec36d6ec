/*
 * Holds a configuration record: the allowed event types packed into one int, an authentication
 * mode, and flags for capturing the id first, for verifying on duplicate and for being the
 * default. It also has a description and a set of ExternalExecutable entries. Jackson skips
 * unknown JSON properties when reading it. Equality and hashing use peripheralConfigurationId
 * alone.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.BinaryUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Set;

/**
 * The <code>PeripheralConfiguration</code> class represents the bo object of
 * the PeripheralConfiguration entity.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeripheralConfiguration extends BaseTimestampEntity {

    public enum AuthenticationMode {
        IDENTIFICATION,
        VERIFICATION,
        NONE
    }

    /**
     * Events are deprecated.
     */
    @Deprecated
    public enum Events {
        ANY,
        CHECK_IN,
        CHECK_OUT
    }

    /**
     * An encoded selection of event types. getAllowedEventsList decodes it by passing it and
     * EventType.values() to BinaryUtil.
     */
    private int allowedEvents;
    private AuthenticationMode authenticationMode;
    /**
     * Defaults to true; setCaptureIdFirst keeps that default when given null.
     */
    private boolean captureIdFirst = true;
    private boolean defaultConfig;

    private String description;
    private Set<ExternalExecutable> externalExecutables;
    private Long peripheralConfigurationId;
    /**
     * Event is deprecated.
     */
    @Deprecated
    private Events events;
    private boolean verifyOnDuplicate = false;

    @Override
    public boolean equals(Object object) {
        // Calls getPeripheralConfigurationId() on the other object without a null check, so
        // comparing with a configuration whose id is null throws NullPointerException. A null id
        // on this side just gives false.
        return (object instanceof PeripheralConfiguration)
                ? ((PeripheralConfiguration) object).getPeripheralConfigurationId().equals(this.peripheralConfigurationId) : false;
    }

    public int getAllowedEvents() {
        return allowedEvents;
    }

    public List<EventType> getAllowedEventsList() {
        return BinaryUtil.getSelectionFromBinarySelection(allowedEvents, EventType.values());
    }

    public AuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }

    public String getDescription() {
        return description;
    }

    @Deprecated
    public Events getEvents() {
        return events;
    }

    public Set<ExternalExecutable> getExternalExecutables() {
        return externalExecutables;
    }

    public Long getPeripheralConfigurationId() {
        return peripheralConfigurationId;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException while the id is null, so an instance needs an id before it
        // goes into a HashSet or serves as a HashMap key.
        return peripheralConfigurationId.hashCode();
    }

    public boolean isCaptureIdFirst() {
        return captureIdFirst;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean isDefaultConfig() {
        return defaultConfig;
    }

    public boolean isVerifyOnDuplicate() {
        return verifyOnDuplicate;
    }

    public void setAllowedEvents(int allowedEvents) {
        this.allowedEvents = allowedEvents;
    }

    public void setAuthenticationMode(AuthenticationMode authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    /**
     * Takes a Boolean so that null falls back to true instead of failing on unboxing.
     */
    public void setCaptureIdFirst(Boolean captureIdFirst) {
        this.captureIdFirst = captureIdFirst != null ? captureIdFirst : true;
    }

    public void setDefaultConfig(boolean defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Deprecated
    public void setEvents(Events events) {
        this.events = events;
    }

    public void setExternalExecutables(Set<ExternalExecutable> externalExecutables) {
        this.externalExecutables = externalExecutables;
    }

    public void setPeripheralConfigurationId(Long peripheralConfigurationId) {
        this.peripheralConfigurationId = peripheralConfigurationId;
    }

    /**
     * Handles null the same way as setCaptureIdFirst, but falls back to false.
     */
    public void setVerifyOnDuplicate(Boolean verifyOnDuplicate) {
        this.verifyOnDuplicate = verifyOnDuplicate != null ? verifyOnDuplicate : false;
    }

}
