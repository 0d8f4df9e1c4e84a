// Stand-in for the maker's platform exception, written from its callers in this tree.
package com.sylanix.rdp.common.exception;

public class RDPRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RDPRuntimeException(String message) {
		super(message);
	}

	public RDPRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
