package com.cynovik.plist.util;

import java.io.Serializable;

public abstract class PListObject implements Serializable {
	private static final long serialVersionUID = 3417729180520514331L;

	private PListObjectType type;

	public PListObject() {}

	public PListObjectType getType() {
		return type;
	}

	public void setType(PListObjectType type) {
		this.type = type;
	}

	/** The object as plist XML: its element followed by a newline. */
	public abstract String getPListString();
}
