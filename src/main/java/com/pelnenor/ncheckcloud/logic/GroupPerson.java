package com.pelnenor.ncheckcloud.logic;

import android.graphics.Bitmap;

import com.pelnenor.commonutils.bo.Person;

/**
 * A person of the device group in a multi-face session: whether a face of the captured image was
 * matched to the person (with the face box in percent of the image), whether the person is marked
 * for recording, and whether the event is already recorded.
 */
public class GroupPerson {

    private final Person person;
    private boolean identified;
    private boolean markedForRecording;
    private boolean eventRecorded;
    private Bitmap identifiedImage;
    private int score;
    private float top;
    private float bottom;
    private float left;
    private float right;

    public GroupPerson(Person person) {
        this.person = person;
    }

    public Person getPerson() {
        return person;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public void setIdentified(int score, float top, float bottom, float left, float right) {
        this.identified = true;
        this.score = score;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public boolean isMarkedForRecording() {
        return markedForRecording;
    }

    public void setMarkedForRecording(boolean markedForRecording) {
        this.markedForRecording = markedForRecording;
    }

    public boolean isEventRecorded() {
        return eventRecorded;
    }

    public void setEventRecorded(boolean eventRecorded) {
        this.eventRecorded = eventRecorded;
    }

    public Bitmap getIdentifiedImage() {
        return identifiedImage;
    }

    public void setIdentifiedImage(Bitmap identifiedImage) {
        this.identifiedImage = identifiedImage;
    }
}
