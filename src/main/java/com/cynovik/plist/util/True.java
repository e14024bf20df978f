package com.cynovik.plist.util;

public class True extends PListObject implements IPListSimpleObject<Boolean> {
	private static final long serialVersionUID = 6127803473624815036L;

	public True() {
		super();
		setType(PListObjectType.TRUE);
	}

	public Boolean getValue() {
		return true;
	}

	/**
	 * Both setters are ignored; the value stays true whatever is passed.
	 */
	public void setValue(Boolean value) {}
	public void setValue(String value) {}

	public String getPListString() {
		return "<true />\n";
	}
}
