/*
 * Carries the state of one request in the payment web application: the servlet request and
 * response, socket connection, merchant, transaction and authorizer, plus resolved paths for the
 * HTML templates and the localisation bundle. setFormProperties builds each template path from
 * configuration, with defaults under a language directory. setTemplates then lets a merchant's own
 * form names override some of those paths. The language comes from getLanguage, which reads req
 * and the merchant's session. So req must be set before setFormProperties runs, and merchant must
 * be set first if the session language is to count.
 */
package com.torlazo.ipay;

import com.torlazo.ipay.web.Session;
import com.torlazo.pay.Currency;
import com.torlazo.pay.Merchant;
import com.torlazo.pay.Transaction;
import com.torlazo.util.Misc;
import com.torlazo.util.SmartProperties;
import com.torlazo.util.net.SocketConnection;

import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IPayContext {

    public SmartProperties bundle = null;
    public int currentECPV = -1;

    public boolean completed = false;
    public boolean timeout = false;

    public boolean mask3dsMsgPan = true;

    public String mpiTermUrl; // global one for PARes reposnses
    public String servletUri; // global one for TermUrl , MD

    public SocketConnection con = null;
    /**
     * Created in the constructor, so it is never null on a new context; Hashtable synchronizes its
     * own methods.
     */
    public Hashtable<String, Currency> currencyCache = null;
    public HttpServletResponse resp = null;
    public HttpServletRequest req = null;

    public String BUNDLE = "LocalStrings"; // i18n bundle

    public String htmlPath = null;
    public String configPath = null;
    public String helpForm = null;
    public String helpFormAdm = null;
    public String supportForm = null;
    public String payForm = null;
    public String payFormEc = null;
    public String reversalForm = null;
    public String reversalFormEc = null;
    public String reversalFormAdm = null;
    public String receiptForm = null;
    public String declinedForm = null;
    public String declinedFormEcom = null;
    /**
     * Only errorForm and resultForm have values before setFormProperties runs; every other form
     * field stays null until then.
     */
    public String errorForm = IPayConstants.FORMS.ERROR_FORM;
    public String waitPageForm = null;
    public String transReportQueryForm = null;
    public String transReportQueryFormAdm = null;
    public String transListForm = null;
    public String transBrowseForm = null;
    public String summryReportForm = null;
    public String transSendForm = null;
    public String passwordForm = null;
    public String servicesForm = null;
    public String servicesFormEcom = null;
    public String servicesFormAdm = null;
    public String loginForm = null;
    public String logoffForm = null;
    public String resultForm = IPayConstants.FORMS.RESULT_FORM;
    public String merchantForm = null;
    public String mprofForm = null;
    public String merchantListForm = null;
    public String tdstForm = null;    //3d secure tunnel transfer

    public boolean correctPaResCertChainOrder = false;

    public Authorizer authorizer = null;
    public Transaction tx = null;
    public Merchant merchant = null;

    public long ctxUno = -1;
    public String action = null;

    public TimeZone tz = null;

    public IPayContext() {
	currencyCache = new Hashtable<String, Currency>(); 
    }

    // application internals setup --------------------------
    public final void setFormProperties(SmartProperties ip, String app_path, String config_path, String def_lang) {

	// htmlPath is the base directory plus the language and a slash. For example, with app_path
	// "/srv/app" and language "en" it is "/srv/app/WEB-INF/html/en/". A configured HTML_PATH must
	// end with a separator itself, because the language is appended directly.
	htmlPath = ip.getProperty("HTML_PATH", app_path + "/WEB-INF/html/") + getLanguage(def_lang) + "/";

	// A form whose property is set uses that value verbatim, with no htmlPath in front; otherwise
	// it gets htmlPath plus the default file name.
	helpForm = ip.getProperty("HELP_FORM", htmlPath + IPayConstants.FORMS.HELP_FORM);
	helpFormAdm = ip.getProperty("HELP_FORM_ADM", htmlPath + IPayConstants.FORMS.HELP_FORM_ADM);

	supportForm = ip.getProperty("SUPPORT_FORM", htmlPath + IPayConstants.FORMS.SUPPORT_FORM);

	payForm = ip.getProperty("PAY_FORM", htmlPath + IPayConstants.FORMS.PAY_FORM);
	payFormEc = ip.getProperty("PAY_FORM_EC", htmlPath + IPayConstants.FORMS.PAY_FORM_EC);

	reversalForm = ip.getProperty("REVERSAL_FORM", htmlPath + IPayConstants.FORMS.REVERSAL_FORM);
	reversalFormEc = ip.getProperty("REVERSAL_FORM_EC", htmlPath + IPayConstants.FORMS.REVERSAL_FORM_EC);
	reversalFormAdm = ip.getProperty("REVERSAL_FORM_ADM", htmlPath + IPayConstants.FORMS.REVERSAL_FORM_ADM);

	receiptForm = ip.getProperty("RECEIPT_FORM", htmlPath + IPayConstants.FORMS.RECEIPT_FORM);

	errorForm = ip.getProperty("ERROR_FORM", htmlPath + IPayConstants.FORMS.ERROR_FORM);
	waitPageForm = ip.getProperty("WAIT_FORM", htmlPath + IPayConstants.FORMS.WAIT_FORM);
	declinedForm = ip.getProperty("DECLINED_FORM", htmlPath + IPayConstants.FORMS.DECLINED_FORM);
	declinedFormEcom = ip.getProperty("DECLINED_FORM_EC", htmlPath + IPayConstants.FORMS.DECLINED_FORM_EC);

	// report forms
	transReportQueryForm = ip.getProperty("LISTQUERY_FORM", htmlPath + IPayConstants.FORMS.TRANS_QUERY_FORM);
	transReportQueryFormAdm = ip.getProperty("LISTQUERY_FORM_ADM", htmlPath + IPayConstants.FORMS.TRANS_QUERY_FORM_ADM);
	transListForm = ip.getProperty("LIST_FORM", htmlPath + IPayConstants.FORMS.TRANS_LIST_FORM);
	transBrowseForm = ip.getProperty("TRANS_BROWSE_FORM", htmlPath + IPayConstants.FORMS.TRANS_BROWSE_FORM);
	transSendForm = ip.getProperty("TRANS_SEND_FORM", htmlPath + IPayConstants.FORMS.TRANS_SEND_FORM);
	summryReportForm = ip.getProperty("SUMMARY_FORM", htmlPath + IPayConstants.FORMS.SUMMARY_FORM);
	passwordForm = ip.getProperty("PASS_FORM", htmlPath + IPayConstants.FORMS.PASS_FORM);

	merchantForm = ip.getProperty("MERCHANT_FORM", htmlPath + IPayConstants.FORMS.MERCHANT_FORM);
	mprofForm = ip.getProperty("MPROF_FORM", htmlPath + IPayConstants.FORMS.MPROF_FORM);
	merchantListForm = ip.getProperty("MERCHANT_LIST_FORM", htmlPath + IPayConstants.FORMS.MERCHANT_LIST_FORM);

	servicesForm = ip.getProperty("SERVICES_FORM", htmlPath + IPayConstants.FORMS.SERVICES_FORM);
	servicesFormEcom = ip.getProperty("ESERVICES_FORM", htmlPath + IPayConstants.FORMS.ESERVICES_FORM);
	servicesFormAdm = ip.getProperty("ASERVICES_FORM", htmlPath + IPayConstants.FORMS.ASERVICES_FORM);

	loginForm = ip.getProperty("LOGIN_FORM", htmlPath + IPayConstants.FORMS.LOGIN_FORM);
	logoffForm = ip.getProperty("LOGOFF_FORM", htmlPath + IPayConstants.FORMS.LOGOFF_FORM);

	resultForm = ip.getProperty("RESULT_FORM", htmlPath + IPayConstants.FORMS.RESULT_FORM);

	tdstForm = ip.getProperty("TDST_FORM", htmlPath + IPayConstants.FORMS.TDST_FORM);

	// localisation
	BUNDLE = config_path + ip.getProperty("BUNDLE_" + getLanguage(def_lang), ip.getProperty("BUNDLE_" + def_lang));
	configPath = config_path;
    }

    /**
     * Overlays a merchant's own form names on the current paths; a null or empty name leaves its
     * path as it is. Names that Misc.isAbsPath accepts are used unchanged, and others are joined
     * to htmlPath. So setFormProperties must run first, or relative paths begin with "null". One
     * pay_form sets both pay paths, rev_form sets all three reversal paths and declined_form sets
     * both declined paths.
     */
    public final void setTemplates(Merchant cmer) {
	if (cmer.pay_form != null && cmer.pay_form.length() > 0) {
	    payForm = Misc.isAbsPath(cmer.pay_form) ? cmer.pay_form : htmlPath + cmer.pay_form;
	    payFormEc = Misc.isAbsPath(cmer.pay_form) ? cmer.pay_form : htmlPath + cmer.pay_form;
	}

	if (cmer.rev_form != null && cmer.rev_form.length() > 0) {
	    reversalForm = Misc.isAbsPath(cmer.rev_form) ? cmer.rev_form : htmlPath + cmer.rev_form;
	    reversalFormEc = Misc.isAbsPath(cmer.rev_form) ? cmer.rev_form : htmlPath + cmer.rev_form;
	    reversalFormAdm = Misc.isAbsPath(cmer.rev_form) ? cmer.rev_form : htmlPath + cmer.rev_form;
	}

	if (cmer.receipt_form != null && cmer.receipt_form.length() > 0) receiptForm = Misc.isAbsPath(cmer.receipt_form) ? cmer.receipt_form : htmlPath + cmer.receipt_form;

	if (cmer.declined_form != null && cmer.declined_form.length() > 0) {
	    declinedForm = Misc.isAbsPath(cmer.declined_form) ? cmer.declined_form : htmlPath + cmer.declined_form;
	    declinedFormEcom = Misc.isAbsPath(cmer.declined_form) ? cmer.declined_form : htmlPath + cmer.declined_form;
	}

	if (cmer.error_form != null && cmer.error_form.length() > 0) errorForm = Misc.isAbsPath(cmer.error_form) ? cmer.error_form : htmlPath + cmer.error_form;

    }

    // i18n and l10n BUNDLE
    // -------------------------------------------------------------

    public String getLanguage(String default_lang) {
	// A lang parameter counts only if it is exactly two lowercase ASCII letters. "?lang=de" gives
	// "de", while "DE" or "deu" is ignored and the session's stored language or default_lang is
	// used instead. req must be non-null.
	Session sk = getSessionKey();
	String lang = null;
	String pform = null;
	boolean pformValid = false;
	pform = req.getParameter("lang");
	pformValid = pform != null && pform.length() == 2 && pform.charAt(0) >= 'a' && pform.charAt(0) <= 'z' && pform.charAt(1) >= 'a' && pform.charAt(1) <= 'z';
	// Storing a valid parameter in the session makes it stick for later requests that carry no
	// lang parameter.
	if (pformValid && sk != null) sk.locale = pform;
	// With a session, the line above has already copied any valid parameter into sk.locale, so the
	// session branch covers both cases. Without a session, a valid parameter is used but not
	// remembered.
	lang = sk != null && sk.locale != null ? sk.locale : pformValid ? pform : null;

	return lang == null ? default_lang : lang;
    }

    /**
     * Returns null when no merchant is set, and getLanguage then neither reads nor stores a
     * session language.
     */
    public Session getSessionKey() {
	return merchant != null ? merchant.session : null;
    }

}
