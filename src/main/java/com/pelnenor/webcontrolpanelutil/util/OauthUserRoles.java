package com.pelnenor.webcontrolpanelutil.util;

/**
 * Roles of the user logged in to the web control panel, as the page hands them to the app
 * (JSON, read with Gson).
 */
public class OauthUserRoles {

    // EMP_ADMIN, VISITOR_ADMIN or USER
    private String currentRole;

    public String getCurrentRole() {
        return currentRole;
    }
}
