package com.ixmerel.tools.exception;

/**
 * Base of the library's checked exceptions (HTTP and database).
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException() {
	}

	public BaseException(String detailMessage) {
		super(detailMessage);
	}

	public BaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BaseException(Throwable throwable) {
		super(throwable);
	}
}
