/*
 * Carries the outcome of an identification: the identified Person with its score, threshold and
 * image, plus a collection of CloseMatchView entries. All state is set through setters.
 */
package com.pelnenor.commonutils.bo.view;

import com.pelnenor.commonutils.bo.Person;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

public class PersonIdentifyView {

	private Person identifiedPerson;

	/**
	 * Hidden from Jackson, as in CloseMatchView, so it never appears in JSON and an incoming value
	 * is ignored; it stays 0 until set.
	 */
	@JsonIgnore
	private long authenticationDataId;
	private long score;
	private long threshold;
	/**
	 * Null until setCloseMatches is called; the setter stores the caller's collection itself, so
	 * later changes to it are visible here.
	 */
	private Collection<CloseMatchView> closeMatches;
	private byte[] authenticationImage;

	public long getAuthenticationDataId() {
		return authenticationDataId;
	}

	public byte[] getAuthenticationImage() {
		return authenticationImage;
	}

	public Collection<CloseMatchView> getCloseMatches() {
		return closeMatches;
	}

	public Person getIdentifiedPerson() {
		return identifiedPerson;
	}

	public long getScore() {
		return score;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setAuthenticationDataId(long authenticationDataId) {
		this.authenticationDataId = authenticationDataId;
	}

	public void setAuthenticationImage(byte[] authenticationImage) {
		this.authenticationImage = authenticationImage;
	}

	public void setCloseMatches(Collection<CloseMatchView> closeMatches) {
		this.closeMatches = closeMatches;
	}

	public void setIdentifiedPerson(Person identifiedPerson) {
		this.identifiedPerson = identifiedPerson;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}
}
