/*
 * Runs a 3-D Secure endpoint that takes either a first merchant request or a returned PaRes and
 * answers with a signed result map. For a first request, processRequest checks the parameters and
 * their MAC through validateMerchantRequest, then asks ThreeDSecureMPI to send a PaReq if the card
 * is enrolled. When a PaRes parameter is present, it has the MPI process the PaRes and finds the
 * transaction again by MD. Both paths end in fillResults, which signs the values with
 * calculateMac. init must run first because it builds the data source, transaction cache, MPI, key
 * stores and paths that processRequest shares.
 */
package com.torlazo.mpi;

import com.torlazo.ipay.IPayContext;
import com.torlazo.ipay.IPayConstants;
import com.torlazo.ipay.TransCache;
import com.torlazo.ipay.security.KeyStoreManager;
import com.torlazo.ipay.web.RequestParser;
import com.torlazo.pay.Card;
import com.torlazo.pay.Currency;
import com.torlazo.pay.Merchant;
import com.torlazo.pay.TimeOutException;
import com.torlazo.pay.Transaction;
import com.torlazo.util.Base64;
import com.torlazo.util.FastDate;
import com.torlazo.util.Misc;
import com.torlazo.util.SmartProperties;

import static com.torlazo.util.Misc.en2e;
import static com.torlazo.util.Misc.isNumber;
import static com.torlazo.util.Misc.isne;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MPIExtIntService{
    static Log log = LogFactory.getLog(MPIExtIntService.class);
    /**
     * Separator written after every value in both MAC bases: the one checked on the incoming
     * request and the one built for the result.
     */
    static final char SEP = ';';
    /**
     * Parses purchaseDate. The pattern is 17 characters long, which matches the length check in
     * validateMerchantRequest.
     */
    static final FastDate GMTDate = new FastDate("yyyyMMdd HH:mm:ss", TimeZone.getTimeZone("GMT"));

    MPIDbServices mpidbs = null;
    ThreeDSecureMPI mpi = null;
    ServletContext sctx;
    TransCache trCache;
    String servletPath = "";
    String configPath = "";
    /**
     * Numbers each request so its "New Req" and "End Req" log lines can be matched.
     */
    AtomicLong counter;
    /**
     * Created empty in init. processRequest reads HTML_PATH and ERROR_FORM from it and falls back
     * to its defaults when they are absent.
     */
    SmartProperties props = null;
    SmartProperties bundle = null;
    TimeZone gmt = TimeZone.getTimeZone("GMT");

    public void init(ServletContext sctx) throws Exception {
        String log4j = sctx.getInitParameter("LOG4J");
        if (log4j != null && log4j.length() > 0) {
            try {
                // Picks DOMConfigurator for a ".xml" file name and PropertyConfigurator otherwise,
                // then calls the public static configure(String) on it by reflection. Any failure
                // is logged and initialization goes on.
                Object pcf = Class.forName(log4j.toLowerCase().endsWith(".xml")
                        ? "org.apache.log4j.xml.DOMConfigurator"
                        : "org.apache.log4j.PropertyConfigurator").newInstance();
                Method[] allMethods = pcf.getClass().getDeclaredMethods();
                for (Method m : allMethods) {
                    if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())) {
                        if ("configure".equals(m.getName()) && m.getParameterTypes() != null &&
                                m.getParameterTypes().length == 1 && m.getParameterTypes()[0].
                                getCanonicalName().equals(String.class.getCanonicalName())) {
                            m.invoke(pcf, log4j);
                        }
                    }
                }
            } catch (Throwable t) {
                log.error("Applying Log4j custom config from file " + log4j + " failed", t);
            }
        }
        this.counter = new AtomicLong(0);
        this.sctx = sctx;
        this.mpidbs = new MPIDbServices();
        log.info("MPIExtIntService initialization..");
        // Defaults to "jdbc/mpids" and can be overridden by the DS_NAME init parameter. The name
        // is looked up under "java:comp/env/", and a lookup failure propagates out of init.
        String dsName = "jdbc/mpids";
        if (sctx.getInitParameter("DS_NAME") != null)
            dsName = sctx.getInitParameter("DS_NAME");
        log.info("MPIExtIntService acquiring container data source " + dsName);
        this.mpidbs.ds = (DataSource) new InitialContext().lookup("java:comp/env/" + dsName);
        this.trCache = new TransCache(5 * 60 * 1000, 60 * 60 * 1000);
        this.trCache.start();
        this.mpi = new ThreeDSecureMPI();
        this.mpi.setDbService(mpidbs);
        this.mpi.setTrCache(trCache);
        KeyStoreManager ksMan = new KeyStoreManager();
        ksMan.initKeyStores(mpi.getDbService().getKsProfiles());
        this.mpi.setKeyStoreManager(ksMan);
        // Falls back to the web application's real root path when SERVLET_PATH is not configured;
        // CONFIG_PATH below falls back to WEB-INF in the same way.
        this.servletPath = sctx.getInitParameter("SERVLET_PATH");
        if (this.servletPath == null) {
            this.servletPath = sctx.getRealPath("/");
        }
        log.info("SERVLET_PATH=" + servletPath);
        this.configPath = sctx.getInitParameter("CONFIG_PATH");
        if (configPath == null) {
            configPath = sctx.getRealPath("/WEB-INF");
        }
        log.info("CONFIG_PATH=" + configPath);
        props = new SmartProperties();
        // The string bundle is read from configPath, so it must be loaded after the path has been
        // resolved.
        bundle = MPIAdminServlet.load(configPath + "/LocalStrings_en.properties");
    }

    /**
     * Hashes the UTF-8 bytes of the whole sequence with SHA-256 and returns the digest as Base64.
     * Any key material must already be part of the input.
     */
    public static String calulateMacSHA256(CharSequence sc) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] mac = sha256.digest(sc.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.encode(mac);
    }

    /**
     * Declaration order fixes the order of values in the result MAC base. feedBackUrl is not
     * listed here, so the MAC does not cover it.
     */
    public enum RetParam {
        merchantId("merchantId"),
        transactionId("transactionId"),
        enrollmentStatus("enrollmentStatus"),
        authenticationStatus("authenticationStatus"),
        details("details"),
        xid("xid"),
        eci("eci"),
        cavv("cavv"),
        cavvAlg("cavvAlg"),
        mac("mac");

        public final String key;

        private RetParam(String k) {
            key = k;
        }
    }

    /**
     * Returns null when the PaReq has already been sent to the ACS, so the caller must handle a
     * null map. Otherwise it returns the ordered, MAC-signed result.
     */
    public Map<String,String> processRequest(HttpServletRequest req, HttpServletResponse res) {
        long cnt = this.counter.incrementAndGet();
        long start = System.currentTimeMillis();
        log.info("New Req " + cnt + " "+req.getMethod()+": "+req.getRequestURI() + " from " + req.getRemoteAddr() +
                " ctl=" + req.getContentLength());
        if (log.isDebugEnabled()) {
            RequestParser.debugHeaders(log, req);
            RequestParser.debugRequestParams(log, req);
        }
        IPayContext ipctx = new IPayContext();
        ipctx.req = req;
        ipctx.resp = res;
        ipctx.correctPaResCertChainOrder = true;
        ipctx.mask3dsMsgPan = true; // Secure
        ipctx.tz = this.gmt;
        // The HTML path is the configured or default directory, followed by
        // ipctx.getLanguage("en") and a trailing '/'.
        ipctx.htmlPath = props.getProperty("HTML_PATH", servletPath + "/WEB-INF/html/") + ipctx.getLanguage("en") + "/";
        ipctx.configPath = configPath;
        ipctx.bundle = bundle;
        ipctx.errorForm = props.getProperty("ERROR_FORM", ipctx.htmlPath + IPayConstants.FORMS.ERROR_FORM);
        Transaction tx;
        Map<String,String> results = new LinkedHashMap<String,String>();
        if (req.getParameter("PaRes") != null) {
            // PaRes validation
            String MD = ipctx.req.getParameter("MD");
            tx  = null;
            String msg = "";
            try {
                tx = this.mpi.processPaRes(ipctx);
            } catch(Exception e) {
                String errId = ""+System.currentTimeMillis();
                // processPaRes threw, so tx is still null at this point and the transaction is
                // fetched from the cache by MD.
                if (tx == null) tx = trCache.transactionCache.get(MD); // get from cache
                log.error("Error in processing pares "+(tx!=null?"tc "+tx.uno:"")+" errId=" + errId, e);
                // Only ThreeDSException and TimeOutException messages are passed on. Other errors
                // report just the reference, for example "Error 3DS processing ref=<millis>".
                if (!(e instanceof ThreeDSException) && !(e instanceof TimeOutException)) {
                    msg = "Error 3DS processing ref="+errId;
                } else {
                    msg = "Error 3DS processing ref="+errId+", "+e.getMessage();
                }
                results.put(RetParam.details.key, msg);
            }
            // This also covers processPaRes returning null without throwing. The cache's TreeMap
            // takes no null key, so a missing MD is not looked up.
            if (tx == null && MD != null) tx = trCache.transactionCache.get(MD);
            if (tx == null) {
                // Keeps the error message from the catch block if one was set; otherwise it
                // reports whether the cache lookup or the MD was missing.
                if (results.get(RetParam.details.key) == null)
                    results.put(RetParam.details.key, MD!=null?"Tranaaction not found":"Invalid request (No MD)");
            } else {
                fillResults(results, tx);
            }
        } else {
            // First authentication request
            tx = validateMerchantRequest(req);
            // Only the first recorded error is reported, for example "Error input pan: Pan format
            // not valid". fillResults keeps this text unprefixed because it contains "Error
            // input".
            if (tx.getErrors().size() > 0) {
                log.warn("Errors detected: " + tx.getErrors());
                Map.Entry<String, Object> fe = tx.getErrors().entrySet().iterator().next();
                tx.threeDSecureErrorMsg = "Error input "+fe.getKey()+": "+fe.getValue();
                fillResults(results, tx);
            } else {
                try {
                    // The term URL is this request's own URL, so the returned PaRes arrives here
                    // and takes the PaRes branch above.
                    ipctx.mpiTermUrl = req.getRequestURL().toString();
                    boolean pares = mpi.sendPaReqIfEnrolled(ipctx, tx);
                    if (pares) {
                        results = null; // Send paReq to acs already done
                    } else fillResults(results, tx);
                } catch (Exception e) {
                    String errId = "" + System.currentTimeMillis();
                    log.error("Error in processing tx " + tx.uno+" errId=" + errId, e);
                    // There are three cases. With no message and a 3DS or timeout exception, the
                    // exception text is used. A message that already starts with "Error 3DS
                    // processing" only gains " ref=<id>". Any other case is prefixed, so "bad ACS"
                    // becomes "Error 3DS processing ref=<id>, bad ACS".
                    if (tx.threeDSecureErrorMsg == null &&
                            (e instanceof ThreeDSException || e instanceof TimeOutException))
                        tx.threeDSecureErrorMsg = "Error 3DS processing ref=" + errId + ", " + e.getMessage();
                    else if (tx.threeDSecureErrorMsg!=null && tx.threeDSecureErrorMsg.startsWith("Error 3DS processing")) {
                        tx.threeDSecureErrorMsg += " ref="+errId;
                    }
                    else tx.threeDSecureErrorMsg = "Error 3DS processing ref=" + errId +
                                (tx.threeDSecureErrorMsg == null? "" : ", " + tx.threeDSecureErrorMsg);
                    fillResults(results, tx);
                }
            }
        }
        long end = System.currentTimeMillis();
        log.info("End Req "+ cnt + " done in "+(end-start)+" ms");
        return results;
    }

    void fillResults(Map<String,String> results, Transaction tx) {
        // feedBackUrl goes into the map but is not among the RetParam keys, so calculateMac leaves
        // it out.
        results.put("feedBackUrl",tx.feedBackUrl);
        results.put(RetParam.merchantId.key, tx.merchant != null ? tx.merchant.id : "");
        results.put(RetParam.transactionId.key, "" + tx.uno);
        results.put(RetParam.enrollmentStatus.key, isne(tx.threeDSecureEnrolledVeres) ? "-" : tx.threeDSecureEnrolledVeres);
        // Reports "-" whenever the PaRes had an error, its signature is not valid, or the status
        // is empty, so an unverified status is never returned.
        results.put(RetParam.authenticationStatus.key, tx.threeDSecurePaResError || !tx.threeDSecureSignatureValid ||
                isne(tx.threeDSecureAuthStatusPares) ? "-" : tx.threeDSecureAuthStatusPares);
        StringBuilder details = new StringBuilder(255);
        if (tx.threeDSecureErrorMsg != null) {
            // A message holding neither marker gets a prefix, so "timeout" becomes "Error 3DS
            // processing timeout". Marked messages are used as they are.
            if (tx.threeDSecureErrorMsg.indexOf("Error 3DS processing")<0 &&
                    tx.threeDSecureErrorMsg.indexOf("Error input")<0)
                details.append("Error 3DS processing "+tx.threeDSecureErrorMsg);
            else details.append(tx.threeDSecureErrorMsg);
        } else if (tx.threeDSecureProcessed) {
            if (tx.threeDSecureSignatureValid) {
                if ("A".equals(tx.threeDSecureAuthStatusPares)) {
                    details.append("Attempt");
                } else if ("Y".equals(tx.threeDSecureAuthStatusPares)) {
                    details.append("Authenticated");
                } else if ("U".equals(tx.threeDSecureAuthStatusPares)) {
                    details.append("U from ACS");
                } else if ("N".equals(tx.threeDSecureAuthStatusPares)) {
                    details.append("N auth failed from ACS");
                } else if (tx.threeDSecureAuthStatusPares != null) {
                    details.append("Invalid '" + tx.threeDSecureAuthStatusPares + "' from ACS");
                }
                details.append(", Pares with valid signature from ACS " + tx.threeDSecureACSUrl);
            } else if (tx.threeDSecureEnrolled && !tx.threeDSecureSignatureValid) {
                details.append("Failed authentication, pares signature invalid");
            } else if ("U".equals(tx.threeDSecureEnrolledVeres)) {
                details.append("U - from directory");
            } else if ("N".equals(tx.threeDSecureEnrolledVeres)) {
                details.append("N - Card not enrolled from Directory");
            } else if (!tx.threeDSecureEnrolled) {
                details.append("Card not enrolled");
            }
        } else {
            details.append("3DS not processed (not profile or schema found)");
        }
        // Details are cut to 255 characters before the MAC is computed, so the MAC covers the cut
        // text.
        if (details.length() > 255)
            details.setLength(255);
        results.put(RetParam.details.key, details.toString());
        // The xid is encoded with the Apache XML Security Base64 encoder, not the util Base64 used
        // for the MAC.
        results.put(RetParam.xid.key, isne(tx.threeDSecurePurchaseXid) ? "-" :
                org.apache.xml.security.utils.Base64.encode(tx.threeDSecurePurchaseXid));
        results.put(RetParam.eci.key, isne(tx.threeDSecureTxEci) ? "-" : tx.threeDSecureTxEci);
        // CAVV values are only passed on when the PaRes signature was valid. Otherwise both are
        // "-".
        if (tx.threeDSecureSignatureValid) {
            results.put(RetParam.cavv.key, isne(tx.threeDSecureCAVV) ? "-" : tx.threeDSecureCAVV);
            results.put(RetParam.cavvAlg.key, isne(tx.threeDSecureCAVVAlg) ? "-" : tx.threeDSecureCAVVAlg);
        } else {
            results.put(RetParam.cavv.key, "-");
            results.put(RetParam.cavvAlg.key, "-");
        }
        // Computed after every other RetParam value has been put. The mac key is still absent at
        // this point, so it is skipped in the base.
        String mac = calculateMac(results, sctx.getInitParameter("secret"));
        results.put(RetParam.mac.key, mac);
    }

    String calculateMac(Map<String,String> results, String secret) {
        // Builds the base from values in RetParam order, each followed by ';', skipping null
        // values together with their separator. For example, merchantId "M1" and transactionId "7"
        // start the base as "M1;7;", and the secret comes last.
        StringBuilder data = new StringBuilder(512);
        for (RetParam rtp: RetParam.values()) {
            String value = results.get(rtp.key);
            if (value != null)
                data.append(value).append(SEP);
        }
        data.append(secret);
        String mac;
        try {
            mac = calulateMacSHA256(data);
        } catch (Exception e) {
            // Wraps the checked digest exception so that fillResults and its callers do not have
            // to declare it.
            throw new RuntimeException(e);
        }
        return mac;
    }

    /*
     * Parameter request
     * MAC is Base64 of SHA256 on the request parameter values, each followed by ';', then the secret
     * schema [up to 16]
     * merchantId [up to 16]
     * transactionId [number, up to 18]
     * pan [number, 12-19]
     * expiration
     * purchaseDate [as yyyyMMdd HH:mm:ss in GMT]
     * purchaseAmount [number, up to 12 digits]
     * currencyCodeNum [3 digit number]
     * currencyCodeChr [3 letter]
     * currencyExponent [0, 1 or 2]
     * returnUrl
     * mac
     */
    public Transaction validateMerchantRequest(HttpServletRequest req) {
        // Every parameter is checked and its errors are recorded without stopping. Each value
        // still goes into the MAC base in the fixed order described above, so the MAC is checked
        // even for invalid input, and callers must test getErrors().
        Transaction tr = new Transaction();
        StringBuilder data = new StringBuilder(256);
        String ru = req.getParameter("returnUrl");
        tr.feedBackUrl = ru;
        tr.threeDSecureBrandId = req.getParameter("schema");
        if (isne(tr.threeDSecureBrandId) || tr.threeDSecureBrandId.length() > 16)
            tr.setError("schema", "Empty or too long");
        // The schema value is also used as the schema id.
        tr.threeDSecureSchemaId = tr.threeDSecureBrandId;
        data.append(en2e(tr.threeDSecureBrandId)).append(SEP);
        String merId = req.getParameter("merchantId");
        if (isne(merId) || merId.length() > 16)
            tr.setError("merchantId", "Empty or too long");
        data.append(en2e(merId)).append(SEP);
        String txId = req.getParameter("transactionId");
        if (isne(txId) || txId.length() > 18)
            tr.setError("transactionId", "Empty or too long");
        if (!isNumber(txId)) tr.setError("transactionId", "Not number");
        data.append(en2e(txId)).append(SEP);
        tr.uno = Misc.parseLong(txId);
        String pan = req.getParameter("pan");
        if (!isNumber(pan) || pan.length() < 12 || pan.length() > 19)
            tr.setError("pan", "Pan format not valid");
        data.append(en2e(pan)).append(SEP);
        String exp =req.getParameter("expiration");
        if (Card.verifyExpDate(exp)!=0)
            tr.setError("expiration", "invalid format");
        data.append(en2e(exp)).append(SEP);
        String pd = req.getParameter("purchaseDate");
        if (isne(pd) || pd.length()!=17)
            tr.setError("purchaseDate", "invalid format");
        try {
            Date pdd = GMTDate.parse(pd);
            tr.datetime = pdd;
        } catch(Exception de) {
            tr.setError("purchaseDate", "invalid format");
        }
        data.append(en2e(pd)).append(SEP);
        String pa = req.getParameter("purchaseAmount");
        // Accepts at most 12 digits, since a length of 13 or more is rejected. The amount is
        // stored only when the value is valid.
        if (!isNumber(pa) || pa.length() >= 13)
            tr.setError("purchaseAmount", "invalid format");
        else tr.amount = pa;
        data.append(en2e(pa)).append(SEP);
        String ccn = req.getParameter("currencyCodeNum");
        if (!isNumber(ccn) || ccn.length()!=3)
            tr.setError("currencyCodeNum", "invalid format");
        data.append(en2e(ccn)).append(SEP);
        String ccc = req.getParameter("currencyCodeChr");
        // The length is checked after trimming, but the untrimmed value is kept for the currency
        // and the MAC base.
        if (isne(ccc) || ccc.trim().length()!=3)
            tr.setError("currencyCodeChr", "invalid format");
        data.append(en2e(ccc)).append(SEP);
        String ce = req.getParameter("currencyExponent");
        // Only the exact strings "0", "1" and "2" pass; any padded or signed value is rejected.
        if (!"2".equals(ce) && !"1".equals(ce) && !"0".equals(ce))
            tr.setError("currencyExponent", "invalid value");
        data.append(en2e(ce)).append(SEP);
        if (isne(ru))
            tr.setError("returnUrl", "missing or empty");
        data.append(en2e(ru)).append(SEP);
        // length of the MAC base without the secret, used for debug logging
        int baseLen = data.length();
        data.append(sctx.getInitParameter("secret"));
        try {
            String cmac = calulateMacSHA256(data);
            String mac = req.getParameter("mac");
            // An exact string comparison, so a missing mac parameter also counts as a mismatch.
            if (!cmac.equals(mac)) {
                log.warn("Tx "+txId+" Mac mismatch received '" + mac+"'");
                if (log.isDebugEnabled()) {
                    String d = data.toString();
                    if (!isne(pan)) {
                        StringBuilder maskpan = new StringBuilder(pan);
                        // Keeps the first 4 and last 3 digits. For a 16-digit PAN, i runs from 4
                        // to 12, replacing 9 digits with '#'.
                        for (int i = 4; i < maskpan.length() - 3; i++) {
                            maskpan.setCharAt(i, '#');
                        }
                        d = Misc.replace(data, pan, maskpan.toString());
                    }
                    // Cutting to baseLen drops the secret from the log. The masked PAN has the
                    // same length as the original, so the cut point still lines up.
                    log.debug("Mac base="+d.substring(0, Math.min(baseLen, d.length())));
                }
                tr.setError("mac", "mismatch");
            }
        } catch (Exception me) {
            String errId = ""+System.currentTimeMillis();
            log.error("Tx "+txId+" Error validating mac errId "+ errId, me);
            tr.setError("mac", "validation error");
            // Returns before the card and merchant are attached. fillResults handles the null
            // merchant by reporting an empty merchantId.
            return tr;
        }
        tr.feedBackUrl = ru;
        // Card, currency and merchant are built even when errors were recorded. processRequest
        // sends such a transaction only to fillResults.
        Card cx = new Card();
        cx.expdate = exp;
        cx.pan = pan;
        tr.card = cx;
        Currency crx = new Currency();
        crx.code = Misc.parseInt(ccn);
        crx.codechr = ccc;
        crx.exponent = Misc.parseInt(ce);
        Merchant mer = new Merchant();
        mer.id = merId;
        // The merchant id is also used as the service id, and the request's currency is attached
        // to the merchant.
        mer.serviceId = merId;
        mer.currency = crx;
        tr.merchant = mer;
        return tr;
    }
}
