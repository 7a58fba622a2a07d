/*
 * A checked exception for timeouts, with an optional message.
 */
package com.torlazo.pay;

public class TimeOutException extends Exception {
	private static final long serialVersionUID = 242284109205934870L;
	public TimeOutException(){}
	public TimeOutException(String msg){
		super(msg);
	}
}
