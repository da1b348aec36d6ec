/*
 * Holds one location record for a customer: its name, description, code, optional coordinates and
 * the sets of related devices, tokens, visit jobs, roster items and mappings, each exposed by a
 * plain getter and setter. Identity is defined only by the pair of customer and locationCode,
 * which equals and hashCode both read. Two instances with the same pair are therefore
 * interchangeable in hash-based collections even if their id or other fields differ.
 */
package com.pelnenor.commonutils.bo;

import java.util.Set;

public class PhysicalLocation extends BaseTimestampEntity {
    private Long id;
    private Customer customer;
    /**
     * Shares its element type with physicalLocationMappings, but the two sets are stored and set
     * independently; nothing here keeps them in step.
     */
    private Set<AccessLocationMapping> accessLocationMappings;
    private Set<Device> devices;
    private Set<ActionToken> deviceActionTokens;
    private Set<VisitJob> visitJobs;
    private Set<RosterItem> rosterItems;
    private String name;
    private String description;
    private String locationCode;
    private Set<AccessLocationMapping> physicalLocationMappings;
    /**
     * Boxed so that a location without coordinates can hold null instead of 0.0.
     */
    private Double latitude;
    private Double longitude;

    public PhysicalLocation() {
    }

    public Set<AccessLocationMapping> getAccessLocationMappings() {
        return accessLocationMappings;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getDescription() {
        return description;
    }

    public Set<ActionToken> getDeviceActionTokens() {
        return deviceActionTokens;
    }

    public Set<Device> getDevices() {
        return devices;
    }

    public Long getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public Set<AccessLocationMapping> getPhysicalLocationMappings() {
        return physicalLocationMappings;
    }

    public Set<RosterItem> getRosterItems() {
        return rosterItems;
    }

    public Set<VisitJob> getVisitJobs() {
        return visitJobs;
    }

    /**
     * Combines only customer and locationCode, matching equals, so equal objects hash alike. A
     * null field contributes 0: with both null the result is 31*1+0=31, then 31*31+0=961. Changing
     * customer or locationCode while the object is in a HashSet or is a HashMap key leaves it in
     * the wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((customer == null) ? 0 : customer.hashCode());
        result = prime * result + ((locationCode == null) ? 0 : locationCode.hashCode());
        return result;
    }

    public void setAccessLocationMappings(Set<AccessLocationMapping> accessLocationMappings) {
        this.accessLocationMappings = accessLocationMappings;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceActionTokens(Set<ActionToken> deviceActionTokens) {
        this.deviceActionTokens = deviceActionTokens;
    }

    public void setDevices(Set<Device> devices) {
        this.devices = devices;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhysicalLocationMappings(Set<AccessLocationMapping> physicalLocationMappings) {
        this.physicalLocationMappings = physicalLocationMappings;
    }

    public void setRosterItems(Set<RosterItem> rosterItems) {
        this.rosterItems = rosterItems;
    }

    public void setVisitJobs(Set<VisitJob> visitJobs) {
        this.visitJobs = visitJobs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof, so an instance of a subclass is
        // never equal to a plain PhysicalLocation, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PhysicalLocation other = (PhysicalLocation) obj;
        // Two null customers count as equal; otherwise the comparison relies on Customer's own
        // equals.
        if (customer == null) {
            if (other.customer != null) {
                return false;
            }
        } else if (!customer.equals(other.customer)) {
            return false;
        }
        if (locationCode == null) {
            if (other.locationCode != null) {
                return false;
            }
        } else if (!locationCode.equals(other.locationCode)) {
            return false;
        }
        return true;
    }
}
