package com.garvovia.presence;

import javax.sip.Dialog;

/**
 * A presentity the local user holds a subscription to. The subscription
 * is refreshed every refresh period.
 */
public class Notifier {

	/** Address of the presentity as "user@host". */
	private String address;

	/** Period between two refreshing SUBSCRIBEs in milliseconds. */
	private int refreshMillis;

	/** Dialog of the subscription. */
	private Dialog dialog;

	/**
	 * Creates a notifier.
	 * @param address Address of the presentity as "user@host".
	 * @param refreshMillis Refresh period in milliseconds.
	 */
	public Notifier(String address, int refreshMillis) {
		this.address = address;
		this.refreshMillis = refreshMillis;
	}

	/**
	 * Gets the address of the presentity.
	 * @return The address as "user@host".
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Gets the refresh period.
	 * @return The period in milliseconds.
	 */
	public int getRefreshMillis() {
		return refreshMillis;
	}

	/**
	 * Gets the dialog of the subscription.
	 * @return The dialog.
	 */
	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Sets the dialog of the subscription.
	 * @param dialog The dialog.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String toString() {
		return "Notifier[" + address + ", refresh every " + refreshMillis + " ms]";
	}
}
