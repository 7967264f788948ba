package com.ixmerel.tools.exception;

/**
 * Thrown by DbUtils when a statement or a mapping fails.
 */
public class DbException extends BaseException {
	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
