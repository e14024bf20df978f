/*
 * Wraps the single top-level object that PListParser builds from a document.
 */
package com.cynovik.plist.util;

/** A parsed property-list document. */
public class PList {
	private final PListObject root;

	public PList(PListObject root) {
		this.root = root;
	}

	public PListObject getRootElement() {
		return root;
	}
}
