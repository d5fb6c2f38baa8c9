/*
 * Pairs a watched address with its presence status, kept as the base info message and read back by
 * getStatus.
 */
package com.garvovia.control;

/** The presence status of a watched address. */
public class NotificationEvent extends ControlEvent {

	private String address;

	public NotificationEvent(String address, String status, Object source) {
		super(status, source);
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String getStatus() {
		return getInfoMessage();
	}
}
