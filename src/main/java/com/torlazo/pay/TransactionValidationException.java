package com.torlazo.pay;

/**
 * an exception thrown when the transaction is invalid
 */

public class TransactionValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so methods may throw it without declaring it.
	 */
	public TransactionValidationException() {
		super();
	}

	public TransactionValidationException(String msg) {
		super(msg);
	}
}
