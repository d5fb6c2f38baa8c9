/*
 * Turns "user@host" strings into JAIN SIP requests. createRequest builds a fresh out-of-dialog
 * request that the REGISTER, SUBSCRIBE and keep-alive NOTIFY builders extend with their own
 * headers, while createDialogRequest lets an existing Dialog build the request and only rewrites
 * the Via host and Contact for the SUBSCRIBE refresh and the in-dialog NOTIFY. Every Via and
 * Contact carries the port of the provider's first listening point. The factories are filled by
 * the constructor, so one instance must exist before any method is used.
 */
package com.garvovia.protocol.sip;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

/**
 * Builds the SIP requests and headers that SipManager sends. Addresses are
 * given in the form "user@host", the form in which the page passes them.
 */
public class MessageUtilities {

	/**
	 * Static and reassigned by every constructor, so all instances use the factories of the last
	 * one built.
	 */
	public static HeaderFactory headerFactory;
	public static MessageFactory messageFactory;
	private static AddressFactory addressFactory;

	/** Expiration of a refreshed subscription, in seconds */
	private static final int SUBSCRIBE_EXPIRES = 3600;

	private SipProvider sipProvider;

	public MessageUtilities(SipFactory sipFactory, SipProvider sipProvider) throws PeerUnavailableException {
		headerFactory = sipFactory.createHeaderFactory();
		messageFactory = sipFactory.createMessageFactory();
		addressFactory = sipFactory.createAddressFactory();
		this.sipProvider = sipProvider;
	}

	/** Creates a request out of any dialog; callId null means a new one. */
	public Request createRequest(String to, String from, String displayName, String method,
			CallIdHeader callId, long cseq, String host, String transport)
			throws ParseException, InvalidArgumentException {
		// sipUri adds the scheme when missing, so "alice@host" becomes "sip:alice@host"; the To
		// header reuses this URI.
		URI requestURI = addressFactory.createURI(sipUri(to));
		Address fromAddress = addressFactory.createAddress(sipUri(from));
		if (displayName != null && displayName.length() > 0) {
			fromAddress.setDisplayName(displayName);
		}
		// The From tag is new for every request, while the To header gets no tag because no dialog
		// exists yet.
		FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, createTag());
		ToHeader toHeader = headerFactory.createToHeader(addressFactory.createAddress(requestURI), null);
		ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(headerFactory.createViaHeader(host, getPort(), transport, null));
		// A null callId starts a new call; passing the previous Call-ID keeps a resent request in
		// the same call.
		if (callId == null) {
			callId = sipProvider.getNewCallId();
		}
		CSeqHeader cseqHeader = headerFactory.createCSeqHeader(cseq, method);
		return messageFactory.createRequest(requestURI, method, callId, cseqHeader, fromHeader,
				toHeader, vias, headerFactory.createMaxForwardsHeader(70));
	}

	/** Creates the same request again, e.g. after a 401 or 407 challenge. */
	public Request createRequest(String to, String from, String method, CallIdHeader callId,
			long cseq, String host, String transport) throws ParseException, InvalidArgumentException {
		// Same as the full builder with no display name on the From header.
		return createRequest(to, from, null, method, callId, cseq, host, transport);
	}

	/** Creates a REGISTER to sip:registrar with the given expiration. */
	public Request createRegister(String registrar, String from, String to, long cseq,
			CallIdHeader callId, String host, String transport, int expires)
			throws ParseException, InvalidArgumentException {
		// createRequest set To from the registrar URI; setHeader replaces it with the user's own
		// address.
		Request register = createRequest(registrar, from, Request.REGISTER, callId, cseq, host, transport);
		register.setHeader(headerFactory.createToHeader(addressFactory.createAddress(sipUri(to)), null));
		register.addHeader(headerFactory.createExpiresHeader(expires));
		return register;
	}

	/** Creates a SUBSCRIBE for the presence of a user. */
	public Request createSubscribe(String to, String from, String displayName, long cseq,
			String host, String transport, int expires) throws ParseException, InvalidArgumentException {
		// The Contact joins the user part of from with the local host, so "alice@domain" and host
		// H give sip:alice@H plus the listening port.
		Request subscribe = createRequest(to, from, displayName, Request.SUBSCRIBE, null, cseq, host, transport);
		subscribe.addHeader(createContactHeader(user(from) + "@" + host, transport));
		addPresenceHeaders(subscribe, expires);
		return subscribe;
	}

	/** Creates the SUBSCRIBE that refreshes an existing subscription; the dialog counts the CSeq. */
	public Request createSubscribe(Dialog dialog, long cseq, String host, String transport)
			throws ParseException, InvalidArgumentException {
		// The expiration is always SUBSCRIBE_EXPIRES (3600 s), whatever the original subscription
		// asked for.
		Request subscribe = createDialogRequest(dialog, Request.SUBSCRIBE, host, transport);
		addPresenceHeaders(subscribe, SUBSCRIBE_EXPIRES);
		return subscribe;
	}

	/** Creates the keep-alive NOTIFY to sip:registrar, out of any dialog. */
	public Request createNotify(String registrar, String username, String host, String transport, long cseq)
			throws ParseException, InvalidArgumentException {
		// Goes to the registrar with Event keep-alive, Subscription-State active and no body.
		Request notify = createRequest(registrar, username, Request.NOTIFY, null, cseq, host, transport);
		notify.addHeader(headerFactory.createEventHeader("keep-alive"));
		notify.addHeader(headerFactory.createSubscriptionStateHeader("active"));
		return notify;
	}

	/**
	 * Creates a NOTIFY inside a dialog. The body is message/sipfrag for the
	 * event "refer", application/pidf+xml otherwise.
	 */
	public Request createNotify(String host, String transport, String event, String subState,
			String body, Dialog dialog) throws ParseException, InvalidArgumentException {
		Request notify = createDialogRequest(dialog, Request.NOTIFY, host, transport);
		notify.addHeader(headerFactory.createEventHeader(event));
		notify.addHeader(headerFactory.createSubscriptionStateHeader(subState));
		// The comparison is case-sensitive, so only exactly "refer" selects the sipfrag body.
		if (event.equals("refer")) {
			notify.setContent(body, headerFactory.createContentTypeHeader("message", "sipfrag;version=2.0"));
		} else {
			notify.setContent(body, headerFactory.createContentTypeHeader("application", "pidf+xml"));
		}
		return notify;
	}

	/** Creates the Contact sip:uri with the local listening port. */
	public ContactHeader createContactHeader(String uri, String transport) throws ParseException {
		// The cast holds because sipUri always gives a "sip:" URI; the port is set explicitly to
		// the listening port.
		SipURI contact = (SipURI) addressFactory.createURI(sipUri(uri));
		contact.setPort(getPort());
		return headerFactory.createContactHeader(addressFactory.createAddress(contact));
	}

	public UserAgentHeader createUserAgentHeader(String product) throws ParseException {
		return headerFactory.createUserAgentHeader(Collections.singletonList(product));
	}

	public String createTag() {
		// The first 8 characters of a random UUID string, which are hex digits.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** @return "user@host" of the address, without scheme, port or parameters */
	public String extractAddress(Address address) {
		URI uri = address.getURI();
		if (uri instanceof SipURI) {
			SipURI sipURI = (SipURI) uri;
			// A URI with no user part gives only the host, and the port and parameters are
			// dropped, so sip:alice@host:5060;transport=udp gives "alice@host".
			return sipURI.getUser() == null ? sipURI.getHost() : sipURI.getUser() + "@" + sipURI.getHost();
		}
		// Any other scheme is cut after its first colon and before the first ';' or '?', so
		// "pres:alice@host;x=1" gives "alice@host".
		String text = uri.toString();
		text = text.substring(text.indexOf(':') + 1);
		return text.split("[;?]")[0];
	}

	private Request createDialogRequest(Dialog dialog, String method, String host, String transport)
			throws ParseException {
		Request request;
		try {
			// A SipException is wrapped in a ParseException with its cause, so callers handle one
			// checked type.
			request = dialog.createRequest(method);
		} catch (SipException e) {
			ParseException pe = new ParseException("Cannot create " + method + ": " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
		((ViaHeader) request.getHeader(ViaHeader.NAME)).setHost(host);
		// The dialog's own Contact is replaced with the local party's user at the given host,
		// matching the Via host set just before.
		request.setHeader(createContactHeader(user(extractAddress(dialog.getLocalParty())) + "@" + host, transport));
		return request;
	}

	private void addPresenceHeaders(Request subscribe, int expires) throws ParseException, InvalidArgumentException {
		subscribe.addHeader(headerFactory.createEventHeader("presence"));
		subscribe.addHeader(headerFactory.createExpiresHeader(expires));
		subscribe.addHeader(headerFactory.createAcceptHeader("application", "pidf+xml"));
	}

	private int getPort() {
		return sipProvider.getListeningPoints()[0].getPort();
	}

	private static String sipUri(String address) {
		// Only a lower-case "sip:" prefix is recognised; anything else gets the prefix added.
		return address.startsWith("sip:") ? address : "sip:" + address;
	}

	private static String user(String address) {
		// Needs an '@'; without one indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		return address.substring(0, address.indexOf('@'));
	}
}
