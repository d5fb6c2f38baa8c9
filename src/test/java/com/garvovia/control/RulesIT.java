/*
 * Integration tests for the rules and error paths under the jobs: the default domain for a bare
 * user, registration that fails or times out, no free SIP port, digest answers supplied by the
 * page, malformed or unknown targets, an offer with no usable format, re-INVITE and Replaces,
 * cancelling, a failed transfer and a busy callee. They share the kamailio server of SipServer and
 * the helpers of JobsIT, and rely on the same ordered matching of expect.
 */
package com.garvovia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesIT extends SipServer {

	@Test
	public void userWithoutDomainTakesTheServerWithItsPort() throws Exception {
		try (Phone alice = new Phone()) {
			alice.page("readParams('127.0.0.1:5060', 'alice', 'secret', 3600, false, 'phone', 'onEvent')");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1:5060, online)");
			assertEquals("alice@127.0.0.1:5060", alice.ask("getUsername()"));
		}
	}

	@Test
	public void registrationErrors() throws Exception {
		try (Phone alice = new Phone()) {
			// A .invalid name never resolves, so the phone reports an Error event for the server.
			alice.page("readParams('no-such-host.invalid', 'alice', 'secret', 3600, false, 'phone', 'onEvent')");
			alice.expect("phone.onEvent(Error, server)");
		}
		try (Phone alice = new Phone()) {
			alice.page("readParams('127.0.0.1', 'alice@127.0.0.1', 'wrong', 3600, false, 'phone', 'onEvent')");
			// A wrong password is tried three times before registration is reported as failed.
			alice.expect("register attempts: 3");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, failed)");
		}
	}

	@Test
	public void logoutWhileTheServerIsDown() throws Exception {
		try (Phone alice = Phone.registered("alice")) {
			// stop ends kamailio and waits for port 5060 to be released, and start in the finally
			// block brings the server back for later tests even when this one fails.
			stop();
			try {
				alice.page("logout()");
				alice.expect("waiting for deregistration to complete");
				// The sleep plus expect's 35 s wait covers the 32 s it takes the unanswered
				// REGISTER to time out.
				Thread.sleep(20000); // the REGISTER times out after 32 s
				alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, timeout)");
				alice.expect("SIP services stopped");
			} finally {
				start();
			}
		}
	}

	/** The port that the UDP test finds is left free for the SIP stack. */
	@Test
	public void noFreeUdpPort() throws Exception {
		// Every free port from 5060 through 5080 is bound here, and ports already in use are
		// skipped and never held.
		List<DatagramSocket> taken = new ArrayList<DatagramSocket>();
		for (int port = 5060; port <= 5080; port++) {
			try {
				taken.add(new DatagramSocket(port));
			} catch (SocketException inUse) {
				// already taken
			}
		}
		try (Phone alice = new Phone()) {
			alice.page("readParams('127.0.0.1', 'alice', 'secret', 3600, false, 'phone', 'onEvent')");
			// With none of those ports available, the phone reports an Error event that names UDP.
			alice.expect("phone.onEvent(Error, UDP)");
			// Closing the first socket held leaves one port of the range free for the next phone.
			taken.remove(0).close();
			try (Phone bob = new Phone()) {
				bob.expect("UDP transport ok");
				try (Phone carol = Phone.registered("carol")) {
					// carol's test finds the port that bob's tested
				}
			}
		} finally {
			// Every socket still held is released, even when an expectation fails.
			taken.forEach(DatagramSocket::close);
		}
	}

	@Test
	public void callWithDigestOfThePage() throws Exception {
		try (Phone alice = new Phone(); Phone bob = Phone.registered("bob")) {
			// With a null password every challenge goes to the page, first for the REGISTER and
			// then again for the INVITE.
			alice.page("readParams('127.0.0.1', 'alice@127.0.0.1', null, 3600, false, 'phone', 'onEvent')");
			// Here the page passes only response="...", without a Digest prefix or username, and
			// registration still completes.
			alice.page("setResponse('response=\"" + JobsIT.digest(alice, "REGISTER:sip:127.0.0.1") + "\"')");
			alice.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, online)");
			alice.page("makeCall('bob@127.0.0.1', false, false)");
			alice.page("setResponse('response=\"" + JobsIT.digest(alice, "INVITE:sip:bob@127.0.0.1") + "\"')");
			bob.expect("phone.onEvent(IncomingCall, alice@127.0.0.1, false)");
		}
	}

	@Test
	public void callToMalformedAddressOrUnknownUser() throws Exception {
		try (Phone alice = Phone.registered("alice")) {
			// 'bob@' has no host; the attempt ends with CallFinished and an Exception event, and
			// the phone stays online.
			alice.page("makeCall('bob@', false, false)");
			alice.expect("phone.onEvent(CallFinished, hangup)");
			alice.expect("phone.onEvent(Exception");
			assertEquals("online", alice.ask("getState()"));
			alice.page("makeCall('nobody@127.0.0.1', false, false)");
			// Calling an unknown user is reported as a presence Notification of offline.
			alice.expect("phone.onEvent(Notification, nobody@127.0.0.1, offline)");
		}
	}

	@Test
	public void offerWithoutSharedFormat() throws Exception {
		try (Phone alice = Phone.registered("alice"); SipPeer carol = new SipPeer()) {
			// The offer holds only payload type 3, so alice answers 488 and reports CallFinished
			// with the reason format.
			carol.send(Request.INVITE, "alice@127.0.0.1", carol.offer("3"));
			carol.response(Response.NOT_ACCEPTABLE_HERE);
			alice.expect("phone.onEvent(CallFinished, format)");
		}
	}

	@Test
	public void peerRequestsWithoutExpiresOrOffer() throws Exception {
		try (Phone alice = Phone.registered("alice"); SipPeer carol = new SipPeer()) {
			// The SUBSCRIBE carries no Expires header and the INVITE that follows has no offer,
			// yet both are accepted.
			carol.send(Request.SUBSCRIBE, "alice@127.0.0.1", null, "Event: presence");
			carol.response(Response.OK);
			carol.send(Request.INVITE, "alice@127.0.0.1", null);
			alice.expect("phone.onEvent(IncomingCall, carol@peer.invalid, false)");
		}
	}

	@Test
	public void reinviteAndReplacesWithinAnAnsweredCall() throws Exception {
		try (Phone alice = Phone.registered("alice"); SipPeer carol = new SipPeer()) {
			JobsIT.answeredCall(alice, carol);
			// The re-INVITE goes within the dialog of the answered call, and alice logs that she
			// takes the new SDP.
			carol.reinvite();
			alice.expect("flag is set to reinvite");
			alice.expect("sdp set");
			alice.page("hangUp()");
			// The BYE must reach carol before the second answeredCall, whose send replaces the
			// peer's stored dialog.
			carol.request(Request.BYE);
			JobsIT.answeredCall(alice, carol);
			// no call of alice's own to replace
			carol.send(Request.INVITE, "alice@127.0.0.1", carol.offer("0 101"), "Replaces: " + carol.replaces());
			// alice rejects the INVITE with 481.
			carol.response(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
		}
	}

	@Test
	public void cancelWhileRinging() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob")) {
			alice.page("makeCall('bob@127.0.0.1', false, false)");
			alice.expect("phone.onEvent(Info, Ringing)");
			bob.expect("IncomingCall");
			// Hanging up before the answer cancels the INVITE, and bob goes back to online.
			alice.page("hangUp()");
			bob.expect("phone.onEvent(CallCanceled, Call was canceled.)");
			alice.expect("phone.onEvent(CallFinished, hangup)");
			assertEquals("online", bob.ask("getState()"));
		}
	}

	@Test
	public void transferToBusyUser() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob"); SipPeer carol = new SipPeer()) {
			JobsIT.answeredCall(alice, carol);
			carol.refer("bob@127.0.0.1");
			// The first NOTIFY is read and dropped, so the next one holds the final result.
			carol.request(Request.NOTIFY);
			bob.expect("IncomingCall");
			bob.page("declineCall()");
			alice.expect("phone.onEvent(Info, Transfer to bob@127.0.0.1 failed)");
			// bob's decline reaches carol as a 486 status line in the NOTIFY body.
			assertTrue(new String(carol.request(Request.NOTIFY).getRawContent()).startsWith("SIP/2.0 486"));
		}
	}

	@Test
	public void answeredCallHangsUpAfterAPlacedCall() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob"); Phone carol = Phone.registered("carol")) {
			// After ending a call she placed, alice must still be able to answer and end an
			// incoming call.
			JobsIT.call(alice, bob);
			alice.page("hangUp()");
			bob.expect("phone.onEvent(CallFinished, hangup)");
			carol.page("makeCall('alice@127.0.0.1', false, false)");
			alice.expect("phone.onEvent(IncomingCall, carol@127.0.0.1, false)");
			alice.page("acceptCall(false, false)");
			carol.expect("CallEstablished");
			alice.page("hangUp()");
			carol.expect("phone.onEvent(CallFinished, hangup)");
		}
	}

	@Test
	public void newCallerIsAnsweredBusyDuringACall() throws Exception {
		try (Phone alice = Phone.registered("alice"); Phone bob = Phone.registered("bob"); Phone carol = Phone.registered("carol")) {
			JobsIT.call(alice, bob);
			// bob is already in a call, so carol is answered busy, and bob's hang-up still ends
			// the first call for alice.
			carol.page("makeCall('bob@127.0.0.1', false, false)");
			carol.expect("phone.onEvent(UserBusy, bob@127.0.0.1)");
			bob.page("hangUp()");
			alice.expect("phone.onEvent(CallFinished, hangup)");
		}
	}
}
