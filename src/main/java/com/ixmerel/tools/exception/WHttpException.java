/*
 * Exception that carries an int code alongside the usual message and cause, with one constructor
 * for each combination of code, message and cause.
 */
package com.ixmerel.tools.exception;

public class WHttpException extends BaseException {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when a constructor without a code is used, so it cannot be told apart from an
	 * explicit code of 0.
	 */
	private int exceptionCode;

	public WHttpException() {
	}

	public WHttpException(String detailMessage) {
		super(detailMessage);
	}

	public WHttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WHttpException(Throwable throwable) {
		super(throwable);
	}

	public WHttpException(final int exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public WHttpException(final int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public WHttpException(final int exceptionCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.exceptionCode = exceptionCode;
	}

	public WHttpException(final int exceptionCode, Throwable throwable) {
		super(throwable);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return this.exceptionCode;
	}

}
