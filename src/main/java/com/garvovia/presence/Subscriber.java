package com.garvovia.presence;

import javax.sip.Dialog;

/**
 * A watcher that subscribed to the presence of the local user.
 */
public class Subscriber {

	/** Address of the watcher as "user@host". */
	private String address;

	/** Dialog of the subscription. */
	private Dialog dialog;

	/**
	 * Creates a subscriber.
	 * @param address Address of the watcher as "user@host".
	 */
	public Subscriber(String address) {
		this.address = address;
	}

	/**
	 * Gets the address of the watcher.
	 * @return The address as "user@host".
	 */
	public String getAddress() {
		return address;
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
}
