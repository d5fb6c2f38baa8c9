package com.garvovia.control;

/** The user accepted an incoming call; carries the SDP answer. */
public class CallAcceptedEvent extends ControlEvent {

	private String sdpInfo;

	public CallAcceptedEvent(String info, Object source) {
		super(info, source);
	}

	public void setSdpInfo(String sdpInfo) {
		this.sdpInfo = sdpInfo;
	}

	public String getSdpInfo() {
		return sdpInfo;
	}
}
