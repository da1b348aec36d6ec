/*
 * Generic holder whose data list Jackson fills; any other page properties in the JSON are skipped.
 */
package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of a paged server result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageData<T> {

    private List<T> data;

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
