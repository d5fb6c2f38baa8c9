package com.garvovia.control;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A phone as the page runs it: the stand-in browser started from
 * target/sip_call_signed.jar in its own process, the page's calls written to
 * its standard input, the callbacks and the log read from its output.
 */
class Phone implements AutoCloseable {

	static final String SERVER = "127.0.0.1";
	static final String PASSWORD = "secret";

	private static int phones;

	private final Process process;
	private final PrintWriter input;
	private final List<String> lines = new ArrayList<String>();
	/** Lines before this one have been matched already */
	private int cursor;

	Phone() throws Exception {
		process = new ProcessBuilder("java", "--limit-modules", "java.se", "-jar", "target/sip_call_signed.jar")
				.redirectErrorStream(true).start();
		input = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = out.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (Exception e) {
				// the process has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** A phone registered with the password as user@127.0.0.1. */
	static Phone registered(String user) throws Exception {
		Phone phone = new Phone();
		phone.page("readParams('" + SERVER + "', '" + user + "@" + SERVER + "', '" + PASSWORD
				+ "', 3600, false, 'phone', 'onEvent')");
		phone.expect("phone.onEvent(RegistrationEvent, 127.0.0.1, online)");
		return phone;
	}

	/** A call of the page, e.g. makeCall('bob@127.0.0.1', false, false). */
	void page(String call) {
		input.println(call);
	}

	/** Calls a method of the page and gives back what it returns. */
	String ask(String call) {
		page(call);
		return expect("-> ").substring(3);
	}

	/** Waits for the next line, after the last one matched, that contains text. */
	String expect(String text) {
		long end = System.currentTimeMillis() + 35000;
		synchronized (lines) {
			while (true) {
				for (int i = cursor; i < lines.size(); i++) {
					if (lines.get(i).contains(text)) {
						cursor = i + 1;
						return lines.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					fail("no line with <" + text + "> in:\n" + String.join("\n", lines.subList(cursor, lines.size())));
				}
				try {
					lines.wait(left);
				} catch (InterruptedException e) {
					fail("interrupted");
				}
			}
		}
	}

	/** Leaves the page (stop, destroy), waits for the process to end and keeps its output in target/. */
	public void close() throws Exception {
		input.close();
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
		synchronized (lines) {
			Files.write(Paths.get("target", "phone" + phones++ + ".log"), lines);
		}
	}
}
