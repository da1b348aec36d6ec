/*
 * Base for entities that take part in synchronisation. It adds a sync status that starts as
 * SUCCESS and a system id, and requires each subclass to map its own id field onto getPrimaryKey
 * and setPrimaryKey.
 */
package com.pelnenor.commonutils.bo;

public abstract class SyncEntity extends BaseTimestampEntity {
    private SyncStatus syncStatus = SyncStatus.SUCCESS;
    private String systemId;

    public SyncEntity() {
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public String getSystemId() {
        return systemId;
    }

    public abstract Long getPrimaryKey();

    public abstract void setPrimaryKey(Long key);

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public enum SyncStatus {
        SUCCESS, FAILED, PENDING
    }
}
