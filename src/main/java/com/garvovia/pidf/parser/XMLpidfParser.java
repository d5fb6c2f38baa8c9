package com.garvovia.pidf.parser;

import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a PIDF document (RFC 3863) into presence, tuple, status, basic
 * and note tags. Only elements of the PIDF namespace are read.
 */
public class XMLpidfParser {

	static Logger log = Logger.getLogger(XMLpidfParser.class);

	/** The PIDF namespace. */
	static final String PIDF_NS = "urn:ietf:params:xml:ns:pidf";

	/** Root tag of the last parsed document, null if parsing failed. */
	private PresenceTag presenceTag;

	/**
	 * Parses a PIDF document. A document that cannot be parsed is logged
	 * and leaves the presence tag null.
	 * @param pidf The PIDF document.
	 */
	public void parsePidfString(String pidf) {
		presenceTag = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			/* fatal errors are thrown and logged below instead of printed */
			builder.setErrorHandler(new DefaultHandler());
			Element root = builder.parse(
					new InputSource(new StringReader(pidf))).getDocumentElement();
			if (!isPidf(root, "presence")) {
				log.error("Not a PIDF document, root element is " + root.getTagName());
				return;
			}
			presenceTag = new PresenceTag(root);
		} catch (Exception e) {
			log.error("Could not parse PIDF document", e);
		}
	}

	/**
	 * Gets the root tag of the last parsed document.
	 * @return The presence tag, or null if the document could not be parsed.
	 */
	public PresenceTag getPresenceTag() {
		return presenceTag;
	}

	/**
	 * Gets the child elements of the PIDF namespace with a given local name.
	 * @param parent The parent element.
	 * @param name The local name.
	 * @return The matching children in document order.
	 */
	static LinkedList<Element> children(Element parent, String name) {
		LinkedList<Element> result = new LinkedList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && isPidf((Element) n, name)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/**
	 * Gets the first child element of the PIDF namespace with a given name.
	 * @param parent The parent element.
	 * @param name The local name.
	 * @return The first matching child, or null.
	 */
	static Element child(Element parent, String name) {
		return children(parent, name).peekFirst();
	}

	private static boolean isPidf(Element e, String name) {
		return PIDF_NS.equals(e.getNamespaceURI()) && name.equals(e.getLocalName());
	}
}
