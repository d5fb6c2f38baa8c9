package com.garvovia.presence;

import com.garvovia.protocol.sip.MessageUtilities;
import com.garvovia.protocol.sip.SipManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.message.Request;

import org.apache.log4j.Logger;

/**
 * Keeps the presence of the local user, the watchers subscribed to it
 * and the subscriptions held to others. Sends PIDF (RFC 3863) NOTIFYs to
 * the watchers and refreshes the subscriptions. All state is guarded by
 * this object, as it is used from SIP stack threads and the page's thread.
 */
public class PresentityManager {

	static Logger log = Logger.getLogger(PresentityManager.class);

	/** Id of the single tuple of the PIDF documents sent. */
	private static final String TUPLE_ID = "t1";

	private SipManager sipManager;

	private MessageUtilities messageUtils;

	/** Local user as "user@host". */
	private String localUser;

	/** Local IP, used in the Via header of the NOTIFYs. */
	private String localIP;

	/** Basic status: "open" or "closed". */
	private String status;

	/** Note sent with the basic status, e.g. "online". */
	private String subStatus;

	/** Watchers of the local user by address. */
	private Map<String, Subscriber> subscribers = new HashMap<String, Subscriber>();

	/** Subscriptions held to others by address. */
	private Map<String, Notifier> notifiers = new HashMap<String, Notifier>();

	/** Refresh timers of the notifiers by address. */
	private Map<String, Timer> refreshTimers = new HashMap<String, Timer>();

	/**
	 * Creates the presentity manager.
	 * @param sipManager SIP manager used for sending.
	 * @param messageUtils Utility object used for creating NOTIFYs.
	 */
	public PresentityManager(SipManager sipManager, MessageUtilities messageUtils) {
		this.sipManager = sipManager;
		this.messageUtils = messageUtils;
	}

	/**
	 * Sets the local user.
	 * @param localUser The local user as "user@host".
	 */
	public synchronized void setLocalUser(String localUser) {
		this.localUser = localUser;
	}

	/**
	 * Sets the local IP used in the NOTIFYs.
	 * @param localIP The local IP.
	 */
	public synchronized void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	/**
	 * Sets the basic status.
	 * @param status "open" or "closed".
	 */
	public synchronized void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Sets the note sent with the basic status.
	 * @param subStatus The note, e.g. "online" or "offline".
	 */
	public synchronized void setSubStatus(String subStatus) {
		this.subStatus = subStatus;
	}

	/**
	 * Gets the note sent with the basic status.
	 * @return The note.
	 */
	public synchronized String getSubStatus() {
		return subStatus;
	}

	/**
	 * Changes the presence and sends it to every watcher.
	 * @param status "open" or "closed".
	 * @param subStatus The note sent with the status.
	 */
	public void changeStatus(String status, String subStatus) {
		List<Subscriber> watchers;
		synchronized (this) {
			this.status = status;
			this.subStatus = subStatus;
			watchers = new ArrayList<Subscriber>(subscribers.values());
		}
		for (Subscriber subscriber : watchers) {
			sendNotifyToSubscriber(subscriber, "active");
		}
	}

	/**
	 * Tells whether a subscription to an address is held.
	 * @param address The address as "user@host".
	 * @return true if the address is a notifier.
	 */
	public synchronized boolean isNotifier(String address) {
		return notifiers.containsKey(address);
	}

	/**
	 * Stores a notifier, replacing the one of the same address, and starts
	 * refreshing its subscription.
	 * @param notifier The notifier.
	 */
	public synchronized void addNotifier(final Notifier notifier) {
		removeNotifier(notifier.getAddress());
		notifiers.put(notifier.getAddress(), notifier);
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				sipManager.sendSubscribe(notifier.getDialog());
			}
		}, notifier.getRefreshMillis(), notifier.getRefreshMillis());
		refreshTimers.put(notifier.getAddress(), timer);
	}

	/**
	 * Removes the notifier of an address and stops its refresh.
	 * @param address The address as "user@host".
	 */
	public synchronized void removeNotifier(String address) {
		notifiers.remove(address);
		Timer timer = refreshTimers.remove(address);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Stores a watcher, replacing the one of the same address.
	 * @param subscriber The watcher.
	 */
	public synchronized void addSubscriber(Subscriber subscriber) {
		subscribers.put(subscriber.getAddress(), subscriber);
	}

	/**
	 * Removes the watcher of an address.
	 * @param address The address as "user@host".
	 */
	public synchronized void removeSubscriber(String address) {
		subscribers.remove(address);
	}

	/**
	 * Sends the presence of the local user to a watcher in its dialog.
	 * Errors are logged.
	 * @param subscriber The watcher.
	 * @param subscriptionState Subscription-State, e.g. "active".
	 */
	public void sendNotifyToSubscriber(Subscriber subscriber, String subscriptionState) {
		String body, host;
		synchronized (this) {
			body = createPidf();
			host = localIP;
		}
		Dialog dialog = subscriber.getDialog();
		try {
			Request notify = messageUtils.createNotify(host, "UDP", "presence",
					subscriptionState, body, dialog);
			ClientTransaction ct = sipManager.sipProvider.getNewClientTransaction(notify);
			dialog.sendRequest(ct);
			log.debug("NOTIFY (" + subscriptionState + ") sent to "
					+ subscriber.getAddress());
		} catch (ParseException e) {
			log.error("Error creating NOTIFY for " + subscriber.getAddress(), e);
		} catch (InvalidArgumentException e) {
			log.error("Error creating NOTIFY for " + subscriber.getAddress(), e);
		} catch (SipException e) {
			log.error("Error sending NOTIFY to " + subscriber.getAddress(), e);
		}
	}

	/**
	 * Stops every refresh and forgets all watchers and notifiers.
	 */
	public synchronized void destroy() {
		for (Timer timer : refreshTimers.values()) {
			timer.cancel();
		}
		refreshTimers.clear();
		notifiers.clear();
		subscribers.clear();
	}

	/**
	 * Creates the PIDF document of the local user's presence.
	 * @return The document.
	 */
	private String createPidf() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:"
				+ escape(localUser) + "\">\n"
				+ "<tuple id=\"" + TUPLE_ID + "\">\n"
				+ "<status><basic>" + escape(status) + "</basic></status>\n"
				+ "<note>" + escape(subStatus) + "</note>\n"
				+ "</tuple>\n"
				+ "</presence>\n";
	}

	/**
	 * Escapes the XML special characters of a text.
	 * @param text The text, may be null.
	 * @return The escaped text, empty for null.
	 */
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
