/*
 * Feeds XML property-list bodies through PListParser.parse and checks the object tree it builds.
 * The tests cover each element kind, nesting with document order, lenient typed lookups on a dict,
 * array and string roots, writing a tree back to text, and the errors on malformed input. Every
 * test goes through root, which wraps the body in the shared XML header and plist element, so each
 * test body holds only the root object.
 */
package com.cynovik.plist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.Test;
import org.xml.sax.SAXException;

public class PListParserTest {
	/**
	 * Declaration, doctype and opening plist element that every body is placed after; root appends
	 * the closing tag.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n";

	/**
	 * Encodes the wrapped document as UTF-8, the encoding the declaration names; parse errors
	 * propagate unchanged, which malformedDocumentsThrow relies on.
	 */
	private static PListObject root(String body) throws Exception {
		return PListParser.parse(new ByteArrayInputStream((HEAD + body + "</plist>").getBytes(StandardCharsets.UTF_8)))
				.getRootElement();
	}

	@Test
	public void parsesEachElementKind() throws Exception {
		// One entry per element kind; the escaped ampersand, the self-closing string and the real
		// padded with spaces show how text content is unescaped, defaulted and accepted before
		// conversion.
		PListDict d = (PListDict) root("<dict>\n"
				+ "  <key>s</key><string>a &amp; b</string>\n"
				+ "  <key>empty</key><string/>\n"
				+ "  <key>i</key><integer>-42</integer>\n"
				+ "  <key>r</key><real> 47.5 </real>\n"
				+ "  <key>t</key><true/>\n"
				+ "  <key>f</key><false/>\n"
				+ "  <key>d</key><date>2020-01-02T03:04:05Z</date>\n"
				+ "  <key>b</key><data>AAEC</data>\n"
				+ "</dict>\n");
		assertEquals(8, d.size());
		assertEquals("a & b", d.getConfiguration("s").getValue());
		// An empty string element yields an empty value, not null.
		assertEquals("", d.getConfiguration("empty").getValue());
		assertEquals(Integer.valueOf(-42), ((PListInteger) d.getConfigurationObject("i")).getValue());
		// The real is read as a float, and a delta of 0 demands the exact value, which 47.5 has in
		// binary.
		assertEquals(47.5f, ((PListReal) d.getConfigurationObject("r")).getValue(), 0f);
		assertTrue(d.getConfigurationObject("t") instanceof True);
		assertTrue(d.getConfigurationObject("f") instanceof False);
		// Date and data keep their own element type, yet getConfiguration still hands back their
		// raw text unchanged.
		assertEquals(PListObjectType.DATE, d.getConfigurationObject("d").getType());
		assertEquals("2020-01-02T03:04:05Z", d.getConfiguration("d").getValue());
		assertEquals(PListObjectType.DATA, d.getConfigurationObject("b").getType());
		assertEquals("AAEC", d.getConfiguration("b").getValue());
	}

	@Test
	public void keepsNestingAndDocumentOrder() throws Exception {
		// The keys are out of alphabetical order (z, list, a), so the iteration below proves
		// values come back in document order, not sorted.
		PListDict d = (PListDict) root("<dict>"
				+ "<key>z</key><string>first</string>"
				+ "<key>list</key><array><integer>1</integer><dict><key>k</key><string>v</string></dict><array/></array>"
				+ "<key>a</key><string>last</string>"
				+ "</dict>");
		Iterator<PListObject> values = d.values().iterator();
		assertEquals("first", values.next().toString());
		PListArray list = (PListArray) values.next();
		assertEquals("last", values.next().toString());
		// assertSame: the typed lookup returns the very object held in the dict.
		assertSame(list, d.getConfigurationArray("list"));
		assertEquals(3, list.size());
		assertEquals("v", ((PListDict) list.get(1)).getConfiguration("k").getValue());
		// A self-closing array becomes an empty array rather than null.
		assertEquals(0, ((PListArray) list.get(2)).size());
		// Absent keys give null from both the typed and the untyped lookup, without throwing.
		assertNull(d.getConfigurationArray("missing"));
		assertNull(d.getConfigurationObject("missing"));
	}

	@Test
	public void lenientLookups() throws Exception {
		PListDict d = (PListDict) root("<dict><key>i</key><integer>7</integer><key>r</key><real>1.25</real>"
				+ "<key>t</key><true/><key>f</key><false/><key>n</key><string>12</string>"
				+ "<key>x</key><string>abc</string><key>sub</key><dict/></dict>");
		// getConfiguration renders numbers and booleans as strings; booleans come out capitalised.
		assertEquals("7", d.getConfiguration("i").getValue());
		assertEquals("1.25", d.getConfiguration("r").getValue());
		assertEquals("True", d.getConfiguration("t").getValue());
		assertEquals("False", d.getConfiguration("f").getValue());
		assertNull(d.getConfiguration("missing"));
		// A nested dict has no string form, so it yields null just like a missing key.
		assertNull(d.getConfiguration("sub"));
		PListString def = new PListString("default");
		// The default comes back as the same instance when the key is absent and is ignored when
		// the key is present.
		assertSame(def, d.getConfigurationWithDefault("missing", def));
		assertEquals("abc", d.getConfigurationWithDefault("x", def).getValue());

		assertEquals(Integer.valueOf(7), d.getConfigurationInteger("i").getValue());
		// getConfigurationInteger parses a numeric string; a non-numeric string or an absent key
		// gives null instead of throwing.
		assertEquals(Integer.valueOf(12), d.getConfigurationInteger("n").getValue());
		assertNull(d.getConfigurationInteger("x"));
		assertNull(d.getConfigurationInteger("missing"));
	}

	@Test
	public void arrayAndStringRoots() throws Exception {
		// The root need not be a dict, and a real written without a fraction, such as 2, still
		// parses.
		PListArray a = (PListArray) root("<array><string>x</string><real>2</real></array>");
		assertEquals(2, a.size());
		assertEquals("x", a.get(0).toString());
		// toString of a string object is its text.
		assertEquals("OK", root("<string>OK</string>").toString());
	}

	@Test
	public void writesPListString() throws Exception {
		// Escaped key and string, one of each scalar kind, and booleans written with a space
		// before the slash, with one newline after each element. This is the exact layout
		// getPListString produces, so the round trip must match character for character; the date
		// text is kept verbatim even though it is not a full timestamp.
		String body = "<dict>\n<key>a&lt;b</key>\n<array>\n<string>x &amp; y</string>\n<integer>3</integer>\n"
				+ "<real>1.5</real>\n<true />\n<false />\n<date>2020</date>\n</array>\n</dict>\n";
		assertEquals(body, root(body).getPListString());
	}

	@Test
	public void malformedDocumentsThrow() throws Exception {
		// Each body breaks one rule; the empty one leaves the plist element with no root object.
		String[] bad = {
				"<dict><key>a</key><string>b</dict>",            // not well-formed
				"<dict><key>a</key></dict>",                     // key without value
				"<dict><string>b</string></dict>",               // value without key
				"<array><integer>one</integer></array>",         // bad number
				"<array><foo/></array>",                         // unknown element
				"",                                              // no root object
		};
		for (String body : bad) {
			// Either SAXException or IOException counts as rejection; fail fires only when a body
			// parses.
			try {
				root(body);
				fail("accepted: " + body);
			} catch (SAXException | IOException expected) {
				// the error path
			}
		}
	}
}
