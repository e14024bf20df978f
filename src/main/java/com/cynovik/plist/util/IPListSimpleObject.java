package com.cynovik.plist.util;

public interface IPListSimpleObject<E> {
	E getValue();

	void setValue(E value);

	/** Sets the value from the text of the element. */
	void setValue(String value);
}
