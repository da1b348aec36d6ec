/*
 * Pairs a Person with an int score, a box given as top, left, bottom and right floats, and an
 * assigned flag. Only the person and the flag have setters here.
 */
package com.pelnenor.commonutils.bo;

public class IdentifiedPersonView {

    private Person person;
    /**
     * Nothing in this class writes the score or the four edges, so a new instance reports 0 for
     * each.
     */
    private int score;
    private float bottom;
    private float left;
    private float top;
    private float right;
    
    private boolean isAssigned = false;

    public float getBottom() {
        return bottom;
    }

    public float getLeft() {

        return left;
    }

    public Person getPerson() {
        return person;

    }

    public float getRight() {

        return right;
    }

    public int getScore() {
        return score;

    }

    public float getTop() {
        return top;
    }
    
    public boolean isAssigned() {
        return isAssigned;
    }

    public void setAssigned(boolean isAssigned) {
        this.isAssigned = isAssigned;
    }

    public void setPerson(Person person) {
        this.person = person;

    }

}
