/*
 * One shared instance holds the credentials and challenge last given to initialize, and
 * generateResponse hashes them with the algorithm named there. Initialize must therefore come
 * before each response, and each later call replaces the values for every caller.
 */
package com.garvovia.protocol.sip;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Computes the digest response of RFC 2617 without qop:
 * MD5(HA1:nonce:HA2), HA1 = MD5(username:realm:password), HA2 = MD5(method:uri).
 */
public class AuthUtilities {

	static Logger log = Logger.getLogger(AuthUtilities.class);

	private static AuthUtilities instance = null;

	private String realm;
	private String username;
	private String password;
	private String uri;
	private String nonce;
	private String method;
	private String algorithm;

	/**
	 * Created lazily on the first call; synchronized so concurrent first calls still share one
	 * object.
	 */
	public static synchronized AuthUtilities getInstance() {
		if (instance == null) {
			instance = new AuthUtilities();
		}
		return instance;
	}

	/** Stores the credentials and the challenge for the next response. */
	public void initialize(String realm, String username, String password,
			String uri, String nonce, String method, String algorithm) {
		this.realm = realm;
		this.username = username;
		this.password = password;
		this.uri = uri;
		this.nonce = nonce;
		this.method = method;
		this.algorithm = algorithm;
	}

	/** @return the digest response, lower-case hex */
	public String generateResponse() {
		String ha1 = hash(username + ":" + realm + ":" + password);
		String ha2 = hash(method + ":" + uri);
		return hash(ha1 + ":" + nonce + ":" + ha2);
	}

	private String hash(String data) {
		try {
			// The algorithm name goes straight to MessageDigest, so "MD5" yields 16 bytes; an
			// unknown name is logged and rethrown unchecked.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 and padding to two digits turns byte -1 into "ff" and 5 into
				// "05", so each byte gives exactly two characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			log.error("Digest algorithm " + algorithm + " is not available", e);
			throw new IllegalStateException(e);
		}
	}
}
