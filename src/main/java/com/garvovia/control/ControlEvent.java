package com.garvovia.control;

/**
 * Base of the events that the Controller and the SipManager pass to each
 * other: the info message and the object that sent the event.
 */
public class ControlEvent {

	private String infoMessage;

	/** Object that sent the event, null when it is not given */
	protected Object source;

	public ControlEvent(String info, Object source) {
		this.infoMessage = info;
		this.source = source;
	}

	public String getInfoMessage() {
		return infoMessage;
	}
}
