package com.garvovia.pidf.parser;

import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * The &lt;presence&gt; element of a PIDF document.
 */
public class PresenceTag {

	/** The presentity as "user@host". */
	private String entity;

	/** The tuples of the document. */
	private LinkedList<TupleTag> tupleTags = new LinkedList<TupleTag>();

	/**
	 * Reads the entity and the tuples of a &lt;presence&gt; element.
	 * @param element The &lt;presence&gt; element.
	 */
	PresenceTag(Element element) {
		entity = element.getAttribute("entity").trim();
		for (String scheme : new String[] {"pres:", "sip:"}) {
			if (entity.regionMatches(true, 0, scheme, 0, scheme.length())) {
				entity = entity.substring(scheme.length());
			}
		}
		for (Element tuple : XMLpidfParser.children(element, "tuple")) {
			tupleTags.add(new TupleTag(tuple));
		}
	}

	/**
	 * Gets the presentity without its URI scheme.
	 * @return The entity as "user@host".
	 */
	public String getEntity() {
		return entity;
	}

	/**
	 * Gets the tuples in document order.
	 * @return The tuple tags.
	 */
	public LinkedList<TupleTag> getTupleTags() {
		return tupleTags;
	}
}
