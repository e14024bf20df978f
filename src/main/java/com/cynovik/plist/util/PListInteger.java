/*
 * Holds a plist integer as a boxed Integer, either set directly or parsed from element text, and
 * writes it back as an integer element.
 */
package com.cynovik.plist.util;

public class PListInteger extends PListObject implements IPListSimpleObject<Integer> {
	private static final long serialVersionUID = 5528617367204917452L;

	private Integer value;

	public PListInteger() {
		super();
		setType(PListObjectType.INTEGER);
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	/** @throws NumberFormatException if the text is not a decimal integer */
	public void setValue(String value) {
		// Trimming lets whitespace around the element text parse; PListParser turns a
		// NumberFormatException into a SAXException.
		this.value = Integer.valueOf(value.trim());
	}

	public String getPListString() {
		return "<integer>" + value + "</integer>\n";
	}
}
