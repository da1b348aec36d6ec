/*
 * Jackson-mapped customer that holds a code and a company name, with a getter and setter for each.
 */
package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Tenant a device, person or location belongs to. Identity is the customer code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer implements Serializable {

    private String code;

    private String company;

    public String getCode() {
        return code;
    }

    public String getCompany() {
        return company;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Only code is compared. Customers with code "A1" and different companies are equal, and two
     * customers with null codes are equal too.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Customer)) {
            return false;
        }
        Customer other = (Customer) obj;
        return code == null ? other.code == null : code.equals(other.code);
    }

    @Override
    public int hashCode() {
        // Hashes the same code, with 0 for null, so equal customers hash alike.
        return code == null ? 0 : code.hashCode();
    }
}
