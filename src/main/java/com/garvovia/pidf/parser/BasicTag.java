package com.garvovia.pidf.parser;

import org.w3c.dom.Element;

/**
 * The &lt;basic&gt; element of a status: "open" or "closed".
 */
public class BasicTag {

	/** The trimmed text of the element. */
	private String content;

	/**
	 * Reads the text of a &lt;basic&gt; element.
	 * @param element The &lt;basic&gt; element.
	 */
	BasicTag(Element element) {
		content = element.getTextContent().trim();
	}

	/**
	 * Gets the basic status.
	 * @return The trimmed text.
	 */
	public String getContent() {
		return content;
	}
}
