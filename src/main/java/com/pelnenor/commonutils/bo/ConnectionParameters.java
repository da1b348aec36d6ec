/*
 * Describes how to reach a data store, either locally by id with an optional key, or remotely by
 * URL with a cloud flag and device credentials. The constructor that is chosen decides which
 * fields are filled; the others stay null or false. No setters exist, so the values are fixed
 * after construction. The encrypted flag is derived from whether a key was given.
 */
package com.pelnenor.commonutils.bo;

public class ConnectionParameters {
    private final String dbID;
    private final boolean encrypted;
    private final String key;
    private final boolean remote;
    private final String URL;
    private final boolean cloud;
    private String deviceUsername;
    private String devicePassword;

    public ConnectionParameters(String dbID, String key) {
        remote = false;
        this.dbID = dbID;
        // Encryption is inferred from the key: a null key means not encrypted, and any non-null
        // key means encrypted.
        this.encrypted = key != null;
        this.key = key;
        this.cloud = false;
        this.URL = null;
    }

    /**
     * A remote connection without a local store: dbID and key are null, and encrypted is always
     * false.
     */
    public ConnectionParameters(String URL, boolean cloud, String deviceUsername, String devicePassword) {
        this.remote = true;
        this.URL = URL;
        this.dbID = null;
        this.deviceUsername = deviceUsername;
        this.devicePassword = devicePassword;
        this.encrypted = false;
        this.key = null;
        this.cloud = cloud;
    }

    /**
     * A remote connection that also names a store and key. As in the local constructor, encrypted
     * follows from whether key is non-null.
     */
    public ConnectionParameters(String URL, boolean cloud, String deviceUsername, String devicePassword, String dbID, String key) {
        remote = true;
        this.URL = URL;
        this.dbID = dbID;
        this.deviceUsername = deviceUsername;
        this.devicePassword = devicePassword;
        this.encrypted = key != null;
        this.key = key;
        this.cloud = cloud;
    }

    public String getDbID() {
        return dbID;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public String getDeviceUsername() {
        return deviceUsername;
    }

    public String getKey() {
        return key;
    }

    public String getURL() {
        return URL;
    }

    public boolean isCloud() {
        return cloud;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isRemote() {
        return remote;
    }
}
