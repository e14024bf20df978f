/*
 * Represents a property-list false value: it always reports false, ignores both setters, and
 * writes itself as an empty false tag.
 */
package com.cynovik.plist.util;

public class False extends PListObject implements IPListSimpleObject<Boolean> {
	private static final long serialVersionUID = -8533886020773567552L;

	public False() {
		super();
		setType(PListObjectType.FALSE);
	}

	public Boolean getValue() {
		return false;
	}

	public void setValue(Boolean value) {}
	public void setValue(String value) {}

	public String getPListString() {
		return "<false />\n";
	}
}
