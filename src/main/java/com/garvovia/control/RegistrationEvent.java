package com.garvovia.control;

/** The outcome of a registration: state online, offline, failed or timeout. */
public class RegistrationEvent extends ControlEvent {

	private String registrar;
	private String state;
	/** Registration period granted by the server, -1 while unknown */
	private int expires = -1;

	public RegistrationEvent(String info, String registrar, String state) {
		super(info, null);
		this.registrar = registrar;
		this.state = state;
	}

	public String getRegistrar() {
		return registrar;
	}

	public String getState() {
		return state;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	public int getExpires() {
		return expires;
	}
}
