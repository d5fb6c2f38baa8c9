package com.garvovia.control;

/** An incoming call is declined, e.g. for its media ("media"). */
public class CallDeclinedEvent extends ControlEvent {

	public CallDeclinedEvent(String info, Object source) {
		super(info, source);
	}
}
