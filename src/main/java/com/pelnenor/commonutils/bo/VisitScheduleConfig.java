package com.pelnenor.commonutils.bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Schedule settings sent with a visitor event. An empty template name means the default feedback
 * view.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VisitScheduleConfig {

    private String feedbackViewTemplate;

    public String getFeedbackViewTemplate() {
        return feedbackViewTemplate;
    }

    public void setFeedbackViewTemplate(String feedbackViewTemplate) {
        this.feedbackViewTemplate = feedbackViewTemplate;
    }
}
