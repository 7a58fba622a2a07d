/*
 * Turns response codes into text from a properties file and derives a transaction condition code.
 * The constructor loads the file and an optional UNKNOWN fallback text. getString looks up codes,
 * and getCondition picks a condition from the transaction's fields.
 */
package com.torlazo.pay;

import com.torlazo.ISO8583.Utils;

import java.io.FileInputStream;
import java.util.Properties;

public class CodeMapper {
	Properties codeproperties = null;
	String unknown = "declined, unknown action code";
	public CodeMapper(String mapfile) throws Exception{
		codeproperties = new Properties();
		try (FileInputStream in = new FileInputStream(mapfile)) {
			codeproperties.load(in);
		}
		unknown = codeproperties.getProperty("UNKNOWN",unknown);
	}
	/**
	 * Anything from the first ':' onward is kept and appended to the result. For example, "05:x"
	 * looks up "05" and returns its text followed by ":x". An unmapped code returns the unknown
	 * text plus a space and the code.
	 */
	public String getString(String code) {
		String extra = "";
		if (code.indexOf(':')>=0) {
			extra = code.substring(code.indexOf(':'));
			code = code.substring(0,code.indexOf(':'));
		}
		return codeproperties.getProperty(code,unknown+" "+code)+extra;
	}
	public static String getCondition(Transaction tr) {
		// An explicit condition_code always wins over the derived value.
		if (tr.condition_code!=null)return tr.condition_code;
		// Non-ecommerce merchants are classed by card entry: a PAN with track2 counts as card
		// reader, and a PAN alone counts as manual. The authorisation kind depends on an approval
		// code being present and Utils.isApproved accepting the response. With no PAN the result
		// is "0".
		if (tr.merchant.stype!=Merchant.ECOMMERCE) {
			if (tr.card.getPan()!=null && tr.card.getPan().length()>0
					&& tr.card.getTrack2()!=null && tr.card.getTrack2().length()>0) {
				if (tr.apprcode!=null && Utils.isApproved(tr.respcode,tr.isover)) return Transaction.PAN_CARDREADER_AUTH_MESSAGE;
				else return Transaction.PAN_CARDREADER_AUTH_MANUAL;
			}
			else if (tr.card.getPan()!=null && tr.card.getPan().length()>0
					&& (tr.card.getTrack2()==null || tr.card.getTrack2().length()<1)) {
				if (tr.apprcode!=null && Utils.isApproved(tr.respcode,tr.isover)) return Transaction.PAN_MANUAL_AUTH_MESSAGE;
				else return Transaction.PAN_MANUAL_AUTH_MANUAL;
			}
			else return "0";
		}
		else {
			// Ecommerce is classed by whether the scheme is "https", ignoring case.
			if (tr.scheme!=null && tr.scheme.equalsIgnoreCase("https")) return Transaction.ET_SECURE;
			else return Transaction.ET_NON_SECURE;
		}
	}
}
