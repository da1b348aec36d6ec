/*
 * Holds one candidate from an identification result: the matched Person, its score and threshold,
 * and the authentication image. It is the element type of PersonIdentifyView's closeMatches
 * collection, and one of its constructors copies the single-match fields of a PersonIdentifyView.
 */
package com.pelnenor.commonutils.bo.view;

import com.pelnenor.commonutils.bo.Person;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CloseMatchView {

	private Person identifiedPerson;

	@JsonIgnore
	private long authenticationDataId;
	private long score;
	private long threshold;
	private byte[] authenticationImage;

	/**
	 * Leaves score, threshold and authenticationDataId at 0 and the image null.
	 */
	public CloseMatchView(Person identifiedPerson) {
		this.identifiedPerson = identifiedPerson;
	}

	/**
	 * Copies every field except closeMatches; the image array reference is shared, so changes to
	 * its bytes show in both objects, and a null argument throws NullPointerException.
	 */
	public CloseMatchView(PersonIdentifyView personIdentifyView) {
		this.identifiedPerson = personIdentifyView.getIdentifiedPerson();
		this.authenticationDataId = personIdentifyView.getAuthenticationDataId();
		this.authenticationImage = personIdentifyView.getAuthenticationImage();
		this.score = personIdentifyView.getScore();
		this.threshold = personIdentifyView.getThreshold();
	}

	public CloseMatchView() {

	}

	public long getAuthenticationDataId() {
		return authenticationDataId;
	}

	public byte[] getAuthenticationImage() {
		return authenticationImage;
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
