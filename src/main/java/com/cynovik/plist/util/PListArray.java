/*
 * Holds an ordered list of plist objects and writes them back as an array element, with each
 * child's own XML between the tags in insertion order.
 */
package com.cynovik.plist.util;

import java.util.ArrayList;
import java.util.List;

public class PListArray extends PListObject {
	private static final long serialVersionUID = 7964415338570236925L;

	private final List<PListObject> items = new ArrayList<>();

	public PListArray() {
		super();
		setType(PListObjectType.ARRAY);
	}

	public int size() {
		return items.size();
	}

	public PListObject get(int index) {
		return items.get(index);
	}

	public void add(PListObject item) {
		items.add(item);
	}

	public String getPListString() {
		StringBuilder sb = new StringBuilder("<array>\n");
		// Each child's text already ends with a newline, so no separator is added.
		for (PListObject item : items)
			sb.append(item.getPListString());
		return sb.append("</array>\n").toString();
	}
}
