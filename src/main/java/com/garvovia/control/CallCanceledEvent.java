package com.garvovia.control;

/** The caller canceled a call that was ringing. */
public class CallCanceledEvent extends ControlEvent {

	public CallCanceledEvent(String info, Object source) {
		super(info, source);
	}
}
