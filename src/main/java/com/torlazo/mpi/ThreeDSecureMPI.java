/*
 * Runs the merchant side of a 3-D Secure check for a payment transaction and serves an admin page
 * for merchant 3-D Secure profiles. sendPaReqIfEnrolled resolves card brand, schema id, scheme
 * profile, implementation class and merchant profile in that order, then hands the work to the
 * implementation. processPaRes later takes the transaction back out of the shared TransCache by
 * the request's MD and delegates again. The collaborators are injected through setters before use:
 * dbService and trCache are used without null checks, while cardTypeLocator is optional.
 * manageMProfile reads the request to update, delete or display a profile and renders template
 * pages whose fallbacks write bare HTML if a template fails.
 */
package com.torlazo.mpi;

import com.torlazo.ipay.CardTypeLocator;
import com.torlazo.ipay.IPayConstants;
import com.torlazo.ipay.IPayContext;
import com.torlazo.ipay.TransCache;
import com.torlazo.ipay.security.KeyStoreManager;
import com.torlazo.mpi.visa3ds.V3DSCC;
import com.torlazo.pay.Merchant;
import com.torlazo.pay.TimeOutException;
import com.torlazo.pay.Transaction;
import com.torlazo.pay.TransactionException;
import com.torlazo.util.EasyDate;
import com.torlazo.util.Misc;
import com.torlazo.util.web.HTMLForm;
import com.torlazo.util.web.HTMLHelp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreeDSecureMPI {

	/**
	 * One logger shared by all instances, including the static banner logic in the constructor.
	 */
	static Log                  log	      = LogFactory
			                                  .getLog(ThreeDSecureMPI.class);
	private KeyStoreManager     keyStoreManager	  = null;
	private CardTypeLocator     cardTypeLocator	  = null;
	private MPIDbServices       dbService	      = null;
	private TransCache          trCache	      = null;
	public static final String              mpiVersion	                          = "1.1.10";
	public static final String              mpiName	                          = "IPay3DSMPI";
	public static final String              COPYRIGHT	                          = "(C) by Sample Vendor 2005-2017";
	/**
	 * Set by the first constructor call so that the product banner is logged only once per class
	 * loading.
	 */
	static boolean                          logged	                          = false;
	public static final String              HURL;
	public static final String              INFOMAIL;
	public static final String              HTML_COPYRIGHT;
	public static final String              userAgent	                      ;

	static {
		HURL           = "http://vendor.example";
		INFOMAIL       = "info@vendor.example";
		// Ends with a closing body tag because the page printers replace the template's last
		// "</body>" with this block, so the tag is put back after the signature.
		HTML_COPYRIGHT = "<div style=\"font-size: 9px; text-align:center;\">Powered by "
		                         + mpiName
		                         + " "
		                         + mpiVersion
		                         + " "
		                         + "<a href=\""
		                         + HURL
		                         + "\" target=\"_blank\">"
		                         + COPYRIGHT
		                         + "</a></div></body>";
		userAgent      = "" + mpiName + " (" + mpiVersion + ")";

	}

	public ThreeDSecureMPI() {
		if (!logged) {
			log
			                                  .info(this.getClass().getSimpleName() + ": "
			                                                                + mpiName
			                                                                + " "
			                                                                + mpiVersion
			                                                                + " "
			                                                                + COPYRIGHT
			                                                                + ", "
			                                                                + HURL);
			logged          = true;
		}
	}

	/**
	 * Loads the class by name, creates it through its no-argument constructor and casts it to
	 * ThreeDSecureImpl; any failure (unknown class, no usable constructor, wrong type) is logged
	 * and null is returned, so callers must check the result.
	 */
	public ThreeDSecureImpl getMPIImpl(
	                                 final String mpiClass) {
		ThreeDSecureImpl mpi = null;
		try {
			@SuppressWarnings("rawtypes")
            final Class mpiImplClass = Class.forName(mpiClass);
			mpi = (ThreeDSecureImpl) mpiImplClass.newInstance();

			// Gives the new implementation a reference back to this instance before it is used.
			mpi.setBaseMPI(this);
		}
		catch (final Exception e) {
			log.error("MPI class error" + mpiClass, e);
		}
		return mpi;
	}

	/**
	 * Each missing piece of configuration (brand, schema id, scheme profile, merchant profile or
	 * enabled flag) makes it return false without reaching the implementation; a missing
	 * implementation class is thrown instead, so it ends in the catch below.
	 */
	public boolean sendPaReqIfEnrolled(
	                                 final IPayContext ipctx,
	                                 final Transaction tr) throws Exception {
		/*
		 * RETURNS true if PaReq was sent and false if not. If enrolled then
		 * PaReq is sent
		 */

		try {
			TDSProfile tdsp   = null;
			MProfile merprof  = null;
			// Without a locator the brand is not resolved and the caller must already have set
			// threeDSecureSchemaId on the transaction; with a locator, both brand and schema id
			// are overwritten from the PAN.
			if (cardTypeLocator != null) {
				tr.threeDSecureBrandId = cardTypeLocator.locateCardType(tr.card
				                                  .getPan());
				if (tr.threeDSecureBrandId == null) {
					log
					                                  .warn("cardTypeLocator brand was not found (null), will not do ThreeDSecure");
					return false;
				}
				// The lookup may itself yield null for a brand with no directory, which the next
				// check turns into a false return.
				tr.threeDSecureSchemaId = dbService
				                                  .getTDSDirIdByBrandId(tr.threeDSecureBrandId);
			}
			if (tr.threeDSecureSchemaId == null) {
				log
				                                  .warn("threeDSecureSchemaId was null, will not do ThreeDSecure");
				return false;
			}
			tdsp = dbService.getTDSProfile(tr.threeDSecureSchemaId);
			if (tdsp == null) {
				log
				                                  .info("ThreeDSecure profile for schema id '"
				                                                                + tr.threeDSecureSchemaId
				                                                                + "' was not found, will not do ThreeDSecure,"
				                                                                + " setting threeDSecureProcessed=false");
				tr.threeDSecureProcessed = false;
				tr.threeDSecureErrorMsg = "ThreeDSecure profile for brand '"
				                                  + tr.threeDSecureBrandId + "' was not found";
				return false;
			}
			// Unlike the profile lookups, a null implementation is treated as an error: the thrown
			// exception is wrapped below as TransactionException "Error.ThreeDSecure.failed".
			final ThreeDSecureImpl mpiImpl = getMPIImpl(tdsp.getMpiClass());
			if (mpiImpl == null) {
				throw new Exception("MPI Implementadtion "
				                                  + tdsp.getMpiClass() + " not found");
			}
			merprof = dbService.getMProfile(tr.merchant.id, tdsp.getSid());
			if (merprof == null) {
				log
				                                  .info("MPI profile for "
				                                                                + tr.merchant.id
				                                                                + ", "
				                                                                + tdsp
				                                                                                  .getSid()
				                                                                + " not found, will not do ThreeDSecure,"
				                                                                + " setting threeDSecureProcessed=false");
				tr.threeDSecureErrorMsg = "ThreeDSecure profile for merchant and brand '"
				                                  + tr.threeDSecureBrandId + "' was not found";
				tr.threeDSecureProcessed = false;
				return false;
			}
			// Only "y" in either case enables the profile; null, empty or any other value counts
			// as disabled.
			if (!"y".equalsIgnoreCase(merprof.getTdsEnabled())) {
				log
				                                  .info("MPI profile for "
				                                                                + tr.merchant.id
				                                                                + ", "
				                                                                + tdsp
				                                                                                  .getSid()
				                                                                + " was found but is not enabled, will not do ThreeDSecure,"
				                                                                + " setting threeDSecureProcessed=false");
				tr.threeDSecureErrorMsg = "ThreeDSecure 3DS profile for merchant is not enabled";
				tr.threeDSecureProcessed = false;
				return false;
			}
			// The version is applied before processed is set, so an unsupported version throws
			// into the catch while threeDSecureProcessed still holds its earlier value.
			setMPITdsVersion(mpiImpl, tdsp.getTdsVersion());
			tr.threeDSecureProcessed = true;
			log
			                                  .info("Porceed enrollment check using MPI profile "
			                                                                + tdsp
			                                                                                  .getSid()
			                                                                + " for "
			                                                                + tr.merchant.id);
			// The implementation's own boolean is returned unchanged as the result for the caller.
			return mpiImpl
			                                  .sendPaReqIfEnrolled(ipctx, tr, tdsp, merprof);
		}
		catch (final Exception e) {
			log.error("sendPaReqIfEnrolled failed (", e);
			log.debug("generating transaction exception Error.ThreeDSecure.failed");
			tr
			                                  .appendAppAddData("Error in PaReqIfEnrolled "
			                                                                + e);
			// Prefers the cause's message, so a wrapper whose cause says "read timed out" records
			// "read timed out"; concatenation turns a null message into the text "null".
			tr.threeDSecureErrorMsg = (e.getCause() != null) ? ("" + e
			                                  .getCause().getMessage()) : ("" + e
			                                  .getMessage());

			// Timeouts and transaction exceptions keep their own type so that callers can tell
			// them apart; every other exception is wrapped with the message key
			// "Error.ThreeDSecure.failed".
			if (!(e instanceof TimeOutException)
			                                  && !(e instanceof TransactionException))
				throw new TransactionException("Error.ThreeDSecure.failed", e);
			throw e;
		}

	}

	/**
	 * Never throws: it returns null if MD is missing or matches no cached transaction, and
	 * otherwise returns the transaction, with error flags set if a later step failed.
	 */
	public Transaction processPaRes(
	                                 final IPayContext ipctx) {
		Transaction tr         = null;
		TDSProfile tdsp        = null;
		try {

			final String MD                 = ipctx.req.getParameter("MD");
			if (log.isDebugEnabled())
				log.debug("MD=" + MD);
			if (MD == null)
				throw new RuntimeException(
				                                  "request MD is null unable to locate transaction");
			// remove rather than get: the entry is consumed, so a second post with the same MD
			// finds nothing and yields null.
			tr =
			                                  trCache.transactionCache.remove(MD);
			if (tr == null)
				throw new Exception(
				                                  "Cached transaction by MD '" + MD + "' not found");
			if (log.isDebugEnabled())
				log.debug("Found tr by MD=" + tr.uno);
			// Uses the schema id carried on the cached transaction, so the scheme profile is
			// looked up again instead of being kept in this object.
			tdsp =
			                                  dbService.getTDSProfile(tr.threeDSecureSchemaId);
			if (tdsp == null)
				throw new Exception(
				                                  "ThreeDSecure profile for schema id '"
				                                                    + tr.threeDSecureSchemaId + "' not found");
			final ThreeDSecureImpl mpiImpl = getMPIImpl(tdsp.getMpiClass());
			setMPITdsVersion(mpiImpl, tdsp.getTdsVersion());

			mpiImpl.processPaRes(ipctx, tr, tdsp);
		}
		catch (final Exception e) {
			log.error("porcess PaRes error", e);
			// Errors are recorded only when the transaction was found. It is still marked
			// processed, so it shows 3-D Secure as attempted but failed, with the message taken as
			// in sendPaReqIfEnrolled.
			if (tr != null) {
				tr.threeDSecureError = true;
				tr.threeDSecurePaResError = true;
				tr.threeDSecureProcessed = true;
				tr.threeDSecureErrorMsg = (e.getCause() != null) ? ("" + e
				                                  .getCause().getMessage()) : ("" + e
				                                  .getMessage());

			}
		}
		return tr;
	}

	/**
	 * Chooses the action by request parameter presence: "update" wins over "delete", and neither
	 * shows the form. Errors become an error page, except IOException from getting the writer.
	 */
	public final void manageMProfile(
	                                 final IPayContext ipctx,
	                                 final Merchant admin) throws IOException {
		int rslt           = 0;
		if (log.isDebugEnabled())
			log.debug("manageMProfile");
		/**
		 * add delete update -------------------------------
         */
		if (ipctx.req.getParameter("update") != null) { // insert or update
			try {
				final MProfile mp = new MProfile();
				mp.setProperties(ipctx.req.getParameterMap());
				// checks
				if (Misc.isne(mp.getSid())) {
					showMProfile(ipctx, admin, mp, ipctx.bundle
					                                  .getString("MProfile.sid.invalid"));
					return;
				}

				// Whether a profile with this mid and sid already exists decides between update
				// and insert; the row count returned is shown in brackets, such as "(1)".
				if (dbService.getMProfile(mp.getMid(), mp.getSid()) != null) {
					rslt = dbService.updateMProfile(mp);
					printResultPage(ipctx, ipctx.bundle
					                                  .getString("MProfile.updated.ok")
					                                  + " (" + rslt + ")");
				}
				else {
					rslt = dbService.insertMProfile(mp);
					printResultPage(ipctx, ipctx.bundle
					                                  .getString("MProfile.added.ok")
					                                  + " (" + rslt + ")");
				}

			}
			catch (final Exception e) {
				printErrorPage(ipctx, ipctx.resp.getWriter(), ipctx.bundle
				                                  .getString("Error.update.mprofile")
				                                  + ": " + e, e);
			}
		}
		else if (ipctx.req.getParameter("delete") != null) {
			try {
				final MProfile mp = new MProfile();
				// The whole request parameter map fills the profile; which fields deleteMProfile
				// matches on is up to the database service.
				mp.setProperties(ipctx.req.getParameterMap());
				rslt = dbService.deleteMProfile(mp);
				printResultPage(ipctx, ipctx.bundle
				                                  .getString("MProfile.deleted.ok")
				                                  + " (" + rslt + ")");
			}
			catch (final Exception e) {
				printErrorPage(ipctx, ipctx.resp.getWriter(), ipctx.bundle
				                                  .getString("Error.delete.mprofile")
				                                  + ": " + e, e);
			}
		}
		else { // show look, get
			try {
				showMProfile(ipctx, admin, null, null);
			}
			catch (final Exception e) {
				printErrorPage(ipctx, ipctx.resp.getWriter(), ipctx.bundle
				                                  .getString("Error.get.mprofile.form")
				                                  + ": " + e, e);
			}
		}
	}

	/**
	 * Renders the template named by ipctx.mprofForm. A null mp is loaded from the database when
	 * the merchantid and sid parameters pass the Misc.isne checks; otherwise it becomes a blank
	 * profile for that merchant. A null errors fills the error slot with an empty string.
	 */
	public void showMProfile(
	                                 final IPayContext ipctx,
	                                 final Merchant admin,
	                                 MProfile mp,
	                                 final String errors) throws Exception {

		final String merchantid        = ipctx.req.getParameter("merchantid");
		final String sid               = ipctx.req.getParameter("sid");
		if (log.isDebugEnabled())
			log
			                                  .debug("showMProfile merchantid=" + merchantid
			                                                                + ", sid=" + sid);
		final String formname          = ipctx.mprofForm;
		final HTMLForm form            = new HTMLForm(formname);
		form.replace("$servlet.uri$", ipctx.servletUri);
		form.replace("$merchant.id$", admin.id);
		if (errors != null)
			form.replace("$errors$", errors);
		else
			form.replace("$errors$", "");

		// The session key placeholder is filled only when the admin has a session.
		if (admin.session != null)
			form.replace("$merchant.sessionkey.key$", admin.session.key);
		form.replace("$action$", IPayConstants.ACTIONS.ADM_MERMPROF);

		// load the stored profile when none was passed in
		if (mp == null && !Misc.isne(merchantid) && !Misc.isne(sid)) {
			mp = dbService.getMProfile(merchantid, sid);
		}
		// Also covers a database lookup that found nothing, so the form still carries the
		// requested merchant id.
		if (mp == null) {
			mp = new MProfile();
			mp.setMid(merchantid);
		}

		final StringBuffer optionList = new StringBuffer(256);

		final List<TDSProfile> dtsprofiles = dbService.getTDSProfiles();
		// Builds the scheme selector: a first option with an empty value, then one option per
		// scheme profile, and the one whose sid equals the profile's sid is marked selected.
		optionList.append("<select name=\"umprof.sid\">\n");
		// set first option invalid
		optionList.append("<option value=\"\">--------</option>\n");
		// get selected value

		for (int i           = 0; dtsprofiles != null && i < dtsprofiles.size(); i++) {
			final TDSProfile dtsp = dtsprofiles.get(i);
			if ((mp.getSid() != null)
			                                  && mp.getSid().equals(dtsp.getSid()))
				optionList.append("<option selected value=\""
				                                                + dtsp.getSid() + "\">" + dtsp.getName()
				                                                + "</option>\n");
			else
				optionList.append("<option value=\"" + dtsp.getSid() + "\">"
				                                                + dtsp.getName() + "</option>\n");
		}
		optionList.append("</select>\n");
		form.replace("$umprof.mid$", HTMLHelp.esc(mp.getMid()));
		form.replace("$umprof.sid$", HTMLHelp.esc(mp.getSid()));
		form.replace("$umprof.sidOpts$", optionList.toString());
		form.replace("$umprof.tdsAcqBin$", HTMLHelp.esc(mp.getTdsAcqBin()));
		form.replace("$umprof.tdsClCertAlias$", HTMLHelp
		                                  .esc(mp.getTdsClCertAlias()));
		form.replace("$umprof.tdsClCertKsId$",
		                                  HTMLHelp.esc(mp.getTdsClCertKsId()));
		form.replace("$umprof.tdsClPrikAlias$", HTMLHelp
		                                  .esc(mp.getTdsClPrikAlias()));
		form.replace("$umprof.tdsClPrikKsId$",
		                                  HTMLHelp.esc(mp.getTdsClPrikKsId()));
		form.replace("$umprof.tdsMCountryC$", HTMLHelp.esc(mp.getTdsMCountryC()));
		form.replace("$umprof.tdsMid$", HTMLHelp.esc(mp.getTdsMid()));
		form.replace("$umprof.tdsMName$", HTMLHelp.esc(mp.getTdsMName()));
		form.replace("$umprof.tdsMPass$", HTMLHelp.esc(mp.getTdsMPass()));
		form.replace("$umprof.tdsMUrl$", HTMLHelp.esc(mp.getTdsMUrl()));

		// The checkbox is checked only for "y" in either case, the same test sendPaReqIfEnrolled
		// uses to decide whether the profile is enabled.
		form
		                                  .replace("$umprof.tdsEnabled$",
		                                                                "y".equalsIgnoreCase(mp.getTdsEnabled()) ? "checked"
		                                                                                  : "");

		form.printAll(ipctx.resp.getWriter());
	}

	/**
	 * A null or empty version returns without touching the implementation; only the two V3DSCC
	 * versions are passed on, and any other value, for example "2.0.0", throws
	 * IllegalArgumentException.
	 */
	public void setMPITdsVersion(
	                                 final ThreeDSecureImpl mpiImpl,
	                                 final String version) throws Exception {
		if (Misc.isne(version))
			return;

		if (V3DSCC.VERSION.V_1_0_1.equals(version) || V3DSCC.VERSION.V_1_0_2.equals(version))
			mpiImpl.setTdsVersion(version);

		else
			throw new IllegalArgumentException("undefined tds version: "
			                                  + version);
	}

	public final CardTypeLocator getCardTypeLocator() {
		return cardTypeLocator;
	}

	public final void setCardTypeLocator(
	                                 final CardTypeLocator cardTypeLocator) {
		this.cardTypeLocator = cardTypeLocator;
	}

	public final MPIDbServices getDbService() {
		return dbService;
	}

	public final void setDbService(
	                                 final MPIDbServices dbService) {
		this.dbService = dbService;
	}

	public final KeyStoreManager getKeyStoreManager() {
		return keyStoreManager;
	}

	public final void setKeyStoreManager(
	                                 final KeyStoreManager keyStoreManager) {
		this.keyStoreManager = keyStoreManager;
	}

	public final TransCache getTrCache() {
		return trCache;
	}

	public final void setTrCache(
	                                 final TransCache trCache) {
		this.trCache = trCache;
	}

	/**
	 * Writes to the writer the caller passes and never throws: if the template in ipctx.errorForm
	 * cannot be filled or printed, a bare HTML page with the escaped message and exception is
	 * written, and a failure of that is only logged.
	 */
	public final void printErrorPage(
	                                 final IPayContext ipctx,
	                                 final PrintWriter out,
	                                 final String errormsg,
	                                 final Exception ex) {
		log.info("Error page: " + errormsg, ex);
		try {
			final HTMLForm error_form = new HTMLForm(ipctx.errorForm, true);

			error_form.replace("$product$", mpiName);
			error_form.replace("$version$", mpiVersion);
			error_form.replace("$error$", HTMLHelp.esc(Misc.en2e(errormsg)));
			if (ex != null)
				error_form.replace("$exception$", HTMLHelp.esc(ex.toString()));
			else
				error_form.replace("$exception$", "");

			// The date is formatted in the context's time zone, ipctx.tz.
			error_form.replace("$date$", HTMLHelp.esc(EasyDate
			                                  .LocalTimeDate(ipctx.tz)));
			// Puts the signature block in place of the last "</body>", and the block closes the
			// body again itself.
			error_form.replaceOnceFromBtm("</body>", this.genAppSignature());
			error_form.printAll(out);
		}
		catch (final Exception e) {
			try {
				log.error("Failed to print errorpage: " + e, e);
				out.println("<html><body>");
				out.println("<br><h3>Processing failed: </h3>");
				out.println("<pre>");
				if (errormsg != null)
					out.println(HTMLHelp.esc(errormsg));
				if (ex != null)
					out.println(HTMLHelp.esc(ex.toString()));
				out.println("</pre>");
				out.println("</body></html>");
			}
			catch (final Exception ee) {
				log.error("Failed to print error: " + ee, ee);
			}
		}
	}

	/**
	 * getWriter runs outside the try, so its IOException reaches the caller; after that, template
	 * failures fall back to a bare page and are not rethrown.
	 */
	public final void printResultPage(
	                                 final IPayContext ipctx,
	                                 final String result) throws IOException {
		final PrintWriter out = ipctx.resp.getWriter();
		try {
			final HTMLForm form = new HTMLForm(ipctx.resultForm, true);
			if (result != null)
				log.debug(result);
			form.replace("$product$", HTMLHelp.esc(mpiName));
			form.replace("$version$", HTMLHelp.esc(mpiVersion));
			form.replace("$result$", HTMLHelp.esc(result));
			form.replace("$date$", HTMLHelp.esc(EasyDate.LocalTimeDate(ipctx.tz)));
			form.replaceOnceFromBtm("</body>", this.genAppSignature());
			form.printAll(out);
		}
		catch (final Exception e) {
			try {
				log.error("Failed to print resultpage: " + e, e);
				out.println("<html><body>");
				out.println("<br><h3>Result: </h3>");
				out.println("<pre>");
				if (result != null)
					out.println(HTMLHelp.esc(result));
				out.println("</pre>");
				out.println("</body></html>");
			}
			catch (final Exception ee) {
				log.error("Failed to print result: " + ee);
			}
		}
	}

	/**
	 * Returns the constant HTML_COPYRIGHT block that both page printers insert before the end of
	 * the body.
	 */
	public final String genAppSignature() {
		return HTML_COPYRIGHT;
	}

}
