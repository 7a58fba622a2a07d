/*
 * Holds shared constants: default HTML template file names, string codes for actions, and numeric
 * upper limits. The FORMS names are bare file names. IPayContext.setFormProperties puts its
 * language-specific HTML directory in front of most of them, unless a configuration property gives
 * a path of its own.
 */
package com.torlazo.ipay;

public interface IPayConstants {
    
    /**
     * These names get IPayContext.htmlPath in front of them, and htmlPath ends in a language
     * directory, so the same file name picks a different translated copy for each language.
     */
    public interface FORMS {
	public static final String HELP_FORM = "help.html";
	public static final String HELP_FORM_ADM = "help_adm.html";
	public static final String SUPPORT_FORM = "support.html";
	public static final String PAY_FORM = "pay_form.html";
	public static final String PAY_FORM_EC = "pay_form_ec.html";
	public static final String REVERSAL_FORM = "reversal_form.html";
	public static final String REVERSAL_FORM_EC = "reversal_form_ec.html";
	public static final String REVERSAL_FORM_ADM = "reversal_form_adm.html";
	public static final String RECEIPT_FORM = "receipt_form.html";
	public static final String DECLINED_FORM = "declined.html";
	public static final String DECLINED_FORM_EC = "declined_ec.html";

	/**
	 * ERROR_FORM and RESULT_FORM are also the starting values of IPayContext.errorForm and
	 * resultForm, which stay bare names without a directory until setFormProperties replaces them.
	 */
	public static final String ERROR_FORM = "error.html";
	public static final String WAIT_FORM = "waitpage.html";
	public static final String AUTHREQ_FORM = "authrequired.html";
	// report related form names
	public static final String TRANS_QUERY_FORM = "trans_query.html";
	public static final String TRANS_QUERY_FORM_ADM = "trans_query_adm.html";
	public static final String TRANS_LIST_FORM = "trans_list.html";
	public static final String TRANS_BROWSE_FORM = "transaction.html";
	public static final String SUMMARY_FORM = "rep_summary.html";
	// admin
	public static final String TRANS_SEND_FORM = "trans_send.html";
	public static final String PASS_FORM = "password.html";
	public static final String SERVICES_FORM = "services.html";
	public static final String ESERVICES_FORM = "services_e.html";
	public static final String ASERVICES_FORM = "services_adm.html";
	public static final String LOGIN_FORM = "login.html";
	public static final String LOGOFF_FORM = "logoff.html";
	public static final String RESULT_FORM = "results.html";
	public static final String MERCHANT_FORM = "merchant.html";
	public static final String MPROF_FORM = "merprof.html";
	public static final String MERCHANT_LIST_FORM = "merchant_list.html";

	public static final String SENDPAREQ_FORM = "pareqpage.html";
	public static final String TDST_FORM = "pay_form_tdst.html";
    }

    /**
     * The constant names are short forms of their values, for example GET_AUTF is "getauthform"
     * and PROCESS_CTR is "procatr", so searching for a value finds the code that uses it only by
     * the value.
     */
    public interface ACTIONS {
	public static final String GET_LOGINF = "login";
	public static final String PROCESS_CTR = "procatr";
	public static final String GET_HELP = "gethelp";
	public static final String GET_CSS = "getcss";
	public static final String GET_SUP = "getsup";
	public static final String SEND_SUP = "sendsup";
	public static final String GAF = "gaf";

	public static final String GET_AUTF = "getauthform";
	public static final String GET_REVF = "getreversalform";
	public static final String AUTHORISE = "authorise";

	// admin functions start here
	public static final String CHANGE_PASSW = "changepass";
	public static final String GET_SERVICES = "getservices";
	public static final String LOGOFF = "logoff";

	// report related stuff
	public static final String GET_REPORTF = "getlistform";
	public static final String GET_PASSWF = "getpassform";

	public static final String GET_TRLIST = "gettranslist";

	public static final String BROWSE_TR = "browsetransaction";
	public static final String UPDATE_TR = "updatetransactions";

	// admin functions

	public static final String ADM_MERCHANT = "managemerchant";
	public static final String ADM_MERMPROF = "managemprof";
	public static final String ADM_GETTRSNDF = "getsendform";
	public static final String ADM_SENDTRANS = "sendtrans";
	public static final String ADM_CSS = "managecss";
	public static final String ADM_ACCESS = "manageaccess";

	// MECOM
	public static final String MECOM_SET = "mecomset";
	/**
	 * The MECOM group's constant names again differ from their values: PRO_PARES is "ppares", and
	 * GET_TDSTFORM is "gettdtform".
	 */
	public static final String PRO_PARES = "ppares";

	public static final String GET_TDSTFORM = "gettdtform";
	public static final String MAKE_TDSTPAY = "maketdtpay";

    }
    // ----------------------------------------------------------------
    final static int MAX_MER_RECEIPT_NO = 99999;
    final static int MAX_MER_STAN = 999999;
    final static int MAX_MER_FILE_ID = 99999;

}
