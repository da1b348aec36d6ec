/*
 * Copies a CloseMatchView's identified employee code, score and threshold into plain fields. The
 * no-argument constructor leaves the code null and both numbers 0 until the setters fill them.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.bo.view.CloseMatchView;

/**
 * Contains the person in consideration and score computed with respect to
 * source capture.
 */
public class MatchingDetail {

    private String employeeCode;
    private long score;
    private long threshold;
    
    /**
     * Calls getIdentifiedPerson() without a check, so a view with no identified person throws
     * NullPointerException. The values are copied once, and later changes to the view are not
     * reflected here.
     */
    public MatchingDetail(CloseMatchView closeMatchView) {
        this.employeeCode = closeMatchView.getIdentifiedPerson().getEmployeeCode();
        this.score = closeMatchView.getScore();
        this.threshold = closeMatchView.getThreshold();
    }
    
    public MatchingDetail()
    {}

    public String getEmployeeCode() {
        return employeeCode;
    }

    public long getScore() {
        return score;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }
}
