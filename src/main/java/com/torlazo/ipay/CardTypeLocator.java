/*
 * Declares how a card number is mapped to one of a fixed set of card-type names, plus a
 * string-keyed property store read and written through setProperty and getProperty.
 */
package com.torlazo.ipay;

public interface CardTypeLocator {
	public interface CardType {
		public static final String VISA="VISA";
		public static final String VISAElectron="VISAElectron";
		public static final String MasterCard="MasterCard";
		public static final String Maestro="Maestro";
		public static final String JCB="JCB";
		public static final String DinersClub="DinersClub";
		public static final String AmericanExpress="AmericanExpress";
		public static final String Discovery="Discovery";
		/**
		 * The two fallback names hold values that differ from their field names: "OTHER" and
		 * "UNKNOWN".
		 */
		public static final String XOTHER="OTHER";
		public static final String XUNKNOWN="UNKNOWN";
	}
	public void setProperty(String key, Object value);

	public Object getProperty(String key);

	public String locateCardType(String pan) throws Exception;

}
