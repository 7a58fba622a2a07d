/*
 * Checked exception for transaction errors, thrown for example when Transaction's amount setters
 * reject an amount string.
 */
package com.torlazo.pay;

public class TransactionException extends Exception {

	private static final long serialVersionUID = -7583133130812655538L;

	public TransactionException() {
		super();
	}
	
	public TransactionException(String msg) {
		super(msg);
	}
	
	public TransactionException(String msg, Exception cause) {
		super(msg, cause);
	}

}
