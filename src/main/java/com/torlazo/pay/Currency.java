/*
 * Holds one currency's codes, exponent and relative rate, and converts amounts between currencies.
 * The conversions go through minor units (the amount scaled by 10^exponent) and the rate ratio of
 * the two currencies.
 */
package com.torlazo.pay;

import java.io.Serializable;
import java.math.BigDecimal;

public class Currency implements Serializable {
	static final long serialVersionUID = -2851560784052673916L;
    public static String currency_tab = "currency_tab";
	public String codechr = "";
	public String name = "";
	public String country = "";
	public int code = -1;
	public int rate = 0;
	public int exponent = 2;
	public long updated = 0;
	public Currency(){}
	public final String getCode(){
		if(code>-1)
		return String.valueOf(code);
		return null;
	}
	public final String getCodeCHR(){
		if(codechr!=null)
		return codechr;
		return null;
	}
	public final int getExponent(){
		return exponent;
	}
	public final String getName(){
		return name;
	}
	public final String getCountry(){
		return country;
	}
	public final int getRelRate(){
		return rate;
	}
	/**
	 * A zero rate on the other currency gives Infinity or NaN rather than an exception.
	 */
	public final static double getAbsRate(Currency current,Currency other){
		return ((double)current.rate)/other.rate;
	}
	public final static long toAnotherCurrency(Currency current,Currency other,long minoramount){
		// Multiplies before dividing to keep precision, and then truncates. For example, 1000
		// minor at exponent 2 and rate 2, converted to a currency with rate 1 and exponent 0,
		// gives 1000*2*1/100/1 = 20. A zero other.rate throws ArithmeticException, and large
		// amounts can overflow long.
		return (minoramount*((long)current.rate)* (long) Math.pow(10,other.exponent)) /(long)  Math.pow(10,current.exponent)/ other.rate;
	}
	public final static double toAnotherCurrency(Currency current,Currency other,double majoramount){
		return toMajorAmount(other,toAnotherCurrency(current,other,toMinorAmount(current,majoramount)));
	}
	/**
	 * Takes the amount as its shortest decimal form, so 0.29 with exponent 2 gives 29, and truncates
	 * toward zero, e.g. 1.999 with exponent 2 gives 199.
	 */
	public final static long toMinorAmount(Currency current,double majoramount){
		return BigDecimal.valueOf(majoramount).movePointRight(current.exponent).longValue();
	}
	public final static double toMajorAmount(Currency current,long minoramount){
		// For example, 1234 with exponent 2 gives 12.34.
		return minoramount/ Math.pow(10,current.exponent);
	}
}
