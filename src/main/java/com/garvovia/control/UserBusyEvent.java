package com.garvovia.control;

/** A call was declined as busy; the address is the busy user's. */
public class UserBusyEvent extends ControlEvent {

	private String address;

	public UserBusyEvent(String info, Object source) {
		super(info, source);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
