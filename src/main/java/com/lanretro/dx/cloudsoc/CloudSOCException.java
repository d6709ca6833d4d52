/*
 * Unchecked exception that carries a message and an optional cause for failures in this package.
 */
package com.lanretro.dx.cloudsoc;

public class CloudSOCException extends RuntimeException {
	public CloudSOCException(String msg) {
		super(msg);
	}

	public CloudSOCException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
