/*
 * Describes an external program to run: its path, parameter strings, a peripheral configuration
 * id, a blocked flag and the events that trigger it. Triggers are stored as an int bitmask of
 * TriggerOnEvent binary values and decoded into a list by BinaryUtil. setTriggerOnEvents also
 * keeps the deprecated single TriggerOn value in step. Parameter maps each of its constants to a
 * short name string.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.BinaryEnum;
import com.pelnenor.commonutils.util.BinaryUtil;

import java.util.List;

public class ExternalExecutable extends BaseTimestampEntity {

    private String customParameters;
    private Long externalExecutableId;
    private String name;
    private String parameters;
    private String path;
    private Long peripheralConfigurationId;
    @Deprecated // use triggerOnEvents below instead
    private TriggerOn triggerOn;
    private int triggerOnEvents; // stored as binary selection e.g. 1|2|4|8
    /**
     * Starts unblocked until set otherwise.
     */
    private boolean blocked = false;

    public String getCustomParameters() {
	return customParameters;
    }

    public Long getExternalExecutableId() {
	return externalExecutableId;
    }

    public String getName() {
	return name;
    }

    public String getParameters() {
	return parameters;
    }

    public String getPath() {
	return path;
    }

    public Long getPeripheralConfigurationId() {
	return peripheralConfigurationId;
    }

    /** @Deprecated: use getTriggerOnEvents instead */
    @Deprecated
    public TriggerOn getTriggerOn() {
	return triggerOn;
    }

    public int getTriggerOnEvents() {
	return triggerOnEvents;
    }

    /**
     * Hands the stored mask and all four TriggerOnEvent constants to BinaryUtil, which picks the
     * selected ones.
     */
    public List<TriggerOnEvent> getTriggerOnEventsList() {
	return BinaryUtil.getSelectionFromBinarySelection(triggerOnEvents,
		TriggerOnEvent.values());
    }

    public boolean isBlocked() {
	return blocked;
    }

    public void setBlocked(boolean blocked) {
	this.blocked = blocked;
    }

    public void setCustomParameters(String customParameters) {
	this.customParameters = customParameters;
    }

    public void setExternalExecutableId(Long externalExecutableId) {
	this.externalExecutableId = externalExecutableId;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setParameters(String parameters) {
	this.parameters = parameters;
    }

    public void setPath(String path) {
	this.path = path;
    }

    public void setPeripheralConfigurationId(Long peripheralConfigurationId) {
	this.peripheralConfigurationId = peripheralConfigurationId;
    }

    /** @Deprecated: use setTriggerOnEvents instead */
    @Deprecated
    public void setTriggerOn(TriggerOn triggerOn) {
	this.triggerOn = triggerOn;
    }

    /**
     * Also rewrites the deprecated triggerOn, because TriggerOn has no ACCESS or multi-event
     * value. A mask of exactly 1, 2 or 8 maps to CHECK_IN, CHECK_OUT or UNIDENTIFIED; any other
     * mask maps to ANY, such as 4 (ACCESS alone), 3 (1|2) or 0.
     */
    public void setTriggerOnEvents(int triggerOnEvents) {
	triggerOn = triggerOnEvents == TriggerOnEvent.CHECK_IN.getBinary() ? TriggerOn.CHECK_IN
		: (triggerOnEvents == TriggerOnEvent.CHECK_OUT.getBinary() ? TriggerOn.CHECK_OUT
			: triggerOnEvents == TriggerOnEvent.UNIDENTIFIED.getBinary() ? TriggerOn.UNIDENTIFIED
				: TriggerOn.ANY);
	this.triggerOnEvents = triggerOnEvents;
    }

    @Deprecated
    public enum TriggerOn {
	ANY, CHECK_IN, CHECK_OUT, UNIDENTIFIED
    }

    /**
     * Each constant pairs an index from 0 to 3 with a distinct power-of-two bit, so any
     * combination of events fits in one int without overlap.
     */
    public enum TriggerOnEvent implements BinaryEnum {
	CHECK_IN(0, 1), CHECK_OUT(1, 2), ACCESS(2, 4), UNIDENTIFIED(3, 8);

	/**
	 * Only indexes 0 to 3 are mapped; every other index throws UnsupportedOperationException. The
	 * long is cast to int first, so large values wrap before matching.
	 */
	public static TriggerOnEvent getEventType(long triggerOnEventIndex) {
	    switch ((int) triggerOnEventIndex) {
	    case 0:
		return CHECK_IN;
	    case 1:
		return CHECK_OUT;
	    case 2:
		return ACCESS;
	    case 3:
		return UNIDENTIFIED;
	    default:
		throw new UnsupportedOperationException(
			"index not mapped to an Enum");
	    }
	}

	private final int index;

	private final int binary;

	private TriggerOnEvent(int index, int binary) {
	    this.index = index;
	    this.binary = binary;
	}

	@Override
	public int getBinary() {
	    return binary;
	}

	@Override
	public int getIndex() {
	    return index;
	}
    }

    /**
     * Each constant carries a fixed lowercase name returned by getParameterName, which differs
     * from the constant's own name().
     */
    public enum Parameter {
	EVENT("eventtype"), SEQUENCE_ID("eventid"), TIMESTAMP("time"), USER_REF(
		"empid"), USER_NAME("uname"), SHIFT_CODE("shiftcode"), LOCATION(
			"location"), USER_STATUS("usrstatus"), ADDRESS("address"), PERIPHERAL_CODE("peripheralcode");

	private String name;

	private Parameter(String name) {
	    this.name = name;
	}

	public String getParameterName() {
	    return name;
	}
    }
}
