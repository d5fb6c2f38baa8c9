package com.garvovia.control;

/** Information for the page, e.g. "Ringing". */
public class InfoEvent extends ControlEvent {

	public InfoEvent(String info) {
		super(info, null);
	}
}
