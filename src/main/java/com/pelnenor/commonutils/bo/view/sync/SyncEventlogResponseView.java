/*
 * Holds one SyncEventlogView together with an NCheckResponseStatus as a plain mutable pair with
 * getters and setters.
 */
package com.pelnenor.commonutils.bo.view.sync;

import com.pelnenor.commonutils.bo.NCheckResponseStatus;

public class SyncEventlogResponseView {

    private NCheckResponseStatus responseStatus;
    private SyncEventlogView syncEventlogView;

    /**
     * The view comes first and the status second, which is the reverse of the field order.
     */
    public SyncEventlogResponseView(SyncEventlogView syncEventlogView, NCheckResponseStatus responseStatus) {
        this.syncEventlogView = syncEventlogView;
        this.responseStatus = responseStatus;
    }

    /**
     * Both fields stay null until their setters are called.
     */
    public SyncEventlogResponseView() {
    }

    public NCheckResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public SyncEventlogView getSyncEventlogView() {
        return syncEventlogView;
    }

    public void setResponseStatus(NCheckResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public void setSyncEventlogView(SyncEventlogView syncEventlogView) {
        this.syncEventlogView = syncEventlogView;
    }
}
