/*
 * Kinds of plist element; DATE and DATA also tag PListString objects.
 */
package com.cynovik.plist.util;

public enum PListObjectType {
	TRUE, FALSE, STRING, INTEGER, REAL, DICT, ARRAY, DATE, DATA
}
