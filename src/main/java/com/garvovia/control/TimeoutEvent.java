package com.garvovia.control;

/** A request (named by its method) got no answer in time. */
public class TimeoutEvent extends ControlEvent {

	private String request;

	public TimeoutEvent(String info, String request, Object source) {
		super(info, source);
		this.request = request;
	}

	public String getRequest() {
		return request;
	}
}
