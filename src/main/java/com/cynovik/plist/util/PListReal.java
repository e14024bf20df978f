/*
 * Holds a plist real as a single-precision Float and writes it back as a real element.
 */
package com.cynovik.plist.util;

public class PListReal extends PListObject implements IPListSimpleObject<Float> {
	private static final long serialVersionUID = -1836306581743092640L;

	private Float value;

	public PListReal() {
		super();
		setType(PListObjectType.REAL);
	}

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}

	/** @throws NumberFormatException if the text is not a number */
	public void setValue(String value) {
		// Float.valueOf also accepts forms such as "NaN" or "1e3"; surrounding whitespace is
		// trimmed first.
		this.value = Float.valueOf(value.trim());
	}

	public String getPListString() {
		// Uses Float's text form, so 1e10 is written as "1.0E10".
		return "<real>" + value + "</real>\n";
	}
}
