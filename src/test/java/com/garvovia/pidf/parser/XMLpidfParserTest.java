/*
 * Checks that XMLpidfParser, given a whole PIDF document as one string, builds a PresenceTag tree
 * whose entity, tuple status and notes match the XML. Each test builds its document from HEAD,
 * which leaves the presence start tag open so that a test can add namespaces and the entity
 * attribute.
 */
package com.garvovia.pidf.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLpidfParserTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" ";

	private static PresenceTag parse(String pidf) {
		XMLpidfParser parser = new XMLpidfParser();
		parser.parsePidfString(pidf);
		return parser.getPresenceTag();
	}

	@Test
	public void noteInsideStatus() {
		PresenceTag presence = parse(HEAD + "entity=\"pres:alice@example.com\">"
				+ "<tuple id=\"t1\"><status><basic> open </basic>"
				+ "<note>Busy</note></status></tuple></presence>");
		// The pres: scheme is expected to be dropped from the entity.
		assertEquals("alice@example.com", presence.getEntity());
		TupleTag tuple = presence.getTupleTags().getFirst();
		// The padded basic text is expected back trimmed.
		assertEquals("open", tuple.getStatusTag().getBasicTag().getContent());
		assertEquals("Busy", tuple.getStatusTag().getNoteTag().getContent());
		// A note inside status belongs only to the status, not to the tuple's notes.
		assertTrue(tuple.getNoteTags().isEmpty());
	}

	@Test
	public void noteUnderTupleAndClosed() {
		PresenceTag presence = parse(HEAD + "xmlns:x=\"urn:example:other\" "
				+ "entity=\"sip:bob@example.org\"><tuple id=\"a\"><status>"
				+ "<basic>closed</basic><x:note>other</x:note></status>"
				+ "<note>Away</note></tuple></presence>");
		assertEquals("bob@example.org", presence.getEntity());
		TupleTag tuple = presence.getTupleTags().getFirst();
		assertEquals("closed", tuple.getStatusTag().getBasicTag().getContent());
		// x:note is in another namespace, so it must not count as the status note.
		assertNull(tuple.getStatusTag().getNoteTag());
		assertEquals("Away", tuple.getNoteTags().getFirst().getContent());
	}
}
