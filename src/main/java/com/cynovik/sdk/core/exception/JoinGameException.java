/*
 * Checked exception that carries a property-list dictionary in its public final result field.
 */
package com.cynovik.sdk.core.exception;

import com.cynovik.plist.util.PListDict;

public final class JoinGameException extends Exception {
	public final PListDict result;

	public JoinGameException(final PListDict result) {
		this.result = result;
	}
}
