package com.garvovia.control;

/**
 * A call is established. The SDP is the peer's answer, or null when the
 * call was established by an incoming ACK.
 */
public class CallEstablishedEvent extends ControlEvent {

	private String from;
	private String sdpInfo;
	/** Address of the user who made the call */
	private String initializedBy;

	public CallEstablishedEvent(String from, String mediaFromIp, int audioFromPort, String audioFormat,
			int videoFromPort, String videoFormat, String sdp, Object source) {
		super(null, source);
		this.from = from;
		this.sdpInfo = sdp;
	}

	public String getFrom() {
		return from;
	}

	public String getSdpInfo() {
		return sdpInfo;
	}

	public void setInitializedBy(String initializedBy) {
		this.initializedBy = initializedBy;
	}

	public String getInitializedBy() {
		return initializedBy;
	}
}
