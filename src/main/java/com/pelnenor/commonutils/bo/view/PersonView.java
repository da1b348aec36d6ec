/*
 * Holds a person's profile: contact and address fields, membership, block and delete flags, custom
 * data and creation time. The class declares only getters, so nothing in it assigns the fields.
 * The report EventlogView extends it to place these person fields beside event fields.
 */
package com.pelnenor.commonutils.bo.view;

import java.util.Date;
import java.util.Map;

public class PersonView {

	private Long personId;
	private String employeeCode;
	private String firstName;
	private String lastName;
	private String primaryTelephone;
	private String email;
	private String address1;
	private String address2;
	private String city;
	private String stateProvinceRegion;
	private String zipOrPostalCode;
	private String country;
	private String membership;
	/**
	 * A Boolean, so it can be null. It is read by both getBlocked and getIsBlocked, which Jackson
	 * by default turns into two JSON properties, blocked and isBlocked, with the same value.
	 */
	private Boolean isBlocked;
	private boolean deleted;
	/**
	 * Custom data is held both as a map and as a JSON string; nothing here keeps the two in step.
	 */
	private Map<String, String> customdata;
	private String customDataJson;
	/**
	 * Has no format annotation, so its JSON form depends on the mapper's date settings.
	 */
	private Date createdAt;

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public Boolean getBlocked() {
		return isBlocked;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getCustomDataJson() {
		return customDataJson;
	}

	public Map<String, String> getCustomdata() {
		return customdata;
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

	public Boolean getIsBlocked() {
		return isBlocked;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMembership() {
		return membership;
	}

	public Long getPersonId() {
		return personId;
	}

	public String getPrimaryTelephone() {
		return primaryTelephone;
	}

	public String getStateProvinceRegion() {
		return stateProvinceRegion;
	}

	public String getZipOrPostalCode() {
		return zipOrPostalCode;
	}

	public boolean isDeleted() {
		return deleted;
	}

}
