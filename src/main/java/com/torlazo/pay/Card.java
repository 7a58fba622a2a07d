/*
 * Holds one payment card's data, taken either from keyed fields or from magnetic-stripe track
 * strings, and checks it. The accessors prefer the explicit pan and expdate fields and fall back
 * to parsing track2. The static verify methods return numeric codes that index the panError,
 * trackError and expdateError message arrays. The brand strings map to the int constants declared
 * further down.
 */
package com.torlazo.pay;

import com.torlazo.util.Padder;

import java.util.Calendar;
import java.util.TimeZone;

public class Card {
	public String pan = null;
	private String track1 = null;
	private String track2 = null;
	public String trackdata = null;
	public Integer seqNo = null;
	public String checkdigits = null;
	public String expdate = null;
	public String expMonth = null;
	public String expYear = null;
	public String brand = null;
	public String name = null;
	public String cvv2 = null;
	public int batch_id = 0;
	/**
	 * Starts at 1, the same value as ENABLED.
	 */
	public int status = 1;

	public Card() {
	}

	public Card(String _pan, String _tr1, String _tr2, String _exp,
			String _cvv2, String _brand, String _name, int _batch_id) {
		this.pan = _pan;
		this.track1 = _tr1;
		setTrack2(_tr2);
		this.expdate = _exp;
		this.cvv2 = _cvv2;
		this.brand = _brand;
		this.name = _name;
		this.batch_id = _batch_id;
	}

	/**
	 * An empty pan counts as absent, so a track2 PAN is used when pan is "" as well as when it is
	 * null.
	 */
	public final String getPan() {
		String rc = null;
		if (pan != null && pan.length() > 0)
			return pan;
		if (track2 != null)
			return getPanFromTrack2(track2);
		return rc;
	}

	public final String getCVV2() {
		String rc = null;
		if (cvv2 != null && cvv2.length() > 0)
			return cvv2;
		return rc;
	}

	public final int getBrandId() {
		return getBrandId(brand);
	}

	/**
	 * Three spellings map to MASTERCARD, and the match ignores case. Any unmatched value, null
	 * included, gives LOCALDEBIT, and JCB is never returned.
	 */
	public final static int getBrandId(String _brand) {
		if ("ECRD".equalsIgnoreCase(_brand))
			return MASTERCARD;
		if ("MasterCard".equalsIgnoreCase(_brand))
			return MASTERCARD;
		if ("MAES".equalsIgnoreCase(_brand))
			return MASTERCARD;
		if ("VISA".equalsIgnoreCase(_brand))
			return VISA;
		if ("DINERS".equalsIgnoreCase(_brand))
			return DINERS;
		if ("AMEX".equalsIgnoreCase(_brand))
			return AMEX;
		if ("DISCOVERY".equalsIgnoreCase(_brand))
			return DISCOVERY;
		return LOCALDEBIT;
	}

	/**
	 * Masks all but the last four characters, so "4111111111111111" becomes "############1111". A
	 * PAN of four characters or fewer is returned unchanged.
	 */
	public final String getPanLast4() {
		String rc = null;
		String cpan = getPan();
		if (cpan != null && cpan.length() > 0) {
			StringBuilder p = new StringBuilder(cpan);
			for (int i = 0; i < p.length() - 4; i++) {
				p.setCharAt(i, '#');
			}
			rc = p.toString();
		}
		return rc;
	}

	/**
	 * Keeps the first four and last four characters, so "4111111111111111" becomes
	 * "4111########1111". With eight or fewer characters nothing is masked.
	 */
	public final String getPan44() {
		String rc = null;
		String cpan = getPan();
		if (cpan != null && cpan.length() > 0) {
			StringBuilder p = new StringBuilder(cpan);
			for (int i = 4; i < p.length() - 4; i++) {
				p.setCharAt(i, '#');
			}
			rc = p.toString();
		}
		return rc;
	}

	/**
	 * The fields are tried in a fixed order: expdate, then expYear followed by expMonth (each
	 * passed through Padder with '0' to width 2, so the result is YYMM), then track2.
	 */
	public final String getExpdate() {
		String rc = null;
		if (expdate != null && expdate.length() > 0)
			return expdate;
		if (expYear != null && expYear.length() > 0 && expMonth != null
				&& expMonth.length() > 0)
			return Padder.padCutStringLeft(expYear, '0', 2)
					+ Padder.padCutStringLeft(expMonth, '0', 2);
		if (track2 != null)
			return getExpdateFromTrack2(track2);
		return rc;
	}

	public final String getPanFromTrack1() {
		return getPanFromTrack1(track1);
	}

	public final String getPanFromTrack2() {
		return getPanFromTrack2(track2);
	}

	public final static String getPanFromTrack1(String intrack1) {
		String rc = null;
		if (intrack1 == null || intrack1.length() == 0)
			return rc;
		if (intrack1.indexOf("^") > -1)
			rc = intrack1.substring(0, intrack1.indexOf("^"));
		return rc;
	}

	/**
	 * '=' is searched first, so 'D' is used as the separator only when the track has no '='.
	 */
	public final static String getPanFromTrack2(String intrack2) {
		String rc = null;
		if (intrack2 == null || intrack2.length() == 0)
			return rc;
		if (intrack2.indexOf("=") > -1)
			rc = intrack2.substring(0, intrack2.indexOf("="));
		else if (intrack2.indexOf("D") > -1)
			rc = intrack2.substring(0, intrack2.indexOf("D"));
		return rc;
	}

	/**
	 * Returns the text between the first and second '^', so "4111^DOE/J^2512" gives "DOE/J". The
	 * result is null unless both carets exist.
	 */
	public final static String getNameFromTrack1(String intrack1) {
		String rc = null;
		if (intrack1 == null || intrack1.length() == 0)
			return rc;
		if (intrack1.indexOf("^") > -1
				&& intrack1.indexOf("^", intrack1.indexOf("^") + 1) > -1)
			rc = intrack1.substring(intrack1.indexOf("^") + 1, intrack1.indexOf("^",
					intrack1.indexOf("^") + 1));
		return rc;
	}

	/**
	 * Takes the four characters after the separator, so "4111=2512101" gives "2512" in YYMM form.
	 * If fewer than four characters follow the separator, substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public final static String getExpdateFromTrack2(String intrack2) {
		String rc = null;
		if (intrack2 == null || intrack2.length() == 0)
			return rc;
		if (intrack2.indexOf("=") > -1)
			rc = intrack2.substring(intrack2.indexOf("=") + 1,
					intrack2.indexOf("=") + 5);
		else if (intrack2.indexOf("D") > -1)
			rc = intrack2.substring(intrack2.indexOf("D") + 1,
					intrack2.indexOf("D") + 5);
		return rc;
	}

	/**
	 * Text between "%B" and the next '?' is preferred. Without "%B", the text runs from the first
	 * '%' to the first '?'. So "%B4111^DOE^2512?" gives "4111^DOE^2512".
	 */
	public static final String parseTrack1(String data) {
		if (data == null)
			return null;
		if (data.indexOf("%B") > -1 && data.indexOf("?") > -1)
			return data.substring(data.indexOf("%B") + 2,
					data.indexOf("?", data.indexOf("%B") + 2));
		if (data.indexOf("%") > -1 && data.indexOf("?") > -1)
			return data.substring(data.indexOf("%") + 1, data.indexOf("?"));
		return null;
	}

	/**
	 * Returns the text between ';' and the first '?' after it, so ";4111=2512?" gives "4111=2512".
	 */
	public static final String parseTrack2(String data) {
		if (data == null)
			return null;
		if (data.indexOf(";") > -1 && data.indexOf("?", data.indexOf(";") + 1) > -1)
			return data.substring(data.indexOf(";") + 1,
					data.indexOf("?", data.indexOf(";") + 1));
		return null;
	}

	public final int verifyPAN() {
		return verifyPAN(getPan());
	}

	/**
	 * Returns 10 for null, 31 for fewer than 12 characters and 11 for any non-digit. Otherwise it
	 * returns the Luhn sum mod 10, where 0 means valid and 1 to 9 mean the checksum failed.
	 */
	public final static int verifyPAN(String inPAN) {
		int total, tmp, loc;
		if (inPAN == null)
			return 10;
		if (inPAN.length() < 12)
			return 31;
		for (int i = 0; i < inPAN.length(); i++)
			if (inPAN.charAt(i) < 48 || inPAN.charAt(i) > 57)
				return 11;
		total = 0;
		// The loop walks pairs from the right, adding the right digit as it is and the left digit
		// doubled, with a two-digit double counted as 1 plus its last digit. For
		// "4111111111111111", seven pairs add 3 each (21) and the last pair adds 1 + 8, so the
		// total is 30 and the result is 0.
		for (loc = inPAN.length() - 2; loc >= 0; loc -= 2) {
			total += (1 * Character.getNumericValue(inPAN.charAt(loc + 1)));
			tmp = 2 * Character.getNumericValue(inPAN.charAt(loc));
			if (tmp > 9)
				total++;
			total += (tmp % 10);
		}
		// With an odd length the loop stops at loc -1, so the leftmost digit is still unpaired and
		// is added once here.
		if (inPAN.length() % 2 > 0) {
			total += (1 * Character.getNumericValue(inPAN.charAt(0)));
		}
		return (total % 10);
	}

	public final int verifyExpDate() {
		return verifyExpDate(getExpdate());
	}

	/**
	 * verifyExpDate
	 * 
	 * @return int
	 *         <ul>
	 *         <li>0 - OK</li>
	 *         <li>1 - Expiration date is null</li>
	 *         <li>2 - Expiration date not numeric</li>
	 *         <li>3 - Expiration date length invalid</li>
	 *         <li>4 - Expiration month invalid</li>
	 *         <li>6 - Expired card</li>
	 *         </ul>
	 */
	public final static int verifyExpDate(String inEXP) {
		int cmonth, month, year, cyear;
		if (inEXP == null)
			return 1;
		if (inEXP.length() != 4)
			return 3;
		for (int i = 0; i < inEXP.length(); i++)
			if (inEXP.charAt(i) < 48 || inEXP.charAt(i) > 57)
				return 2;
		// The input is read as YYMM: the month comes from characters 2 and 3, and the year from
		// characters 0 and 1.
		month = Character.getNumericValue(inEXP.charAt(2)) * 10
				+ Character.getNumericValue(inEXP.charAt(3));
		// The month is made zero-based to match Calendar.MONTH, so "2512" becomes month 11.
		month--;
		if (month < 0 || month > 11)
			return 4;
		year = Character.getNumericValue(inEXP.charAt(0)) * 10
				+ Character.getNumericValue(inEXP.charAt(1));
		cmonth = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH);
		cyear = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR);
		// Check whether it is 20th or 21st century
		if (year <= 70)
			year = 2000 + year;
		else
			year = 1900 + year;
		if (year < cyear)
			return 6;
		// A card is expired only once its month has passed, so a date in the current month returns
		// 0.
		if (year == cyear && month < cmonth)
			return 6;
		return 0;
	}

	public final int verifyTrack2() {
		return verifyTrack2(track2);
	}

	/**
	 * A missing track is accepted and returns 0. Only '=' counts as a separator here, so a track
	 * that uses 'D' returns 33. The codes 32 and 33 index trackError.
	 */
	public final static int verifyTrack2(String intrack2) {
		if (intrack2 == null || intrack2.length() == 0)
			return 0;
		if (intrack2.indexOf("=") < 0)
			return 33;
		if (intrack2.length() < 12 || intrack2.length() > 37)
			return 32;
		return 0;
	}

	public final String getExpDate(String format) {
		// Only the exact string "MMYY" swaps the order; any other format returns YYMM. A null
		// format throws NullPointerException.
		if (format.equals("MMYY"))
			return getExpDateMMYY();
		return getExpdate();
	}

	public final String getExpDateYYMM() {
		return getExpdate();
	}

	public final String getExpDateMMYY() {
		return fromYYMMtoMMYY(getExpdate());
	}

	public final static String fromYYMMtoMMYY(String inEXP) {
		if (inEXP == null || inEXP.length() < 4)
			return inEXP;
		return new String(inEXP.substring(2, 4) + inEXP.substring(0, 2));
	}

	/**
	 * This is the same two-character swap as fromYYMMtoMMYY, which works because swapping twice
	 * gives back the original. Inputs shorter than four characters pass through unchanged.
	 */
	public final static String fromMMYYtoYYMM(String inEXP) {
		if (inEXP == null || inEXP.length() < 4)
			return inEXP;
		return new String(inEXP.substring(2, 4) + inEXP.substring(0, 2));
	}

	public static int LOCALDEBIT = 0;
	public static int MASTERCARD = 1;
	public static int VISA = 2;
	public static int DINERS = 3;
	public static int AMEX = 4;
	public static int JCB = 5;
	public static int DISCOVERY = 6;
	public static int ENABLED = 1;
	public static int DISABLED = 0;
	public static int UNKNOWN = -1;

	public final long getRangePAN() {
		return getRangePAN(getPan());
	}

	/**
	 * Pads on the right with '0' or cuts to 16 digits, so "411111" becomes 4111110000000000. A
	 * null PAN throws NullPointerException, and non-digits make Long.valueOf throw
	 * NumberFormatException.
	 */
	public final static long getRangePAN(String iPAN) {
		while (iPAN.length() < 16)
			iPAN += '0';
		if (iPAN.length() > 16)
			iPAN = iPAN.substring(0, 16);
		return Long.valueOf(iPAN);
	}

	/**
	 * Indexed by the verifyPAN return codes: 0 is success, 1 to 9 are checksum failures, 10 is
	 * null, 11 is non-numeric and 31 is too short.
	 */
	public static final String[] panError = { "Hee Hee.  No error here!",
			"Invalid PAN, check sum failed", "Invalid PAN, Check sum failed",
			"Invalid PAN, Check sum failed", "Invalid PAN, check sum failed",
			"Invalid PAN, check sum failed", "Invalid PAN, check sum failed",
			"Invalid PAN, check sum failed", "Invalid PAN, check sum failed",
			"Invalid PAN, check sum failed", "Invalid PAN null",
			"Invalid PAN, must be numbers only",
			"Number of digits must be greater than 12",
			"Master Card prefix must be 51-55", "Visa prefix must be 4",
			"American Express prefix must be 34 or 37",
			"Discover prefix must be 6011",
			"Diner's Club/Carte Blanche prefix must be 36, 38, or 300-305",
			"enRoute prefix must be 2014 or 2149",
			"JCB prefix must be 3, 2131 or 1800",
			"Why are you reading my source?",
			"Are you just a glutton for punishment?", "Insert comment here.",
			"Number of digits must be 16 for Master Card",
			"Number of digits must be 13 or 16 for Visa",
			"Number of digits must be 15 for American Express",
			"Number of digits must be 16 for Discover ",
			"Number of digits must be 14 for Diner's Club/Carte Blanche",
			"Number of digits must be 15 for enRoute",
			"Number of digits must be 16 for JCB with prefix of 3",
			"Number of digits must be 15 for JCB with prefix of 2131 or 1800",
			"Invalid PAN, must be at least 12 digits" };

	/**
	 * Copies panError and adds index 32 (bad length) and index 33 (no separator), the codes that
	 * verifyTrack2 returns.
	 */
	public static final String[] trackError = { "Hee Hee.  No error here!",
			"Invalid PAN, check sum failed", "Invalid PAN, Check sum failed",
			"Invalid PAN, Check sum failed", "Invalid PAN, check sum failed",
			"Invalid PAN, check sum failed", "Invalid PAN, check sum failed",
			"Invalid PAN, check sum failed", "Invalid PAN, check sum failed",
			"Invalid PAN, check sum failed", "Invalid PAN null",
			"Invalid PAN, must be numbers only",
			"Number of digits must be greater than 12",
			"Master Card prefix must be 51-55", "Visa prefix must be 4",
			"American Express prefix must be 34 or 37",
			"Discover prefix must be 6011",
			"Diner's Club/Carte Blanche prefix must be 36, 38, or 300-305",
			"enRoute prefix must be 2014 or 2149",
			"JCB prefix must be 3, 2131 or 1800",
			"Why are you reading my source?",
			"Are you just a glutton for punishment?", "Insert comment here.",
			"Number of digits must be 16 for Master Card",
			"Number of digits must be 13 or 16 for Visa",
			"Number of digits must be 15 for American Express",
			"Number of digits must be 16 for Discover ",
			"Number of digits must be 14 for Diner's Club/Carte Blanche",
			"Number of digits must be 15 for enRoute",
			"Number of digits must be 16 for JCB with prefix of 3",
			"Number of digits must be 15 for JCB with prefix of 2131 or 1800",
			"Invalid PAN, must be at least 12 digits",
			"Invalid track2, length must be between 12 and 37",
			"Invalid track2, no separator" };

	/**
	 * Indexed by the verifyExpDate return codes 0 to 6.
	 */
	public static final String[] expdateError = { "Hee Hee.  No error here!",
			"Invalid expiration date: null",
			"Invalid expiration date, must be numbers only (MMYY)",
			"Invalid expiration date length, must be numbers only (MMYY)",
			"Invalid expiration month", "Invalid expiration year",
			"Expired card" };

	/**
	 * Returns false only when both tracks exist, both yield a PAN and the two PANs differ. Every
	 * other case returns true.
	 */
	public final boolean matchTracks() {
		if (track1 != null && track2 != null && getPanFromTrack1() != null
				&& getPanFromTrack2() != null) {
			if (!getPanFromTrack1().equals(getPanFromTrack2()))
				return false;
			}
		return true;
	}

	/**
	 * checkdigits is compared with the last four characters of the track2 PAN. A track2 PAN
	 * shorter than four characters makes substring throw.
	 */
	public final boolean matchLastDigits() {
		if (track2 != null && checkdigits != null && getPanFromTrack2() != null) {
			String pan2 = getPanFromTrack2();
			if (!checkdigits.equals(pan2
					.substring(pan2.length() - 4)))
				return false;
		}
		return true;
	}

	public final String getTrack2() {
		return track2;
	}

	public final void setTrack2(String track2) {
		this.track2 = track2;
	}

	public final String getTrack1() {
		return track1;
	}

	public final void setTrack1(String track1) {
		this.track1 = track1;
	}

}
