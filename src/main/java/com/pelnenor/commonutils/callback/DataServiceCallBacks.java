package com.pelnenor.commonutils.callback;

/**
 * Receives the progress of a data service or matcher initialisation, in percent.
 */
public interface DataServiceCallBacks {
    void initialization(int percentage);
}
