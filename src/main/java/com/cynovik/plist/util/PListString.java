/*
 * Holds the text of string, date and data elements; the type set on the object picks the tag that
 * getPListString writes, and output is XML-escaped.
 */
package com.cynovik.plist.util;

/** A &lt;string&gt;; also holds the text of &lt;date&gt; and &lt;data&gt; (type DATE / DATA). */
public class PListString extends PListObject implements IPListSimpleObject<String> {
	private static final long serialVersionUID = -2364857103412996211L;

	private String value;

	public PListString() {
		// Starts from an empty string rather than null.
		this("");
	}

	public PListString(String value) {
		super();
		setType(PListObjectType.STRING);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}

	public String getPListString() {
		// The tag is the lower-cased type name, e.g. DATE gives "date"; the ROOT locale keeps the
		// result the same whatever the device language.
		String tag = getType().name().toLowerCase(java.util.Locale.ROOT);
		return "<" + tag + ">" + escape(value) + "</" + tag + ">\n";
	}

	static String escape(String text) {
		// The ampersand is replaced first, so the ampersands added by the later replacements are
		// not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
