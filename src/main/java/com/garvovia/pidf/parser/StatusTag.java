package com.garvovia.pidf.parser;

import org.w3c.dom.Element;

/**
 * The &lt;status&gt; element of a tuple.
 */
public class StatusTag {

	/** The &lt;basic&gt; status, or null. */
	private BasicTag basicTag;

	/** A &lt;note&gt; inside the status, or null. */
	private NoteTag noteTag;

	/**
	 * Reads the basic status and the note of a &lt;status&gt; element.
	 * @param element The &lt;status&gt; element.
	 */
	StatusTag(Element element) {
		Element basic = XMLpidfParser.child(element, "basic");
		if (basic != null) {
			basicTag = new BasicTag(basic);
		}
		Element note = XMLpidfParser.child(element, "note");
		if (note != null) {
			noteTag = new NoteTag(note);
		}
	}

	/**
	 * Gets the basic status.
	 * @return The basic tag, or null if there is none.
	 */
	public BasicTag getBasicTag() {
		return basicTag;
	}

	/**
	 * Gets the note inside the status.
	 * @return The note tag, or null if there is none.
	 */
	public NoteTag getNoteTag() {
		return noteTag;
	}
}
