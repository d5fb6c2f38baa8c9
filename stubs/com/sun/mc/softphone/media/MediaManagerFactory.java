/*
 * Small stand-in for the outside media engine's factory (no registry serves
 * that engine). Written from the applet's calls in Controller.
 */
package com.sun.mc.softphone.media;

/**
 * Hands out media managers: the one manager of this program, or a new
 * separate one (used for the call of a transfer).
 */
public class MediaManagerFactory {

	private static MediaManager instance = null;

	/** returns the one media manager of this program */
	public static MediaManager getInstance() {
		return getInstance(true);
	}

	/**
	 * @param singleton true for the one manager of this program,
	 *                  false for a new separate manager
	 */
	public static synchronized MediaManager getInstance(boolean singleton) {
		if (!singleton) {
			return new MediaManager();
		}
		if (instance == null) {
			instance = new MediaManager();
		}
		return instance;
	}
}
