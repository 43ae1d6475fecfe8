/*
 * Unchecked exception with its own cause field, which initCause refuses to replace once it is set;
 * only the message constructor logs under the MOSQUITO tag.
 */
package org.fenvarel.mqtt.android.lib;

import android.util.Log;

class MosquitoException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private Throwable cause = null;

	public MosquitoException() {
		super();
	}

	public MosquitoException(String message) {
		super(message);
		Log.e("MOSQUITO", message);
	}

	public MosquitoException(Throwable throwable) {
		// The message is the cause's toString, or null when no cause is given.
		super(throwable == null ? null : throwable.toString());
		this.cause = throwable;
	}

	@Override
	public Throwable getCause() {
		return this.cause;
	}

	@Override
	public Throwable initCause(Throwable throwable) {
		if (this.cause != null)
			throw new IllegalStateException();
		if (throwable == this)
			throw new IllegalArgumentException();

		this.cause = throwable;
		return this;
	}
}
