/*
 * Holds the state of one card payment transaction as public fields and derives message-ready
 * values from them. Amounts are kept as strings of minor units in amount and orig_amount. The Dec
 * setters scale a decimal string up by the merchant currency's exponent and the Dec getters scale
 * it back down, so merchant.currency must be set before those instance methods are called.
 * Reversal handling is keyed on the type string, which negates amounts for printing and for
 * getLogicAmount. The POS data code, the verification code and the zero-padded STAN are computed
 * from card, merchant, PIN and 3-D Secure fields at call time rather than stored.
 */
package com.torlazo.pay;

import com.torlazo.beans.BaseBean;
import com.torlazo.mpi.visa3ds.PAReq;
import com.torlazo.util.Hex;

import java.io.Serializable;
import java.util.Date;

public class Transaction extends BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String REVERSED = "R";
    public static final String COMPLETED = "C";
    public static final String PAN_MANUAL_AUTH_MESSAGE = "0";
    public static final String PAN_CARDREADER_AUTH_MESSAGE = "1";
    public static final String PAN_MANUAL_AUTH_MANUAL = "2";
    public static final String PAN_CARDREADER_AUTH_MANUAL = "3";
    public static final String MOTO = "A";
    public static final String UNKNOWN_MOTO = "B";
    public static final String SET_CARDCERT = "C";
    public static final String SET_MERCERT = "D";
    public static final String ET_SECURE = "E";
    public static final String ET_NON_SECURE = "F";

    /**
     * Indexed by the AUTH_ constants below: AUTH_NONE gives "A0", AUTH_SIGNATURE "A1",
     * AUTH_PIN_ONLINE "P1", AUTH_PIN_OFFLINE "P2" and AUTH_SET "S0"; getVerification reads it this
     * way.
     */
    public static final String[] AUTH_TYPE = { "A0", "A1", "P1", "P2", "S0" };

    public static final int AUTH_NONE = 0;
    public static final int AUTH_SIGNATURE = 1;
    public static final int AUTH_PIN_ONLINE = 2;
    public static final int AUTH_PIN_OFFLINE = 3;
    public static final int AUTH_SET = 4;

    public String type = null;
    public String trclass = null;
    public String functioncode = null;
    public String amtfees = null;
    public String amount = null;
    public String webamount = null;
    public String receipt_no = null;
    public String sessionid = null;
    public String apprcode = null;
    public String respcode = null; // message response code
    public String actiontext = null;
    public String msgdata = null;
    public String orig_data = null;
    public String orig_msg_id = null;
    public String ip = null; // originator's IP
    public String user = null;
    public String status = null;
    public String orig_mti = null;
    public String orig_status = null;
    public String orig_amount = null;
    public String orig_date = null;
    public String orig_acqid = null;
    public String orig_fid = null;
    public String orig_receipt = null;
    public String mac = null;
    public String file_id = null; //the Id of the file used to transfer this transaction
    public String set_id = null;  //registration id for SET transaction
    public String send_stat = null; //transaction send status
    public String scheme = null;
    /**
     * Transient, so Java serialization skips it, and a deserialized Transaction has card null
     * because this class's constructor is not run then; getPosDataCode checks for that.
     */
    public transient Card card = null;
    public Merchant merchant = null;
    public Object request = null;
    public Object response = null;

    public String webcurrencychr = null;
    public int mti = -1;
    /**
     * At 0, getSTAN returns "000000"; only a negative value makes it return null.
     */
    public int stan = 0;
    public int orig_stan = 0;
    public long uno = 0;
    public long ecuno = 0;
    public java.util.Date datetime = null;
    public java.util.Date msgsndtime = null;
    public java.util.Date orig_datetime = null;
    public String srcorig_date = null;
    public java.util.Date sentat = null;
    /**
     * Used as a flag: getMsgReasonCode, getVisaPosData and getEuroPosData return merchant data
     * only when it equals 1.
     */
    public int isover = 0;
    // PIN data
    public byte[] pindata = null;
    // allow partial authorisations
    public boolean allowpartial = false;

    public String condition_code = null;
    public int ecpVersion = 0;
    public String f25_pos_condition_code = null;
    public String f60_posinfo_visa = null;
    public String f61_posinfo_mastercard = null;

    public boolean is3dstr = false;

    public String app_add_data = null;
    public String app_action_code = null;
    public String iss_cvv2_rslt = null;

    /** Transaction cache Id for the transaction */
    public String cacheId = null;

    /** true if the card is enrolled in 3-D Secure */
    public boolean threeDSecureEnrolled = false;

    /** 3-D Secure enrolment value taken from the VERes */
    public String threeDSecureEnrolledVeres;

    /** 3-D Secure ACS URL obtained from the VERes message */
    public String threeDSecureACSUrl;

    /** true if enrolled and valid PaRes received*/
    public boolean threeDSecureProcessed = false;

    /** true if 3-D Secure authentication succeeded */
    public boolean threeDSecureAuthenticated = false;

    /** 3-D Authentication response field: transaction status from PaRes*/
    public String threeDSecureAuthStatusPares;

    /** true if caller has proof of authentication */
    public boolean threeDSecureProofOfAuthentition = false;

    /** True if signature is confirmed to be valid*/
    public boolean threeDSecureSignatureValid = false;

    public boolean threeDSecurePaResError = false;

    public PAReq pareq = null;

    /** set to true if there is a 3D-Secure error**/
    public boolean threeDSecureError = false;
    public String threeDSecureErrorMsg = null;
    public String threeDSecureBrandId = null;
    public String threeDSecureSchemaId = null;

    public String threeDSecureTxEci = null;
    public String threeDSecureCAVV = null;
    public String threeDSecureCAVVAlg = null;
    public byte[] threeDSecureUCAF = null;
    public byte[] threeDSecurePurchaseXid = null;
    public boolean threeDSecureDontSendPurchaseXid = false;
    public String threeDSecureMerchantMerID = null;
    public String threeDSecureF48_45 = null;

    public String threeDSecureTestPurhcaseId = null;
    public String threeDSecureTestPurhaseDate = null;

    /** The number of failed authorisation attempts for this transaction */
    public int failCount = 0;
    public String email;
    public String charEncoding;
    public String feedBackUrl;
    public String delivery;
    public Integer msgDelay;
    /** true if the full request has been inserted into the database already. False if its insertion has not been attempted. */
    public boolean reqInserted = false;

    /**
     * Creates an empty merchant and card up front, so methods that read their fields directly,
     * such as getVerification, have objects to dereference.
     */
    public Transaction() {
        merchant = new Merchant();
        card = new Card();
    }

    public boolean Completed() {
        return false;
    }

    /**
     * Formats stan as exactly six digits: 42 pads to "000042", 1234567 keeps its last six as
     * "234567", and a negative stan returns null.
     */
    public String getSTAN() {
        String cstan = null;
        if (stan > -1) {
            cstan = String.valueOf(stan);
            while (cstan.length() < 6) {
                cstan = '0' + cstan;
            }
            if (cstan.length() > 6) {
                cstan = cstan.substring(cstan.length() - 6);
            }
        }
        return cstan;
    }

    /**
     * Same six-digit formatting as getSTAN, applied to orig_stan.
     */
    public String getOrigSTAN(){
       String cstan = null;
       if (orig_stan > -1) {
           cstan = String.valueOf(orig_stan);
           while (cstan.length() < 6) {
               cstan = '0' + cstan;
           }
           if (cstan.length() > 6) {
               cstan = cstan.substring(cstan.length() - 6);
           }
       }
       return cstan;
   }

    /** Convention for print prettyness */
    public String getPrintType() {
        // Matched case-insensitively, so "AUTHORISATION" also prints as "Authorisation"; any other
        // type, including null, is returned unchanged.
        if (type != null && type.equalsIgnoreCase("authorisation")) {
            return "Authorisation";
        } else if (type != null && type.equalsIgnoreCase("reversal")) {
            return "Reversal";
        }
        return type;
    }

    /** Convention for print prettyness, will return negative values
     *  for transactions that are reversals
     */
    public String getPrintAmount() {
        String pamount = getDecAmount();
        // Unlike getPrintType, this match is case-sensitive, so only a type of exactly "reversal"
        // gets the minus sign, e.g. amount "1250" with exponent 2 prints "-12.50".
        if (pamount != null && type != null && type.equals("reversal")) {
            return "-" + pamount;
        }
        return pamount;
    }

    /**
     * Applies the static rules below to this transaction's amount string.
     */
    public int verifyAmount() {
        return verifyAmount(this.amount);
    }

    /**
     * outputs
     * 	0	Ok
     * 	1	Invalid / Null amount
     * 	2	Invalid, must only be 0-9 numeric
     * 	3	Invalid, must be non-zero, positive amount
     */
    public static int verifyAmount(String intAmt) {
        // Each character must be an ASCII digit, so signs, spaces and decimal points all give 2.
        // The digit check runs before the numeric parse, so "0000" reaches the zero test and gives
        // 3. A digit string too long for a long makes Long.valueOf throw NumberFormatException
        // instead of returning a code.
        if (intAmt != null && intAmt.length() >= 1) {
            for (int i = 0; i < intAmt.length(); i++) {
                if ((intAmt.charAt(i) < '0') || (intAmt.charAt(i) > '9')) {
                    return 2;
                }
            }
            if (Long.valueOf(intAmt).longValue() <= 0) {
                return (3);
            }
            return (0);
        }
        return 1;
    }

    public void setDecAmount(String decamount) throws Exception {
        // Uses the merchant currency's exponent, e.g. "12.34" with exponent 2 is stored as "1234".
        amount = String.valueOf(parseDecAmount(decamount, merchant.currency.exponent));
    }

    public static long parseDecAmount(String decamount, int exp) throws Exception {
        try {
            // Accepts a comma as the decimal separator, then adds 0.5 before the cast to round
            // positive amounts to the nearest minor unit: "10,125" with exponent 2 becomes 1012.5
            // + 0.5 = 1013. A null decamount throws NullPointerException here, which the catch
            // does not handle.
            decamount = decamount.replace(',', '.');
            return (long) ((Double.valueOf(decamount).doubleValue() * Math.pow(10,exp) + 0.5));
        } catch (NumberFormatException ex) {
            throw new TransactionException("Error.invalid.transaction.amount: " + decamount);
        }
    }

    public void setIntAmount(String intamount) throws Exception {
        setLongAmount(intamount);
    }

    public void setLongAmount(String longamount) throws Exception {
        try {
            // Parsing and reprinting normalises the value, so "007" is stored as "7"; null or
            // non-numeric input becomes a TransactionException.
            this.amount = String.valueOf(Long.valueOf(longamount).longValue());
        } catch (NumberFormatException ex) {
            throw new TransactionException("Error.invalid.transaction.amount: " + longamount);
        }
    }

    public void setOrigIntAmount(String intamount) throws Exception {
        setOrigLongAmount(intamount);
    }

    public void setOrigLongAmount(String longamount) throws Exception {
        try {
            // Same normalisation as setLongAmount, stored in orig_amount with its own error text.
            this.orig_amount = String.valueOf(Long.valueOf(longamount).longValue());
        } catch (NumberFormatException ex) {
            throw new TransactionException("Error.invalid.original.amount: " + longamount);
        }
    }

    public void setOrigDecAmount(String decamount) throws Exception {
        try {
            // Repeats the parseDecAmount rounding inline, but throws with the original-amount
            // message.
            decamount = decamount.replace(',', '.');
            this.orig_amount = String.valueOf((long)
                    ((Double.valueOf(decamount).doubleValue() * Math.pow(10,merchant.currency.exponent) + 0.5)));
        } catch (NumberFormatException ex) {
            throw new TransactionException("Error.invalid.original.amount: " + decamount);
        }
    }

    public String getDecAmount() {
        // Formats amount with the merchant currency's exponent, so merchant.currency must be
        // non-null.
        return getDecAmount(this.amount, merchant.currency.exponent);
    }

    public String getDecAmount(int exponent) {
        return getDecAmount(this.amount, exponent);
    }

    public static String getDecAmount(String intamt) {
        return getDecAmount(intamt, 2);
    }

    public static String getDecAmount(String intamt, int exponent) {
        if (intamt != null) {
            int c = 1;
            String mark = "";
            // The sign is removed and re-added so that padding and splitting work on the digits
            // only: "-1234" with exponent 2 becomes "-12.34".
            long lv = Long.valueOf(intamt).longValue();
            if (lv < 0) {
                c = -1;
                mark = "-";
            }

            intamt = String.valueOf(lv * c);
            // Pads until there is at least one digit before the point, so "5" with exponent 2
            // becomes "005" and then "0.05"; with exponent 0 the result ends in a bare point, e.g.
            // "1234.".
            while (intamt.length() <= exponent) {
                intamt = '0' + intamt;
            }
            return mark + intamt.substring(0, intamt.length() - exponent) + '.' +
                    intamt.substring(intamt.length() - exponent);
        }
        return null;
    }

    public String getIntAmount() {
        // getIntAmount and getLongAmount forward to each other and all end in getLongAmount(int),
        // which reparses amount so leading zeros drop: "0042" returns "42".
        return getLongAmount(merchant.currency.exponent);
    }

    public String getLongAmount() {
        return getIntAmount(merchant.currency.exponent);
    }

    public String getIntAmount(int exponent) {
        return getLongAmount(exponent);
    }

    public String getLongAmount(int exponent) {
        if (this.amount != null) {
            return String.valueOf(Long.valueOf(this.amount).longValue());
        }
        return null;
    }
    public long getintamount(){
    	return getlongamount();
    }

    /**
     * Returns 0 when amount is null, so a missing amount looks the same as zero here.
     */
    public long getlongamount(){
    	if (this.amount != null) {
    		return Long.valueOf(this.amount);
    	}
    	return 0;
    }

    public long getLogicAmount() {
        // handles logic in application, namely reversal amounts
        if (this.amount != null) {
            long val = Long.valueOf(this.amount);
            // Case-insensitive, so a type of "Reversal" turns "500" into -500.
            if ("reversal".equalsIgnoreCase(this.type)) {
                val = -val;
            }
            return val;
        }
        return 0;
    }

    public static String getIntAmount(String decamount, int exponent) {
        if (decamount != null) {
            // Truncates instead of rounding and takes no comma separator: "12.5" with exponent 0
            // gives 12, where parseDecAmount would give 13.
            return String.valueOf((long) (Double.valueOf(decamount).doubleValue() * Math.pow(10,exponent)));
        }
        return null;
    }

    public String getOrigIntAmount() {
        return getOrigIntAmount(merchant.currency.exponent);
    }

    public String getOrigIntAmount(int exponent) {
        if (this.orig_amount != null) {
            // Returns orig_amount as stored, without reparsing.
            return orig_amount;
        }
        return null;
    }

    public String getOrigIntAmountString(){
    	String origamt;
    	if(getOrigIntAmount()!=null){
    		origamt = getOrigIntAmount();
    		// Pads to 12 digits, keeps the last 12 if longer, and returns that block twice: "1500"
    		// gives "000000001500000000001500".
    		while(origamt.length()<12){
    			origamt = '0' + origamt;
    		}
    		if(origamt.length()>12){
    			origamt = origamt.substring(origamt.length()-12);
    		}
    		return origamt+origamt;
    	}else{
    		return null;
    	}
    }

    public String getOrigDecAmount() {
        // Formats orig_amount the same way getDecAmount formats amount.
        return getDecAmount(this.orig_amount, merchant.currency.exponent);
    }

    public String getOrigDecAmount(int exponent) {
        return getDecAmount(this.orig_amount, exponent);
    }

    public static String getOrigDecAmount(String intamt, int exponent) {
        //would be better to use the original amount exponent here if it were available
        return getDecAmount(intamt, exponent);
    }




    /** Builds the 12-character POS data code */
    public String getPosDataCode() {
        // Starts from twelve zeros and takes the merchant's code only when it is exactly 12
        // characters; each later step overwrites one position.
        String posdatacode = "000000000000";
        if (merchant != null && merchant.posdatacode != null && merchant.posdatacode.length() == 12) {
            posdatacode = merchant.posdatacode;
        }
        // Position 3, counting from 0, takes the delivery letter when it is "T" or "S".
        if ("T".equals(delivery) || "S".equals(delivery)) {
            posdatacode = posdatacode.substring(0, 3) + delivery + posdatacode.substring(4);
        }
        // A present track 2 sets position 5 to "1" and, in the next step, position 6 to "2"; PIN
        // data then sets position 7 to "1".
        if (card != null && card.getTrack2() != null) {
            posdatacode = posdatacode.substring(0, 5) + "1" + posdatacode.substring(6);
        }
        if (card != null && card.getTrack2() != null) {
            posdatacode = posdatacode.substring(0, 6) + "2" + posdatacode.substring(7);
        }
        if (pindata != null) {
            posdatacode = posdatacode.substring(0, 7) + "1" + posdatacode.substring(8);
        }
        // Positions 8 and 9 become "4" and "1" only when the merchant has no full code, and a code
        // longer than 12 skips this. Example: no merchant code, delivery "T", track 2 and PIN
        // present gives "000T01214100".
        if (merchant != null && (merchant.posdatacode == null || merchant.posdatacode.length() < 12)) {
            posdatacode = posdatacode.substring(0, 8) + "4" + posdatacode.substring(9);
        }
        if (merchant != null && (merchant.posdatacode == null || merchant.posdatacode.length() < 12)) {
            posdatacode = posdatacode.substring(0, 9) + "1" + posdatacode.substring(10);
        }
        return posdatacode;
    }

    public void setPinData(String pind) {
        // Null or empty input leaves any earlier pindata in place; otherwise the string is
        // converted by Hex.fromString.
        if (pind != null && pind.length() > 0) {
            this.pindata = Hex.fromString(pind);
        }
    }

    public String getCondition() {
        return CodeMapper.getCondition(this);
    }

    public String getVerification() {
        // service type 1: internet (3-D Secure) merchant
        if (merchant.stype != Merchant.ECOMMERCE) {
            // A card-present PIN result "P1" needs both a non-empty track 2 and PIN bytes; every
            // other case outside e-commerce reports "A1".
            if (card.getTrack2() != null && card.getTrack2().length() > 0 && (this.pindata != null && this.pindata.length > 0)) {
                return AUTH_TYPE[AUTH_PIN_ONLINE];
            }
            return AUTH_TYPE[AUTH_SIGNATURE];
        } else {
            // Checked in order, so authentication wins over proof of authentication, "3N" needs
            // the error flag clear and "3E" takes the error case; a card not enrolled gives "A0"
            // whatever the other flags say.
            if (threeDSecureEnrolled && threeDSecureAuthenticated) {
                return "3Y";
            } else if (threeDSecureEnrolled && threeDSecureProofOfAuthentition) {
                return "3A";
            } else if (threeDSecureEnrolled && !threeDSecureAuthenticated && !threeDSecureError) {
                return "3N";
            } else if (threeDSecureEnrolled && threeDSecureError) {
                return "3E";
            } else{
                return AUTH_TYPE[AUTH_NONE];
            }
        }
    }

    /*
        the message reason code, once the transaction is over.
     */
    public String getMsgReasonCode() {
        if (isover == 1) /* transaction is over */ {
            return merchant.msgreasoncode;
        }
        return null;
    }

    /*
        the information about pos data.
     */
    public String getVisaPosData() {
        if (isover == 1) {
            return merchant.visaposdata;
        }
        return null;
    }

    /*
        the information about euro pos data.
     */
    public String getEuroPosData() {
        if (isover == 1) {
            return merchant.europosdata;
        }
        return null;
    }

    public String getNationalOrigData() {
        // Joins terminal_id, terminal_id_code and terminal_id again; returns null when terminal_id
        // or terminal_id_code is null.
        if (merchant.terminal_id != null && merchant.terminal_id_code != null && merchant.terminal_id != null) {
            return merchant.terminal_id + merchant.terminal_id_code + merchant.terminal_id;
        }
        return null;
    }

    public void setAppAddData(String ad) {
        this.app_add_data = ad;
    }

    public void appendAppAddData(String ap) {
        // Keeps entries separated by semicolons: appending "a" then "b" gives "a;b".
        if (this.app_add_data == null) {
            this.app_add_data = ap;
        } else {
            this.app_add_data = this.app_add_data + ";" + ap;
        }
    }
}
