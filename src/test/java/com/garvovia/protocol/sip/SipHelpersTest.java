/*
 * Checks two SIP helpers: the digest response that AuthUtilities computes, and the bare user@host
 * that MessageUtilities takes from a full SIP address.
 */
package com.garvovia.protocol.sip;

import static org.junit.Assert.assertEquals;

import javax.sip.SipFactory;

import org.junit.Test;

public class SipHelpersTest {

	/** RFC 2617's example credentials, without qop: MD5(HA1:nonce:HA2). */
	@Test
	public void digestWithoutQop() {
		AuthUtilities auth = AuthUtilities.getInstance();
		// The values are the RFC example's realm, user name, password, URI, nonce, method and
		// algorithm.
		auth.initialize("testrealm@host.com", "Mufasa", "Circle Of Life", "/dir/index.html",
				"dcd98b7102dd2f0e8b11d0f600bfb0c093", "GET", "MD5");
		assertEquals("670fd8c2df070c60b045671b8b24ff02", auth.generateResponse());
	}

	@Test
	public void extractAddressDropsNamePortAndParameters() throws Exception {
		SipFactory factory = SipFactory.getInstance();
		// gov.nist selects the JAIN SIP reference implementation.
		factory.setPathName("gov.nist");
		MessageUtilities utilities = new MessageUtilities(factory, null);
		assertEquals("bob@example.com", utilities.extractAddress(factory.createAddressFactory()
				.createAddress("\"Bob B\" <sip:bob@example.com:5070;transport=udp>")));
	}
}
