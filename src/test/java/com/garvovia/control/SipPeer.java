/*
 * A minimal SIP user agent on the JAIN SIP API with the NIST stack, listening on UDP at a free
 * loopback port and holding one RTP socket for media tests. Tests drive it from their own thread
 * with send, register, refer, reinvite and ack, while the stack's listener answers every incoming
 * request except ACK with 200 and queues each request and response it sees. request and response
 * then take matching items from those queues in arrival order. The dialog field links the calls:
 * only send sets it, and ack, reinvite, refer and replaces act on the latest one.
 */
package com.garvovia.control;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP user agent of another domain (carol@peer.invalid) that calls in
 * through kamailio without registering: it sends what the applet never sends
 * (REFER, OPTIONS, an offer of its own) and answers requests with 200, an
 * INVITE with its offer. Registered, it can be called as carol@127.0.0.1.
 */
class SipPeer implements SipListener, AutoCloseable {

	/**
	 * The address of record carol registers under, used as both From and To of the REGISTER.
	 */
	private static final String AOR = "sip:carol@127.0.0.1";
	private static int stacks;

	/**
	 * Package-private so that tests can send and read RTP directly; its port goes into every
	 * offer.
	 */
	final DatagramSocket rtp;
	private final SipStack stack;
	private final SipProvider provider;
	private final AddressFactory addresses;
	private final HeaderFactory headers;
	private final MessageFactory messages;
	private final int port;
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	private final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
	/**
	 * null until the first send, and replaced by every later send, whatever its method.
	 */
	private Dialog dialog;

	SipPeer() throws Exception {
		rtp = new DatagramSocket();
		// A receive blocks at most 5 s and then throws SocketTimeoutException, so a test waiting
		// for media fails instead of hanging.
		rtp.setSoTimeout(5000);
		SipFactory factory = SipFactory.getInstance();
		// Selects the gov.nist implementation of the JAIN SIP interfaces.
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		// The static counter gives each peer in the JVM a distinct stack name.
		properties.setProperty("javax.sip.STACK_NAME", "peer" + stacks++);
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		stack = factory.createSipStack(properties);
		// A throwaway socket picks a free UDP port, which is released here and then bound by the
		// listening point.
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
		// The peer is its own listener, so incoming messages reach processRequest and
		// processResponse on the stack's threads.
		provider.addSipListener(this);
		addresses = factory.createAddressFactory();
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
	}

	/** An SDP offer of the given audio formats, with media to the peer's rtp socket. */
	String offer(String formats) {
		// The formats go into the m= line as given, e.g. "0 101", while the rtpmap for 101 is
		// always present, even for offer("3").
		return "v=0\r\no=carol 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
				+ rtp.getLocalPort() + " RTP/AVP " + formats + "\r\na=rtpmap:101 telephone-event/8000\r\n";
	}

	/**
	 * Sends a request out of a dialog through kamailio, e.g. INVITE with an
	 * offer, with extra headers such as "Event: presence".
	 */
	void send(String method, String to, String sdp, String... extra) throws Exception {
		Request request = create(method, "sip:" + to, "sip:carol@peer.invalid", "sip:" + to, provider.getNewCallId(), 1);
		for (String header : extra) {
			// The split is at the first ": " only, so a value may contain further colons.
			String[] nameAndValue = header.split(": ", 2);
			request.addHeader(headers.createHeader(nameAndValue[0], nameAndValue[1]));
		}
		if (sdp != null) {
			request.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		}
		ClientTransaction transaction = provider.getNewClientTransaction(request);
		transaction.sendRequest();
		// For an INVITE this dialog later carries the ACK, the re-INVITE and the REFER.
		dialog = transaction.getDialog();
	}

	/** Registers the peer as carol@127.0.0.1, answering the challenge with the password. */
	void register() throws Exception {
		CallIdHeader callId = provider.getNewCallId();
		// The first REGISTER carries no credentials and must be answered with 401; response drops
		// anything else until then.
		provider.getNewClientTransaction(create(Request.REGISTER, "sip:127.0.0.1", AOR, AOR, callId, 1)).sendRequest();
		WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response(Response.UNAUTHORIZED)
				.getHeader(WWWAuthenticateHeader.NAME);
		// The retry keeps the Call-ID and raises CSeq to 2.
		Request register = create(Request.REGISTER, "sip:127.0.0.1", AOR, AOR, callId, 2);
		AuthorizationHeader authorization = headers.createAuthorizationHeader("Digest");
		authorization.setUsername("carol");
		authorization.setRealm(challenge.getRealm());
		authorization.setNonce(challenge.getNonce());
		authorization.setURI(register.getRequestURI());
		authorization.setResponse(JobsIT.md5(JobsIT.md5("carol:" + challenge.getRealm() + ":" + Phone.PASSWORD) + ":"
				+ challenge.getNonce() + ":" + JobsIT.md5("REGISTER:sip:127.0.0.1")));
		register.addHeader(authorization);
		provider.getNewClientTransaction(register).sendRequest();
		// Registration counts as done only when a 200 arrives; otherwise response fails once 20 s
		// pass with no further response.
		response(Response.OK);
	}

	private Request create(String method, String uri, String from, String to, CallIdHeader callId, long cseq)
			throws Exception {
		Request request = messages.createRequest(addresses.createURI(uri), method, callId,
				headers.createCSeqHeader(cseq, method),
				headers.createFromHeader(addresses.createAddress(from), "carol1"),
				headers.createToHeader(addresses.createAddress(to), null),
				new ArrayList<Object>(Collections.singletonList(headers.createViaHeader("127.0.0.1", port, "udp", null))),
				headers.createMaxForwardsHeader(70));
		request.addHeader(headers.createContactHeader(addresses.createAddress("sip:carol@127.0.0.1:" + port)));
		return request;
	}

	/** Acknowledges the 200 OK of the INVITE. */
	void ack(Response ok) throws Exception {
		// createAck needs the CSeq number of the INVITE that the 200 answers.
		dialog.sendAck(dialog.createAck(((javax.sip.header.CSeqHeader) ok.getHeader("CSeq")).getSeqNumber()));
	}

	/** Offers the call's media anew (re-INVITE). */
	void reinvite() throws Exception {
		// The dialog fills in the request URI, both tags and the next CSeq.
		Request invite = dialog.createRequest(Request.INVITE);
		invite.setContent(offer("0 101"), headers.createContentTypeHeader("application", "sdp"));
		dialog.sendRequest(provider.getNewClientTransaction(invite));
	}

	/** The value of a Replaces header that names the call. */
	String replaces() {
		// Call-ID, the remote tag and the local tag of the stored dialog, e.g.
		// "abc;to-tag=x;from-tag=carol1".
		return dialog.getCallId().getCallId() + ";to-tag=" + dialog.getRemoteTag() + ";from-tag=" + dialog.getLocalTag();
	}

	/** Asks the other party of the call to call target instead (blind transfer). */
	void refer(String target) throws Exception {
		Request refer = dialog.createRequest(Request.REFER);
		refer.addHeader(headers.createReferToHeader(addresses.createAddress("sip:" + target)));
		dialog.sendRequest(provider.getNewClientTransaction(refer));
	}

	Response response(int status) throws Exception {
		// Each poll waits up to 20 s, and responses with another status are dropped, so
		// provisional ones such as 100 or 180 are consumed here.
		for (Response response; (response = responses.poll(20, TimeUnit.SECONDS)) != null;) {
			if (response.getStatusCode() == status) {
				return response;
			}
		}
		throw new AssertionError("no response " + status);
	}

	/** The next request of that method that the peer received (and answered with 200). */
	Request request(String method) throws Exception {
		// Requests of other methods, including queued ACKs, are dropped in the same way.
		for (Request request; (request = requests.poll(20, TimeUnit.SECONDS)) != null;) {
			if (request.getMethod().equals(method)) {
				return request;
			}
		}
		throw new AssertionError("no request " + method);
	}

	public void processRequest(RequestEvent event) {
		try {
			// An ACK gets no answer, but the return still runs the finally block, so ACKs are
			// queued too.
			if (event.getRequest().getMethod().equals(Request.ACK)) {
				return;
			}
			ServerTransaction transaction = event.getServerTransaction();
			// A request outside any known transaction needs a new server transaction before it can
			// be answered.
			if (transaction == null) {
				transaction = provider.getNewServerTransaction(event.getRequest());
			}
			Response ok = messages.createResponse(Response.OK, event.getRequest());
			if (event.getRequest().getMethod().equals(Request.INVITE)) {
				((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("carol2");
				ok.addHeader(headers.createContactHeader(addresses.createAddress("sip:carol@127.0.0.1:" + port)));
				ok.setContent(offer("0 101"), headers.createContentTypeHeader("application", "sdp"));
			}
			transaction.sendResponse(ok);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The request is queued even when building or sending the answer failed, so request
			// still finds it.
			requests.add(event.getRequest());
		}
	}

	public void processResponse(ResponseEvent event) {
		// Every response is queued, provisional ones included, and response filters them.
		responses.add(event.getResponse());
	}

	/**
	 * Timeouts, I/O errors and ended transactions or dialogs are ignored; a test sees them only as
	 * a missing response or request.
	 */
	public void processTimeout(TimeoutEvent event) {
	}

	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	public void close() {
		rtp.close();
		stack.stop();
	}
}
