package com.garvovia.control;

/** A call has ended; the info message tells why (hangup, timeout, format, auth). */
public class CallFinishedEvent extends ControlEvent {

	public CallFinishedEvent(String info, Object source) {
		super(info, source);
	}
}
