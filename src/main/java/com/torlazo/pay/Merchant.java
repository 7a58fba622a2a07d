/*
 * Holds one merchant's configuration as public mutable fields. These cover identity and login
 * data, card-brand-specific processing ids, terminal codes and acquirer ids, form names, counters
 * and 24-hour limits, blocking data, and the non-persistent session, currency and time zone
 * objects. The three lookup methods return a brand-specific value when one applies and otherwise
 * fall back to the generic field. setProperties overwrites the fields from a submitted parameter
 * map. It hashes a new password, parses numbers and dates, and rebuilds the blocked-country string
 * and the login id list. It returns localized messages for bad login rows, while other bad input
 * is thrown. toString prints the fields with the password masked.
 */
package com.torlazo.pay;

import com.torlazo.ipay.AuthHelper;
import com.torlazo.ipay.IPayConstants;
import com.torlazo.ipay.IPayContext;
import com.torlazo.ipay.web.IdLoginInfo;
import com.torlazo.ipay.web.Session;
import com.torlazo.util.FastDate;
import com.torlazo.util.Misc;
import com.torlazo.util.web.ParamMapUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Merchant entity representation
 */
public final class Merchant {

    /**
     * Short codes for the feedBackOptions field: the 0–30 group picks who receives feedback, and
     * the 100–120 group repeats the same three targets using GET.
     */
    public static interface FeedBackOptions {
        public static Short FEEDBACK_NONE = 0;
        public static Short FEEDBACK_USER = 10; // provide feedback to user if redirect is fetched from server
        public static Short FEEDBACK_SERVER = 20; // provide feedback to server if response is fetched from user
        public static Short FEEDBACK_BOTH = 30; // provide feedback to user and to server

        public static Short FEEDBACK_USER_GET = 100; // GET feedback to user if redirect is fetched from server
        public static Short FEEDBACK_SERVER_GET = 110; // GET feedback to server if response is fetched from user
        public static Short FEEDBACK_BOTH_GET = 120; // GET feedback to user and to server
    }

    /**
     * Public static and not final, so any code can reassign this name.
     */
    public static String merchant_tab = "merchant_tab";

    /**
     * Also copied into every IdLoginInfo that setProperties builds, which is why setProperties
     * assigns it before the login rows are parsed.
     */
    public String id = null;
    /**
     * When set through setProperties this holds the output of AuthHelper.getPasswordHash, not the
     * submitted text; toString prints only a mask for it.
     */
    public String password = null;
    public String passwordHistory = null;
    public String name = null;
    public String legal_name = null;
    /**
     * Starts empty rather than null, but setProperties assigns whatever the parameter lookup
     * yields, so callers cannot rely on it staying non-null.
     */
    public String business_id = "";
    /**
     * Generic processing id, returned by getProcessingId whenever no brand-specific id applies.
     */
    public String merchant_id = null;
    public String merchant_id_mc = null;
    public String merchant_id_visa = null;
    public String merchant_id_diners = null;
    public String merchant_id_amex = null;
    public String merchant_id_jcb = null;
    public String type = "S"; // only S is supported
    public String mcc = null;
    public String address = null;
    public String street = null;
    public String city = null;
    public String zip = null;
    public String country = null;
    public String countryCd = null;
    public String phone = null;
    public String fax = null;
    public String email = null;
    public String url = null;
    public String acqid = null;
    public String acqid_mc = null;
    public String acqid_visa = null;
    public String fid = null;
    /**
     * Twelve-zero default, replaced wholesale by setProperties from the submitted value.
     */
    public String posdatacode = "000000000000";
    public String terminal_id = null;
    public String terminal_id_code = null;
    public String terminal_id_code_mc = null;
    public String terminal_id_code_visa = null;
    public String terminal_id_code_diners = null;
    public String terminal_id_code_amex = null;
    public String terminal_id_code_jcb = null;
    public String currency_code = null;
    public String nam_loc = null;
    public String language = null;
    /**
     * The form names start empty, not null, until setProperties assigns them from the map.
     */
    public String pay_form = "";
    public String rev_form = "";
    public String receipt_form = "";
    public String declined_form = "";
    public String error_form = "";
    public String pubKey = null;
    /**
     * Both numbers keep their previous value unless setProperties receives a non-blank, non-"null"
     * text for them.
     */
    public int pubKeyFmt = 0;
    public int pkpNdx = 0;
    public String feedback_url = null;
    public int default_tr_send_stat = 0;
    public String msgreasoncode = null;
    public String visaposdata = null;
    public String europosdata = null;
    /**
     * stan, receipt_no and trans_file_id are counters that setProperties resets to 0 once they
     * exceed their IPayConstants maximum.
     */
    public int terminal_no = 0;
    public int stan = 0;
    public int receipt_no = 0;
    public int deniedcount = 0;
    public int logincount = 0;
    public int logincountspc = 0;
    public int allowloginswpsc = 0;
    public int trans_file_id = 0;
    public boolean cvv2_required = false;
    public boolean change_password = false;
    public int stype = 0;
    public int key_entry = 0;
    public static final int WEB_POS = 0; // allows only web terminal access
    public static final int ECOMMERCE = 1; // allows web-based ecommerce (regular
    // access is denied)
    public static final int ADMIN = 9; // allows admin access to the system
    public Date lastaccess = null; // last time seen by system
    public Date lastPassChange = null; // last time of password change
    public Date lastLock = null; // time when merchant is locked
    /**
     * Parsed by setProperties from an HH:mm:ss text, so only the time of day carries meaning; the
     * date part is the formatter's epoch default.
     */
    public Date collecttime = null;
    /**
     * These defaults survive setProperties unless the matching parameter is sent non-blank; the
     * comparisons against them are not in this class.
     */
    public int CARD_TR_COUNT_24H = 1; // merchant limits
    public int CARD_TR_AMOUNT_24H = 50000;
    public int SCARD_TR_COUNT_24H = 5;
    public int SCARD_TR_AMOUNT_24H = 100000;
    public int TR_COUNT_24H = 20;
    public int TR_AMOUNT_24H = 500000;
    public int TR_IP_COUNT_24H = 5;
    public int TR_IP_COUNT_1H = 2;
    public String serviceId = null;
    public String ecomBlocked = null;
    /**
     * Kept separate from ecomBlocked; setProperties copies both straight from the map, so clearing
     * one does not clear the other.
     */
    public String ecomBlockedByAdmin = null; // non null if blocked by admin, with
    // reason of blocking (old
    // ecomBlocked is in fact ecomBlockedBySYSTEM)
    public boolean errorOnVeresU = false;
    /**
     * Null only until setProperties runs, which always stores a boxed short here.
     */
    public Short feedBackOptions = null;
    public Date ffOverrideUntil = null;
    /**
     * Format is admin countries, a '|', then merchant countries, each comma-separated, for example
     * "LT,LV|RU"; a value with no '|' holds only the admin part.
     */
    public String blkCountries;
    // non persistent fields
    public Session session = null;
    public Currency currency = null;
    public TimeZone tz = null;
    /**
     * Raw list of IdLoginInfo; stays null until setProperties receives an idlogin_id array.
     */
    public List idLogins;

    /**
     * Fills the non-persistent fields so a new instance never has a null session, currency or time
     * zone.
     */
    public Merchant() {
        session = new Session();
        currency = new Currency();
        tz = TimeZone.getDefault(); // default
    }

    /**
     * Servisas terminalui.
     *
     * @param brand
     *            Brand is Card.XXX
     */
    public String getProcessingId(int brand) {
        // Mastercard and Visa use their own id only when it is non-null and non-empty; otherwise
        // the later tests run and, for a brand none of them match, merchant_id is returned. For
        // example, VISA with merchant_id_visa "" gives merchant_id. Diners, Amex and JCB return
        // their field as is, even when null.
        if (brand == Card.MASTERCARD && merchant_id_mc != null && merchant_id_mc.length() > 0) {
            return merchant_id_mc;
        } else if (brand == Card.VISA && merchant_id_visa != null && merchant_id_visa.length() > 0) {
            return merchant_id_visa;
        } else if (brand == Card.DINERS) {
            return merchant_id_diners;
        } else if (brand == Card.AMEX) {
            return merchant_id_amex;
        } else if (brand == Card.JCB) {
            return merchant_id_jcb;
        } else {
            return merchant_id;
        }
    }

    /**
     * Servisas terminalui.
     *
     * @param brand
     *            Brand is Card.XXX
     */
    public String getTerminalIdCode(int brand) {
        // Unlike getProcessingId, only null is checked for Mastercard and Visa, so an empty
        // terminal_id_code_mc is returned rather than replaced by terminal_id_code; Diners, Amex
        // and JCB return their own field even if null.
        if (brand == Card.MASTERCARD && terminal_id_code_mc != null) {
            return terminal_id_code_mc;
        } else if (brand == Card.VISA && terminal_id_code_visa != null) {
            return terminal_id_code_visa;
        } else if (brand == Card.DINERS) {
            return terminal_id_code_diners;
        } else if (brand == Card.AMEX) {
            return terminal_id_code_amex;
        } else if (brand == Card.JCB) {
            return terminal_id_code_jcb;
        } else {
            return terminal_id_code;
        }
    }

    /**
     * Servisas terminalui.
     *
     * @param brand
     *            Brand is Card.XXX
     */
    public String getAcqId(int brand) {
        // Only Mastercard and Visa have overrides, used when non-null; every other brand, and
        // those two with a null override, get acqid.
        if (acqid_mc != null && brand == Card.MASTERCARD) {
            return acqid_mc;
        } else if (acqid_visa != null && brand == Card.VISA) {
            return acqid_visa;
        } else {
            return acqid;
        }
    }

    /**
     * Servisas terminalui editing merchant props.
     */
    public List setProperties(Map queryItems, FastDate repDateFmt, IPayContext ipctx, String alg, FastDate dateTimeIso) throws Exception {
        // Only login-row problems are gathered here; number and time parse failures escape as
        // exceptions, leaving fields assigned before the failure already changed.
        List errors = new LinkedList();
        String tmp = null;
        // not editable
        this.id = ParamMapUtil.getItem(queryItems, "umerchant.id", 0);
        this.serviceId = ParamMapUtil.getItem(queryItems, "umerchant.serviceId", 0);
        // editable
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.password", 0);
        // The checkbox alone can request a change; a non-empty password below forces the flag to
        // true, and an empty one keeps the old hash untouched.
        change_password = "Y".equalsIgnoreCase(ParamMapUtil.getItem(queryItems, "change_password", 0));
        if (tmp != null && tmp.length() > 0) {
            // only non empty string sent.
            this.password = AuthHelper.getPasswordHash(tmp, alg);
            change_password = true;
        }
        // Plain text fields are assigned with no blank check, so whatever the lookup yields
        // replaces the previous value.
        this.business_id = ParamMapUtil.getItem(queryItems, "umerchant.business_id", 0);
        this.terminal_id = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id", 0);
        this.terminal_id_code = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id_code", 0);
        this.terminal_id_code_mc = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id_code_mc", 0);
        this.terminal_id_code_visa = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id_code_visa", 0);
        this.terminal_id_code_diners = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id_code_diners", 0);
        this.terminal_id_code_amex = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id_code_amex", 0);
        this.terminal_id_code_jcb = ParamMapUtil.getItem(queryItems, "umerchant.terminal_id_code_jcb", 0);
        this.merchant_id = ParamMapUtil.getItem(queryItems, "umerchant.merchant_id", 0);
        this.merchant_id_mc = ParamMapUtil.getItem(queryItems, "umerchant.merchant_id_mc", 0);
        this.merchant_id_visa = ParamMapUtil.getItem(queryItems, "umerchant.merchant_id_visa", 0);
        this.merchant_id_diners = ParamMapUtil.getItem(queryItems, "umerchant.merchant_id_diners", 0);
        this.merchant_id_amex = ParamMapUtil.getItem(queryItems, "umerchant.merchant_id_amex", 0);
        this.merchant_id_jcb = ParamMapUtil.getItem(queryItems, "umerchant.merchant_id_jcb", 0);
        this.mcc = ParamMapUtil.getItem(queryItems, "umerchant.mcc", 0);
        this.name = ParamMapUtil.getItem(queryItems, "umerchant.name", 0);
        this.legal_name = ParamMapUtil.getItem(queryItems, "umerchant.legal_name", 0);
        this.address = ParamMapUtil.getItem(queryItems, "umerchant.address", 0);
        this.street = ParamMapUtil.getItem(queryItems, "umerchant.street", 0);
        this.city = ParamMapUtil.getItem(queryItems, "umerchant.city", 0);
        this.zip = ParamMapUtil.getItem(queryItems, "umerchant.zip", 0);
        this.country = ParamMapUtil.getItem(queryItems, "umerchant.country", 0);
        this.phone = ParamMapUtil.getItem(queryItems, "umerchant.phone", 0);
        this.email = ParamMapUtil.getItem(queryItems, "umerchant.email", 0);
        this.countryCd = ParamMapUtil.getItem(queryItems, "umerchant.countryCd", 0);
        this.nam_loc = ParamMapUtil.getItem(queryItems, "umerchant.nam_loc", 0);
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.default_tr_send_stat", 0);
        // No blank check here: this parameter must be present and numeric, or Integer.valueOf
        // throws NumberFormatException and setProperties stops.
        this.default_tr_send_stat = Integer.valueOf(tmp).intValue();
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.stan", 0);
        // Null, empty or a literal "null" in any case leaves the previous number in place; the
        // same guard is used for each numeric field below.
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.stan = Integer.valueOf(tmp).intValue();
        }
        // Runs even when no stan was sent, so a stored value above MAX_MER_STAN is also reset; the
        // next counter uses the value 0.
        if (this.stan > IPayConstants.MAX_MER_STAN) {
            this.stan = 0; // reinit to 0
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.collecttime", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            // A malformed time ends setProperties with the parse exception, after the fields above
            // were already overwritten.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            try {
                this.collecttime = sdf.parse(tmp);
            } catch (Exception e) {
                throw e;
            }
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.trans_file_id", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.trans_file_id = Integer.valueOf(tmp).intValue();
        }
        // Same wraparound as stan, against MAX_MER_FILE_ID.
        if (this.trans_file_id > IPayConstants.MAX_MER_FILE_ID) {
            this.trans_file_id = 0; // reinit to 0
        }
        this.acqid = ParamMapUtil.getItem(queryItems, "umerchant.acqid", 0);
        // acqid_mc is not read from the map, so it keeps whatever value it already had.
        this.acqid_visa = ParamMapUtil.getItem(queryItems, "umerchant.acqid_visa", 0);
        this.type = ParamMapUtil.getItem(queryItems, "umerchant.type", 0);
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.receipt_no", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.receipt_no = Integer.valueOf(tmp).intValue();
        }
        // Same wraparound as stan, against MAX_MER_RECEIPT_NO.
        if (this.receipt_no > IPayConstants.MAX_MER_RECEIPT_NO) {
            this.receipt_no = 0; // reinit to 0
        }
        this.currency_code = ParamMapUtil.getItem(queryItems, "umerchant.currency_code", 0);
        // Overwrites the twelve-zero default with the submitted value.
        this.posdatacode = ParamMapUtil.getItem(queryItems, "umerchant.posdatacode", 0);
        this.pay_form = ParamMapUtil.getItem(queryItems, "umerchant.pay_form", 0);
        this.rev_form = ParamMapUtil.getItem(queryItems, "umerchant.rev_form", 0);
        this.receipt_form = ParamMapUtil.getItem(queryItems, "umerchant.receipt_form", 0);
        this.declined_form = ParamMapUtil.getItem(queryItems, "umerchant.declined_form", 0);
        this.error_form = ParamMapUtil.getItem(queryItems, "umerchant.error_form", 0);
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.key_entry", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.key_entry = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.deniedcount", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.deniedcount = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.logincount", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.logincount = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.logincountspc", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.logincountspc = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.allowloginswpsc", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.allowloginswpsc = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.stype", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.stype = Integer.valueOf(tmp).intValue();
        }
        // The key text is taken as sent; the pub_key_fmt and pkp_ndx numbers that follow keep
        // their old values when blank.
        this.pubKey = ParamMapUtil.getItem(queryItems, "umerchant.pub_key", 0);
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.pub_key_fmt", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.pubKeyFmt = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.pkp_ndx", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.pkpNdx = Integer.valueOf(tmp).intValue();
        }
        this.feedback_url = ParamMapUtil.getItem(queryItems, "umerchant.feedback_url", 0);

        // merchant limits
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.CARD_TR_COUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.CARD_TR_COUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.CARD_TR_AMOUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.CARD_TR_AMOUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.SCARD_TR_COUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.SCARD_TR_COUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.SCARD_TR_AMOUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.SCARD_TR_AMOUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.TR_COUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.TR_COUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.TR_AMOUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.TR_AMOUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.TR_IP_COUNT_24H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.TR_IP_COUNT_24H = Integer.valueOf(tmp).intValue();
        }
        tmp = ParamMapUtil.getItem(queryItems, "umerchant.TR_IP_COUNT_1H", 0);
        if (tmp != null && !tmp.equalsIgnoreCase("null") && tmp.length() > 0) {
            this.TR_IP_COUNT_1H = Integer.valueOf(tmp).intValue();
        }

        // A checkbox counts as set only for "Y" in any case; an absent or other value yields
        // false, so an unchecked box clears the flag.
        this.cvv2_required = "Y".equalsIgnoreCase(ParamMapUtil.getItem(queryItems, "umerchant.cvv2req", 0));
        this.ecomBlocked = ParamMapUtil.getItem(queryItems, "umerchant.ecomBlocked", 0);
        this.ecomBlockedByAdmin = ParamMapUtil.getItem(queryItems, "umerchant.ecomBlockedByAdmin", 0);
        this.errorOnVeresU = "Y".equalsIgnoreCase(ParamMapUtil.getItem(queryItems, "umerchant.errorOnVeresU", 0));
        // The int from Misc.parseInt is narrowed to short, keeping its low 16 bits, and autoboxed,
        // so the field is non-null after this line.
        this.feedBackOptions = (short) Misc.parseInt(ParamMapUtil.getItem(queryItems, "umerchant.feedBackOptions", 0));
        String ffOptOld = ParamMapUtil.getItem(queryItems, "umerchant.ffOverrideUntilOld", 0);
        String ffOpt = ParamMapUtil.getItem(queryItems, "umerchant.ffOverrideUntil", 0);
        // A whole number means hours from now: "3" gives now plus 3 × 60 × 60 × 1000 = 10,800,000
        // ms. The long factors keep the product from overflowing int. Otherwise the previous
        // formatted value is parsed back with repDateFmt, and with neither present the field keeps
        // its value.
        if (Misc.isInt(ffOpt)) {
            // override period is given in hours from now
            this.ffOverrideUntil = new Date(System.currentTimeMillis() + Misc.parseInt(ffOpt) * 60L * 60L * 1000L);
        } else if (!Misc.isne(ffOptOld)) {
            this.ffOverrideUntil = repDateFmt.parse(ffOptOld);
        }

        // "now" stamps the current time; any other non-blank text must match dateTimeIso or its
        // parse failure propagates.
        String la = ParamMapUtil.getItem(queryItems, "umerchant.lastaccess", 0);
        if (!Misc.isne(la)) {
            if ("now".equals(la)) {
                this.lastaccess = new Date();
            } else {
                this.lastaccess = dateTimeIso.parse(la);
            }
        }

        // countries blocked by admin, comma separated
        String[] blkcountriesadm = ParamMapUtil.getItems(queryItems, "umerchant.blkcountriesadm");
        // Joins admin countries with commas, for example {"LT","LV"} gives "LT,LV". This replaces
        // the whole string, so any old merchant part after '|' is dropped unless the merchant list
        // is also sent.
        if (blkcountriesadm != null) {
        	StringBuffer sb = new StringBuffer();
        	for (int i = 0; i < blkcountriesadm.length; i++) {
        		sb.append(blkcountriesadm[i]);
        		if (i < blkcountriesadm.length-1) {
        			sb.append(",");
        		}	
            }
        	this.blkCountries = sb.toString();
        }
        
        // countries blocked by merchant, appended after the admin list with '|'
        String[] blkcountries = ParamMapUtil.getItems(queryItems, "umerchant.blkcountries");
        // When the admin list was not sent, the admin part of what blkCountries held before (up to
        // its first '|') is used as the prefix, so it survives an edit that carries only merchant
        // countries, and the old merchant list is replaced.
        if (blkcountries != null) {
        	StringBuffer sb = new StringBuffer();
        	for (int i = 0; i < blkcountries.length; i++) {
        		sb.append(blkcountries[i]);
        		if (i < blkcountries.length-1) {
        			sb.append(",");
        		}	
            }
            // split with limit -1 keeps empty pieces, and [0] is the text before the first '|', or
            // the whole string when there is none. For example, admin {"LT","LV"} with merchant
            // {"RU"} gives "LT,LV|RU". An empty merchant array gives "LT,LV|".
            this.blkCountries = Misc.en2e(this.blkCountries).split("\\|", -1)[0] + "|" + sb.toString();
        }

        // id loginai
        String[] idLoginIds = ParamMapUtil.getItems(queryItems, "umerchant.idlogin_id");
        // The code, name and validity arrays are indexed in step with idlogin_id, so each must
        // have at least as many entries as there are ids, or the loop throws.
        String[] idLoginCodes = ParamMapUtil.getItems(queryItems, "umerchant.idlogin_code");
        String[] idLoginNames = ParamMapUtil.getItems(queryItems, "umerchant.idlogin_name");
        ParamMapUtil.getItems(queryItems, "umerchant.idlogin_del");
        String[] idLoginValids = ParamMapUtil.getItems(queryItems, "umerchant.idlogin_valid");
        // parsinimo loop
        if (idLoginIds != null) {
            // Validity dates are date-only; the same formatter is reused for every row.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Replaces any earlier list, so rows not submitted are no longer in idLogins.
            this.idLogins = new LinkedList();
            for (int i = 0; idLoginIds != null && i < idLoginIds.length; i++) {
                IdLoginInfo xlo = new IdLoginInfo();
                // Rows with a non-numeric id, such as new rows, keep no oid.
                if (Misc.isInt(idLoginIds[i])) {
                    xlo.setOid(Misc.parseInt(idLoginIds[i]));
                }
                xlo.setMerchantId(id);
                xlo.setIdCode(idLoginCodes[i]);
                xlo.setIdName(idLoginNames[i]);
                // A bad date adds an error with the 1-based row number, but the row is still kept,
                // without a valid-to date.
                if (!Misc.isne(idLoginValids[i])) {
                    try {
                        xlo.setValidTo(sdf.parse(idLoginValids[i]));
                    } catch (Exception e) {
                        errors.add(ipctx.bundle.getString("Error.with.login.validity.date") + " " + (i + 1));
                    }
                }
                // Compares only against rows already kept, and the duplicate is still added. i+1
                // is the submitted row and j+1 is the position in the kept list; these differ when
                // earlier blank rows were dropped.
                for (int j = 0; j < this.idLogins.size(); j++) {
                    IdLoginInfo xlocheck = (IdLoginInfo) this.idLogins.get(j);
                    if (!Misc.isne(xlocheck.getIdCode()) && xlocheck.getIdCode().equals(xlo.getIdCode())) {
                        errors.add(ipctx.bundle.getString("Error.duplicate.id.code") + " " + (i + 1) + ", " + (j + 1));
                    }
                }
                // Rows with no oid, code or name are treated as blank and skipped.
                if (xlo.getOid() != null || !Misc.isne(xlo.getIdCode()) || !Misc.isne(xlo.getIdName())) {
                    this.idLogins.add(xlo);
                }
            }
        }
        // An empty list means every login row parsed; the caller must check it, because fields are
        // already updated either way.
        return errors;
    }

    @Override
    public String toString() {
        // Prints fields in a single line of name=value pairs separated by ';', printing "*****"
        // for a set password and null otherwise.
        StringBuffer sb = new StringBuffer();
        sb.append("Merchant {");
        sb.append("id=" + this.id + ";");
        sb.append("password=" + (this.password != null ? "*****" : null) + ";");
        sb.append("name=" + this.name + ";");
        sb.append("legal_name=" + this.legal_name + ";");
        sb.append("business_id=" + this.business_id + ";");
        sb.append("merchant_id=" + this.merchant_id + ";");
        sb.append("merchant_id_mc=" + this.merchant_id_mc + ";");
        sb.append("merchant_id_visa=" + this.merchant_id_visa + ";");
        sb.append("merchant_id_diners=" + this.merchant_id_diners + ";");
        sb.append("merchant_id_amex=" + this.merchant_id_amex + ";");
        sb.append("merchant_id_jcb=" + this.merchant_id_jcb + ";");
        sb.append("type=" + this.type + ";");
        sb.append("mcc=" + this.mcc + ";");
        sb.append("address=" + this.address + ";");
        sb.append("street=" + this.street + ";");
        sb.append("city=" + this.city + ";");
        sb.append("zip=" + this.zip + ";");
        sb.append("country=" + this.country + ";");
        sb.append("countryCd=" + this.countryCd + ";");
        sb.append("phone=" + this.phone + ";");
        sb.append("fax=" + this.fax + ";");
        sb.append("email=" + this.email + ";");
        sb.append("acqid=" + this.acqid + ";");
        sb.append("acqid_mc=" + this.acqid_mc + ";");
        sb.append("acqid_visa=" + this.acqid_visa + ";");
        sb.append("fid=" + this.fid + ";");
        sb.append("posdatacode=" + this.posdatacode + ";");
        sb.append("terminal_id=" + this.terminal_id + ";");
        sb.append("terminal_id_code=" + this.terminal_id_code + ";");
        sb.append("terminal_id_code_mc=" + this.terminal_id_code_mc + ";");
        sb.append("terminal_id_code_visa=" + this.terminal_id_code_visa + ";");
        sb.append("terminal_id_code_diners=" + this.terminal_id_code_diners + ";");
        sb.append("terminal_id_code_amex=" + this.terminal_id_code_amex + ";");
        sb.append("terminal_id_code_jcb=" + this.terminal_id_code_jcb + ";");
        sb.append("currency_code=" + this.currency_code + ";");
        sb.append("nam_loc=" + this.nam_loc + ";");
        sb.append("language=" + this.language + ";");
        sb.append("pay_form=" + this.pay_form + ";");
        sb.append("rev_form=" + this.rev_form + ";");
        sb.append("receipt_form=" + this.receipt_form + ";");
        sb.append("declined_form=" + this.declined_form + ";");
        sb.append("error_form=" + this.error_form + ";");
        sb.append("pubKey=" + this.pubKey + ";");
        sb.append("pubKeyFmt=" + this.pubKeyFmt + ";");
        sb.append("pkpNdx=" + this.pkpNdx + ";");
        sb.append("feedback_url=" + this.feedback_url + ";");
        sb.append("default_tr_send_stat=" + this.default_tr_send_stat + ";");
        sb.append("msgreasoncode=" + this.msgreasoncode + ";");
        sb.append("visaposdata=" + this.visaposdata + ";");
        sb.append("europosdata=" + this.europosdata + ";");
        sb.append("terminal_no=" + this.terminal_no + ";");
        sb.append("stan=" + this.stan + ";");
        sb.append("receipt_no=" + this.receipt_no + ";");
        sb.append("deniedcount=" + this.deniedcount + ";");
        sb.append("logincount=" + this.logincount + ";");
        sb.append("logincountspc=" + this.logincountspc + ";");
        sb.append("allowloginswpsc=" + this.allowloginswpsc + ";");
        sb.append("trans_file_id=" + this.trans_file_id + ";");
        sb.append("cvv2_required=" + this.cvv2_required + ";");
        sb.append("change_password=" + this.change_password + ";");
        sb.append("stype=" + this.stype + ";");
        sb.append("key_entry=" + this.key_entry + ";");
        sb.append("lastaccess=" + this.lastaccess + ";");
        sb.append("collecttime=" + this.collecttime + ";");
        sb.append("CARD_TR_COUNT_24H=" + this.CARD_TR_COUNT_24H + ";");
        sb.append("CARD_TR_AMOUNT_24H=" + this.CARD_TR_AMOUNT_24H + ";");
        sb.append("SCARD_TR_COUNT_24H=" + this.SCARD_TR_COUNT_24H + ";");
        sb.append("SCARD_TR_AMOUNT_24H=" + this.SCARD_TR_AMOUNT_24H + ";");
        sb.append("TR_COUNT_24H=" + this.TR_COUNT_24H + ";");
        sb.append("TR_AMOUNT_24H=" + this.TR_AMOUNT_24H + ";");
        sb.append("TR_IP_COUNT_24H=" + this.TR_IP_COUNT_24H + ";");
        sb.append("TR_IP_COUNT_1H=" + this.TR_IP_COUNT_1H + ";");
        sb.append("SCARD_TR_AMOUNT_24H=" + this.SCARD_TR_AMOUNT_24H + ";");
        sb.append("SCARD_TR_AMOUNT_24H=" + this.SCARD_TR_AMOUNT_24H + ";");
        sb.append("SCARD_TR_AMOUNT_24H=" + this.SCARD_TR_AMOUNT_24H + ";");
        sb.append("}");
        return sb.toString();
    }
}
