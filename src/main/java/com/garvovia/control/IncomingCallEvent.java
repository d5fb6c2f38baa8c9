package com.garvovia.control;

/**
 * An INVITE has arrived. The flag is null for a new call, "reinvite" or
 * "replaces" otherwise.
 */
public class IncomingCallEvent extends ControlEvent {

	private String from;
	private String sdpInfo;
	private String flag;
	private int remoteVideoPort;

	public IncomingCallEvent(String from, String mediaFromIp, int audioFromPort, String audioFormat,
			int videoFromPort, String videoFormat, String sdp, String flag, Object source) {
		super(null, source);
		this.from = from;
		this.remoteVideoPort = videoFromPort;
		this.sdpInfo = sdp;
		this.flag = flag;
	}

	public String getFrom() {
		return from;
	}

	public String getSdpInfo() {
		return sdpInfo;
	}

	public String getFlag() {
		return flag;
	}

	public int getRemoteVideoPort() {
		return remoteVideoPort;
	}
}
