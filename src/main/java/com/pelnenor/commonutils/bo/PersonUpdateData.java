/*
 * Bundles four collections for one person: authentication data, leave and mission entries,
 * restricted locations and roster items. Each is a plain field with a getter and a setter. Nothing
 * is copied or checked, so any field may be null and the caller's own collection is stored as
 * given.
 */
package com.pelnenor.commonutils.bo;

import java.util.Collection;

public class PersonUpdateData {

    /**
     * Typed as Collection rather than List or Set, so this class promises no order and no
     * uniqueness for any of the four fields.
     */
    private Collection<AuthenticationData> authenticationData;
    private Collection<LeaveAndMission> leaveAndMissions;
    private Collection<RestrictedLocation> restrictedLocations;
    private Collection<RosterItem> rosterItems;

    public Collection<AuthenticationData> getAuthenticationData() {
        return authenticationData;
    }

    public Collection<LeaveAndMission> getLeaveAndMissions() {
        return leaveAndMissions;
    }

    public Collection<RestrictedLocation> getRestrictedLocations() {
        return restrictedLocations;
    }

    public Collection<RosterItem> getRosterItems() {
        return rosterItems;
    }

    public void setAuthenticationData(Collection<AuthenticationData> authenticationData) {
        this.authenticationData = authenticationData;
    }

    public void setLeaveAndMissions(Collection<LeaveAndMission> leaveAndMissions) {
        this.leaveAndMissions = leaveAndMissions;
    }

    public void setRestrictedLocations(Collection<RestrictedLocation> restrictedLocations) {
        this.restrictedLocations = restrictedLocations;
    }

    public void setRosterItems(Collection<RosterItem> rosterItems) {
        this.rosterItems = rosterItems;
    }

}
