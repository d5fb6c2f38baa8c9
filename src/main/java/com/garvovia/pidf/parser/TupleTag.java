package com.garvovia.pidf.parser;

import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * A &lt;tuple&gt; element of a PIDF document.
 */
public class TupleTag {

	/** The &lt;status&gt; of the tuple, or null. */
	private StatusTag statusTag;

	/** The &lt;note&gt; elements directly under the tuple. */
	private LinkedList<NoteTag> noteTags = new LinkedList<NoteTag>();

	/**
	 * Reads the status and the notes of a &lt;tuple&gt; element.
	 * @param element The &lt;tuple&gt; element.
	 */
	TupleTag(Element element) {
		Element status = XMLpidfParser.child(element, "status");
		if (status != null) {
			statusTag = new StatusTag(status);
		}
		for (Element note : XMLpidfParser.children(element, "note")) {
			noteTags.add(new NoteTag(note));
		}
	}

	/**
	 * Gets the status of the tuple.
	 * @return The status tag, or null if the tuple has none.
	 */
	public StatusTag getStatusTag() {
		return statusTag;
	}

	/**
	 * Gets the notes directly under the tuple.
	 * @return The note tags, empty if there are none.
	 */
	public LinkedList<NoteTag> getNoteTags() {
		return noteTags;
	}
}
