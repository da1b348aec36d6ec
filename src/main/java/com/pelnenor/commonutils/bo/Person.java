/*
 * Extends SyncEntity with a person's details: names, contact and address fields, identifiers such
 * as employee code, bar code, card number and RFID, a password with a usePassword flag, a
 * thumbnail as bytes, custom data, a Customer, and blocked and deleted flags. personId also serves
 * as the primary key through getPrimaryKey and setPrimaryKey. Equality and hashing use personId
 * alone. toString gives only the first and last name.
 */
package com.pelnenor.commonutils.bo;

public class Person extends SyncEntity {

    private String address1;
    private String address2;
    private String barCode;
    private boolean blocked = false;
    private String cardNumber;
    private String city;

    private String country;
    private CustomData customData;
    private Customer customer;

    private String email;
    private String employeeCode;
    private String firstName;
    private boolean deleted = false;

    private String lastName;
    private String password;
    private Long personId;

    private String primaryTelephone;
    private String rfid;
    private String stateProvinceRegion;
    private byte[] thumbnail;
    /**
     * A Boolean wrapper, so besides true and false it can be null, and getUsePassword returns it
     * unchanged.
     */
    private Boolean usePassword;
    private String zipOrPostalCode;

    @Override
    public boolean equals(Object object) {
        // True only when the other object is a Person with a non-null personId equal to this
        // one's. A Person whose personId is null is equal to nothing.
        return (object instanceof Person) && ((Person) object).getPersonId() != null
                ? ((Person) object).getPersonId().equals(this.personId) : false;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getBarCode() {
        return barCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The return type is Object although the field is CustomData, so callers must cast to reach
     * CustomData members.
     */
    public Object getCustomData() {
        return customData;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getEmail() {
        return email;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPassword() {
        return password;
    }

    public Long getPersonId() {
        return personId;
    }

    @Override
    public Long getPrimaryKey() {
        return personId;
    }

    public String getPrimaryTelephone() {
        return primaryTelephone;
    }

    public String getRfid() {
        return rfid;
    }

    public String getStateProvinceRegion() {
        return stateProvinceRegion;
    }

    /**
     * Returns the stored array itself, so a caller who changes its bytes also changes this
     * Person's thumbnail. setThumbnail likewise keeps the caller's array.
     */
    public byte[] getThumbnail() {
        return thumbnail;
    }

    public Boolean getUsePassword() {
        return usePassword;
    }

    public String getZipOrPostalCode() {
        return zipOrPostalCode;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException while personId is null, so a Person needs an id before it is
        // used in hash-based collections.
        return this.personId.hashCode();
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setCardNumber(String cardCode) {
        this.cardNumber = cardCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    @Override
    public void setPrimaryKey(Long primaryKey) {
        this.personId = primaryKey;
    }

    public void setPrimaryTelephone(String primaryTelephone) {
        this.primaryTelephone = primaryTelephone;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public void setStateProvinceRegion(String stateProvinceRegion) {
        this.stateProvinceRegion = stateProvinceRegion;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUsePassword(Boolean usePassword) {
        this.usePassword = usePassword;
    }

    public void setZipOrPostalCode(String zipOrPostalCode) {
        this.zipOrPostalCode = zipOrPostalCode;
    }

    @Override
    public String toString() {
        // Joins the two names with a space. A missing name appears as the text null; for example,
        // a Person with only firstName set prints that name followed by " null".
        return firstName + " " + lastName;
    }

}
