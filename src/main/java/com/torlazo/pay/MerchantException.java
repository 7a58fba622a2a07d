/*
 * A checked exception for merchant-related errors, with an optional message.
 */
package com.torlazo.pay;

public class MerchantException extends Exception {
	private static final long serialVersionUID = -1260889798397040333L;
	public MerchantException(){}
	public MerchantException(String msg){
		super(msg);
	}
}
