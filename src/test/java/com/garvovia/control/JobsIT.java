/*
 * Integration tests that drive one or more phone processes, and sometimes a raw SIP peer, through
 * registration, calls, media, presence, transfer and shutdown against the kamailio server that
 * SipServer starts for the class. Each test writes page calls to a phone and then waits for the
 * callback or log lines that must follow. Because expect only searches after the last line it
 * matched, the expectations for one phone have to be listed in the order the phone prints them.
 * The static helpers at the end build shared steps (an answered call, reading one RTP packet,
 * computing a digest) and are reused by RulesIT and SipPeer.
 */
package com.garvovia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

/** One test a job of shared/JOBS.md, run as the page runs it, against kamailio. */
public class JobsIT extends SipServer {

	@Test
	public void registerWithPassword() throws Exception {
		try (Phone alice = new Phone()) {
			// The arguments are the server, the user with a display name, the password, the
			// registration period of 3600, a flag, and the object and method names that form the
			// "phone.onEvent" prefix of every expected event line.
			alice.page("readParams('127.0.0.1', '\"Alice\" <alice@127.0.0.1>', 'secret', 3600, false, 'phone', 'onEvent')");
			alice.expect("phone.onEvent(Info, SIP services successfully started.)");
			alice.expect("phone.onEvent(Info, Registering...)");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, online)");
			assertEquals("online", alice.ask("getState()"));
			// The display name comes from the quoted part of the user argument.
			assertEquals("Alice", alice.ask("getDisplayName()"));
		}
	}

	@Test
	public void registerWithDigestOfThePage() throws Exception {
		try (Phone alice = new Phone()) {
			// With a null password the phone reports the challenge to the page instead of
			// answering it, and the callback object 'phone.ui' changes the prefix of every event
			// line.
			alice.page("readParams('127.0.0.1', 'alice@127.0.0.1', null, 3600, false, 'phone.ui', 'onEvent')");
			// digest blocks until the Authenticate event arrives, so the state read next is
			// already "auth".
			String response = digest(alice, "REGISTER:sip:127.0.0.1");
			assertEquals("auth", alice.ask("getState()"));
			// The page hands the computed response back inside a Digest header value, and
			// registration then completes as online.
			alice.page("setResponse('Digest username=\"alice\", response=\"" + response + "\"')");
			alice.expect("phone.ui.onEvent(RegistrationEvent, 127.0.0.1, online)");
		}
	}

	@Test
	public void callAnotherUser() throws Exception {
		// Both phones are registered before the call starts, and try-with-resources closes them in
		// reverse order even when an expectation fails.
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob")) {
			alice.page("makeCall('bob@127.0.0.1', false, false)");
			alice.expect("phone.onEvent(Info, Waiting for reply)");
			alice.expect("phone.onEvent(Info, Ringing)");
			bob.expect("phone.onEvent(IncomingCall, alice@127.0.0.1, false)");
			bob.page("acceptCall(false, false)");
			// The last field of CallEstablished is true on the caller's side and false on the
			// callee's side.
			alice.expect("phone.onEvent(CallEstablished, bob@127.0.0.1, true)");
			bob.expect("phone.onEvent(CallEstablished, alice@127.0.0.1, false)");
		}
	}

	@Test
	public void receiveCallWithMediaBothWays() throws Exception {
		// carol is a raw SIP peer, so the test can read and write RTP itself.
		try (Phone alice = Phone.registered("alice"); SipPeer carol = new SipPeer()) {
			answeredCall(alice, carol);
			// The first packet alice sends must carry payload type 0, which is the low seven bits
			// of the second RTP header byte; the high bit is the marker.
			assertEquals(0, rtp(carol)[1] & 0x7f);
			// 172 bytes is a 12-byte RTP header plus 160 payload bytes; only the first byte is
			// set, and 0x80 marks RTP version 2, leaving payload type, sequence and timestamp at
			// zero.
			byte[] packet = new byte[172];
			packet[0] = (byte) 0x80;
			for (int i = 0; i < 5; i++) {
				carol.rtp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 49230));
			}
			// The pause gives the phone time to take in the packets before hangUp stops the media
			// and logs its count.
			Thread.sleep(200);
			alice.page("hangUp()");
			// Everything up to the last ": " is stripped, so "... Packets received: 7" parses as
			// 7.
			int received = Integer.parseInt(alice.expect("Packets received: ").replaceAll(".*: ", ""));
			assertTrue(received >= 5);
		}
	}

	@Test
	public void declineCall() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob")) {
			alice.page("makeCall('bob@127.0.0.1', false, false)");
			bob.expect("phone.onEvent(IncomingCall, alice@127.0.0.1, false)");
			bob.page("declineCall()");
			// After the decline, both sides report UserBusy with bob's address.
			bob.expect("phone.onEvent(UserBusy, bob@127.0.0.1)");
			alice.expect("phone.onEvent(UserBusy, bob@127.0.0.1)");
		}
	}

	@Test
	public void hangUpEstablishedCall() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob")) {
			call(alice, bob);
			alice.page("hangUp()");
			alice.expect("phone.onEvent(CallFinished, hangup)");
			bob.expect("phone.onEvent(CallFinished, hangup)");
		}
	}

	@Test
	public void sendDtmfOnTheCallsStream() throws Exception {
		try (Phone alice = Phone.registered("alice"); SipPeer carol = new SipPeer()) {
			carol.register();
			alice.page("makeCall('carol@127.0.0.1', false, false)");
			alice.expect("phone.onEvent(CallEstablished, carol@127.0.0.1, true)");
			// DTMF is sent only after the phone logs that its media manager has started.
			alice.expect("Media manager started");
			alice.page("sendDTMF('5')");
			byte[] packet = rtp(carol);
			// Audio packets of type 0 come first, so up to 100 more packets are read until one
			// carries payload type 101, which carol's offer maps to telephone-event; each read
			// waits at most 5 s.
			for (int i = 0; i < 100 && (packet[1] & 0x7f) != 101; i++) {
				packet = rtp(carol);
			}
			assertEquals(101, packet[1] & 0x7f);
			// Byte 12 is the first payload byte, the event code, which is 5 for the digit '5'.
			assertEquals(5, packet[12]);
		}
	}

	@Test
	public void presence() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob")) {
			// Subscribing to a registered user first yields online, then each status text that
			// user sets.
			alice.page("sendSubscribe('bob@127.0.0.1')");
			alice.expect("phone.onEvent(Notification, bob@127.0.0.1, online)");
			bob.page("statusChange('In a meeting')");
			alice.expect("phone.onEvent(Notification, bob@127.0.0.1, In a meeting)");
			alice.page("removeSubscription('bob@127.0.0.1')");
			// This expected text has no closing parenthesis, so it matches the start of the event
			// line.
			alice.expect("phone.onEvent(Info, Subscription by user bob@127.0.0.1 has been terminated");
			alice.page("sendSubscribe('nobody@127.0.0.1')");
			// A user who never registered is reported as offline.
			alice.expect("phone.onEvent(Notification, nobody@127.0.0.1, offline)");
		}
	}

	@Test
	public void blindTransfer() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob"); SipPeer carol = new SipPeer()) {
			// carol asks alice to call bob instead, and alice keeps the call with carol until the
			// transfer succeeds.
			answeredCall(alice, carol);
			carol.refer("bob@127.0.0.1");
			// The REFER is accepted with 202, after which carol receives NOTIFY bodies that carry
			// the progress of alice's new call as SIP status lines.
			carol.response(Response.ACCEPTED);
			assertTrue(new String(carol.request(Request.NOTIFY).getRawContent()).startsWith("SIP/2.0 100 Trying"));
			alice.expect("phone.onEvent(Info, Trasnfering to bob@127.0.0.1)");
			bob.expect("phone.onEvent(IncomingCall, alice@127.0.0.1, false)");
			bob.page("acceptCall(false, false)");
			alice.expect("phone.onEvent(CallEstablished, bob@127.0.0.1, false)");
			assertTrue(new String(carol.request(Request.NOTIFY).getRawContent()).startsWith("SIP/2.0 200 OK"));
			// Once the transfer completes, alice ends the call with carol; the BYE's To tag is
			// carol1, the From tag carol put on her INVITE.
			assertEquals("carol1", ((ToHeader) carol.request(Request.BYE).getHeader(ToHeader.NAME)).getTag());
		}
	}

	@Test
	public void logoutAndLoginAgain() throws Exception {
		try (Phone alice = Phone.registered("alice")) {
			alice.page("logout()");
			// On logout the server field of the event is empty.
			alice.expect("phone.onEvent(RegistrationEvent, , offline)");
			alice.expect("SIP services stopped");
			// login takes the period, the server, the user and the password, and registers again
			// within the same process.
			alice.page("login(3600, '127.0.0.1', 'alice@127.0.0.1', 'secret')");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, online)");
		}
	}

	@Test
	public void answerOptions() throws Exception {
		try (Phone alice = Phone.registered("alice"); SipPeer carol = new SipPeer()) {
			// The OPTIONS reaches alice through kamailio without a body; her 200 must list INVITE
			// in Allow, accept application/sdp and carry a User-Agent.
			carol.send(Request.OPTIONS, "alice@127.0.0.1", null);
			Response ok = carol.response(Response.OK);
			// (?s) lets .* span lines, while [^\r]* keeps the INVITE match within the Allow header
			// line.
			assertTrue(ok.toString().matches("(?s).*Allow: [^\r]*INVITE.*"));
			assertTrue(ok.getHeader("Accept").toString().contains("application/sdp"));
			assertTrue(ok.getHeader("User-Agent") != null);
		}
	}

	@Test
	public void stayRegistered() throws Exception {
		try (Phone alice = new Phone()) {
			// With a period of 2 the phone must register again and send a keep-alive, so online is
			// reported a second time after "Register sent".
			alice.page("readParams('127.0.0.1', 'alice@127.0.0.1', 'secret', 2, false, 'phone', 'onEvent')");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, online)");
			alice.expect("Register sent");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, online)");
			alice.expect("Keep alive sent");
			alice.expect("Successful response to NOTIFY request");
		}
	}

	@Test
	public void leaveThePage() throws Exception {
		// The phone is not opened in try-with-resources because close itself is under test.
		Phone alice = Phone.registered("alice");
		// The output lines stay in the phone object after the process ends, so the shutdown log
		// can still be matched.
		alice.close();
		alice.expect("removing SIP manager");
		alice.expect("registration timer stopped.");
		alice.expect("keep alive timer stopped");
		alice.expect("removing media manager");
		alice.expect("Application terminated correctly.");
	}

	@Test
	public void tellTheState() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob")) {
			alice.page("makeCall('bob@127.0.0.1', false, false)");
			// A bare event name matches any line that contains it.
			bob.expect("IncomingCall");
			assertEquals("Call in progress", alice.ask("getState()"));
			assertEquals("Call pending", bob.ask("getState()"));
			bob.page("acceptCall(false, false)");
			alice.expect("CallEstablished");
			// The caller's state is "Call in progress" before the answer and "Calling" during the
			// call, while the callee's is "Call pending" while it rings.
			assertEquals("Calling", alice.ask("getState()"));
			bob.page("statusChange('Away')");
			bob.page("hangUp()");
			alice.expect("CallFinished");
			// After the call ends, the state shows the status text set during the call, not
			// online.
			assertEquals("Away", bob.ask("getState()"));
		}
	}

	/** alice calls bob, bob answers. */
	static void call(Phone alice, Phone bob) {
		// Both sides must report CallEstablished before the helper returns, so a test can hang up
		// at once.
		alice.page("makeCall('bob@127.0.0.1', false, false)");
		bob.expect("IncomingCall");
		bob.page("acceptCall(false, false)");
		alice.expect("CallEstablished");
		bob.expect("CallEstablished");
	}

	/** carol calls alice with an offer of PCMU and telephone-event, alice answers. */
	static void answeredCall(Phone alice, SipPeer carol) throws Exception {
		carol.send(Request.INVITE, "alice@127.0.0.1", carol.offer("0 101"));
		alice.expect("phone.onEvent(IncomingCall, carol@peer.invalid, false)");
		alice.page("acceptCall(false, false)");
		// response skips provisional answers until the 200 arrives, and ack sends the ACK on the
		// dialog that the INVITE created.
		carol.ack(carol.response(Response.OK));
		alice.expect("phone.onEvent(CallEstablished, carol@peer.invalid, false)");
	}

	/** The next RTP packet that reached the peer. */
	static byte[] rtp(SipPeer peer) throws Exception {
		// Each call gets a fresh buffer and returns it whole, so bytes past the packet's length
		// stay zero.
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		peer.rtp.receive(packet);
		return packet.getData();
	}

	/** The page's digest, without qop, for the next challenge that alice's phone reports. */
	static String digest(Phone alice, String methodAndUri) throws Exception {
		// The replaceAll keeps only the value between nonce=" and the next quote of the
		// Authenticate event line.
		String nonce = alice.expect("onEvent(Authenticate, Digest").replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
		return md5(md5("alice:127.0.0.1:" + Phone.PASSWORD) + ":" + nonce + ":" + md5(methodAndUri));
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Each byte becomes two lowercase hex digits, giving 32 characters; a negative byte prints
		// its low eight bits, so -1 gives ff.
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
