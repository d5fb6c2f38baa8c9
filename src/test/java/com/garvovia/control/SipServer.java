package com.garvovia.control;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that run against kamailio with stubs/kamailio.cfg on
 * 127.0.0.1:5060, started before them and stopped after; its log is in
 * target/kamailio.log.
 */
public abstract class SipServer {

	private static Process process;

	@BeforeClass
	public static void start() throws Exception {
		process = new ProcessBuilder("kamailio", "-f", "stubs/kamailio.cfg", "-DD", "-E")
				.redirectErrorStream(true).redirectOutput(new File("target/kamailio.log")).start();
		for (int i = 0; i < 100 && process.isAlive(); i++) {
			if (listening()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("kamailio did not start, see target/kamailio.log");
	}

	/** Stops kamailio and waits until its children have let the port go. */
	@AfterClass
	public static void stop() throws Exception {
		process.destroy();
		process.waitFor();
		for (int i = 0; i < 100 && listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening() throws Exception {
		try (DatagramSocket probe = new DatagramSocket(5060, InetAddress.getByName("127.0.0.1"))) {
			return false;
		} catch (SocketException inUse) {
			return true;
		}
	}
}
