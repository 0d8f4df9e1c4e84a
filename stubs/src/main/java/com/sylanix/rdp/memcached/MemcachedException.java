// Stand-in for the maker's platform cache exception, written from its callers in this tree.
package com.sylanix.rdp.memcached;

public class MemcachedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MemcachedException(String message, Throwable cause) {
		super(message, cause);
	}
}
