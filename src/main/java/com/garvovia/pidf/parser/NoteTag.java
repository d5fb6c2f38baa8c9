package com.garvovia.pidf.parser;

import org.w3c.dom.Element;

/**
 * A &lt;note&gt; element: free text about the presence.
 */
public class NoteTag {

	/** The trimmed text of the element. */
	private String content;

	/**
	 * Reads the text of a &lt;note&gt; element.
	 * @param element The &lt;note&gt; element.
	 */
	NoteTag(Element element) {
		content = element.getTextContent().trim();
	}

	/**
	 * Gets the note.
	 * @return The trimmed text.
	 */
	public String getContent() {
		return content;
	}
}
