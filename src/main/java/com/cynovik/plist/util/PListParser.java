/*
 * Turns an XML property list into a PList object tree through a SAX handler. parse sets up the
 * reader, and Handler builds the tree as events arrive: opening a dict or array pushes a
 * container, and each closing value element creates a leaf that add attaches to the innermost open
 * container, or makes the root when none is open. Element text is gathered between events, and the
 * pending dict key is saved per container so nested keys do not overwrite outer ones.
 */
package com.cynovik.plist.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Reads an XML property list (Apple plist 1.0) into the PList object model. */
public class PListParser {

	private PListParser() {}

	/**
	 * Parses a property list. The DOCTYPE's DTD is never fetched.
	 *
	 * @throws SAXException if the document is not well-formed or not a property list
	 * @throws IOException  if the stream cannot be read
	 */
	public static PList parse(InputStream in) throws IOException, SAXException {
		// A new Handler per call holds all parse state, so separate parse calls share nothing.
		Handler handler = new Handler();
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// Every external entity, the DTD included, resolves to empty input, so nothing is
			// fetched for it.
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler); // throws on fatal errors without printing them
			reader.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			// Wrapped so callers deal only with the two declared exceptions.
			throw new SAXException(e);
		}
		// A plist element with no value inside leaves root unset.
		if (handler.root == null)
			throw new SAXException("empty property list");
		return new PList(handler.root);
	}

	private static class Handler extends DefaultHandler {
		/** Open dicts and arrays, and for each the dict key it will be stored under. */
		private final List<PListObject> containers = new ArrayList<>();
		private final List<String> containerKeys = new ArrayList<>();
		/**
		 * Text of the current element; it is cleared at each start and end so whitespace between
		 * elements does not leak into values.
		 */
		private final StringBuilder text = new StringBuilder();
		/**
		 * Key from the last key element, waiting for its value in the innermost dict; null when
		 * none is pending.
		 */
		private String key;
		private PListObject root;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Drops text seen before this tag, such as indentation.
			text.setLength(0);
			if ("dict".equals(qName) || "array".equals(qName)) {
				containers.add("dict".equals(qName) ? new PListDict() : new PListArray());
				// Saves the outer dict's pending key; the new container is stored under it when it
				// closes.
				containerKeys.add(key);
				// Cleared so the new container starts with no pending key.
				key = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may split one element's text into several chunks, so they are appended.
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String value = text.toString();
			text.setLength(0);
			try {
				switch (qName) {
					case "plist":
						return;
					case "key":
						// A key must sit directly in a dict and must not follow another key that
						// has no value yet.
						if (!(current() instanceof PListDict) || key != null)
							throw new SAXException("misplaced <key> " + value);
						key = value;
						return;
					case "dict":
					case "array":
						PListObject done = containers.remove(containers.size() - 1);
						if (done instanceof PListDict && key != null)
							throw new SAXException("key without value: " + key);
						// Restores the parent's pending key before add uses it: for key "a"
						// followed by a dict, the inner dict is stored under "a".
						key = containerKeys.remove(containerKeys.size() - 1);
						add(done);
						return;
					case "string":
						add(new PListString(value));
						return;
					case "date":
					case "data":
						// Date and data text is kept unparsed; only the type changes, so output
						// writes the same tag back.
						PListString s = new PListString(value);
						s.setType("date".equals(qName) ? PListObjectType.DATE : PListObjectType.DATA);
						add(s);
						return;
					case "integer":
						PListInteger i = new PListInteger();
						i.setValue(value);
						add(i);
						return;
					case "real":
						PListReal r = new PListReal();
						r.setValue(value);
						add(r);
						return;
					case "true":
						// True and false are empty elements, so any text they hold is ignored.
						add(new True());
						return;
					case "false":
						add(new False());
						return;
					default:
						throw new SAXException("unknown element <" + qName + ">");
				}
			} catch (NumberFormatException e) {
				// Only the integer and real setters throw this here.
				throw new SAXException("bad number in <" + qName + ">: " + value);
			}
		}

		private PListObject current() {
			// Null at top level, before the first container opens or after the last one closes.
			return containers.isEmpty() ? null : containers.get(containers.size() - 1);
		}

		private void add(PListObject value) throws SAXException {
			PListObject parent = current();
			if (parent instanceof PListDict) {
				if (key == null)
					throw new SAXException("dict value without key");
				((PListDict) parent).putConfig(key, value);
				// Each dict value uses up the pending key, so the next value needs a new key.
				key = null;
			} else if (parent instanceof PListArray) {
				((PListArray) parent).add(value);
			} else if (root == null) {
				// The first top-level value becomes the root, whether a container or a lone simple
				// value such as a string.
				root = value;
			} else {
				throw new SAXException("more than one root object");
			}
		}
	}
}
