package com.torlazo.ipay.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

/**
 provides generic functionality to verify certificate and certificate chain trust against
 the set of  trusted certificates.

 The simple way to check the trust of single certificate is to preload all trusted
 public certificates of Certificate Authorities to the 'trusted' keystore, which is
 associated with the instance of this class via constructor.

 Another way is to check the CA signature of certificate using the public key of
 the next certificate in the certificate chain.

 If the issuer and subject DNs in the chain do not match, the isCertChainTrusted
 method call fails with exception, validation result false means that chain is not trusted.

 The correctChainOrder static method provides stand-alone service to reorder certificates
 in certificate chain. The method starts from the first certificate, follows issuers
 forward and subjects backward and builds the chain order certs.
 If the built chain size is same as input - reorderings in chain are made if needed..
 */
public class CertTrustVerifier {
    static Log log = LogFactory.getLog(CertTrustVerifier.class);

    /** certificate store holding trusted certificates. */
    KeyStore trustedCerts = null;

    /**
     * Constructor.
     */
    public CertTrustVerifier(KeyStore trustedCerts) {
        // The store is kept by reference and is not loaded or copied here. A null store makes
        // every isCertTrusted call return false.
        this.trustedCerts = trustedCerts;
    }

    /**
     * isCertTrusted.
     */
    public boolean isCertTrusted(X509Certificate cert, boolean expiration) throws Exception {
        // Trusts cert when a trusted certificate entry has a subject DN string equal to cert's
        // issuer DN and cert's signature verifies with that entry's public key. When expiration is
        // set, both certificates must also be within their validity dates at call time.
        boolean trusted = false;
        if (trustedCerts == null) {
            log.debug("No trusted certficates set, all not trusted");
            return false;
        }
        String certIssuerDN = cert.getIssuerDN().getName();
        // aliases() throws if the store was never loaded, and that exception leaves this method
        // instead of giving false.
        Enumeration en = trustedCerts.aliases();
        boolean found = false;
        while (en.hasMoreElements()) {
            X509Certificate trustedCert = null;

            String alias = (String) en.nextElement();
            // Key entries are skipped, so a certificate held only inside a key entry's chain is
            // never matched.
            if (!trustedCerts.isCertificateEntry(alias)) {
                continue;
            }

            // A certificate entry that is not X.509 throws ClassCastException here. This is
            // outside the try, so it reaches the caller.
            trustedCert = (X509Certificate) trustedCerts.getCertificate(alias);

            // check trusted cert if subject equals to issues DN of
            // cert to check then let's try to verify the digital signature
            // of certificate to check
            if (trustedCert.getSubjectDN().getName().equals(certIssuerDN)) {
                found = true;
                try {
                    //If the operation is successful, the certificate was verified using the public key from CA cert.
                    cert.verify(trustedCert.getPublicKey());
                    // The Ok line is logged before the validity check, so an expired certificate
                    // can log Ok and then a failure.
                    if (log.isDebugEnabled()) {
                        log.debug("Ok: the cert SDN: '" + cert.getSubjectDN().getName() + "', IDN: '" + cert.getIssuerDN().getName() + "' is validated (alias=" + alias + ") SDN: '" + trustedCert.getSubjectDN().getName() + "', IDN: '" + trustedCert.getIssuerDN().getName() + "'");
                    }
                    if (expiration) {
                        cert.checkValidity();
                        trustedCert.checkValidity();
                    }
                    trusted = true;
                    break;
                } catch (Exception e) {
                    // A bad signature or date moves on to the next alias, since another entry
                    // may have the same subject, as after a CA key rollover.
                    log.error("Fail: certificate SDN: '" + cert.getSubjectDN().getName() + "', IDN: '" + cert.getIssuerDN().getName() + "' validation failed (trusted alias=" + alias + ")", e);
                    trusted = false;
                    continue;
                }
            }
        }
        // found only separates "no issuer in the store" from "issuer found but check failed" for
        // logging. The result is false either way.
        if (!found) {
            if (log.isDebugEnabled()) {
                log.debug("Fail: the trusted certificate to validate the cert SDN: '" + cert.getSubjectDN().getName() + "', IDN: '" + cert.getIssuerDN().getName() + "' was not found");
            }
        }
        return trusted;
    }


    /**
     * isCertChainTrusted. Verifies each cert in the chain with the public key
     * of the next cert, then checks that the last cert of the chain is trusted.
     */
    public boolean isCertChainTrusted(X509Certificate[] certchain, boolean expiration) throws Exception {
        // Index 0 must be the end-entity certificate, and each following element must be its
        // issuer, the order correctChainOrder produces. A single certificate is checked directly
        // against the trusted store.
        if (certchain != null && certchain.length == 1) {
            if (log.isDebugEnabled()) {
                log.debug("No chain, cheking the trust of the only certificate");
            }
            return isCertTrusted(certchain[0], expiration);
        }
        if (log.isDebugEnabled()) {
            log.debug("Validating the certificate chain and the trust of the last one in the chain");
        }
        // Each round checks that cert i was issued and signed by cert i+1. Only the last cert is
        // looked up in the trusted store; intermediates count as trusted because they chain to it.
        for (int i = 0; (certchain != null) && (i < certchain.length - 1); i++) {
            if (log.isDebugEnabled()) {
                log.debug("Validating the certificate chain round " + i);
            }
            X509Certificate tocheckcert = certchain[i];
            X509Certificate totrustcert = certchain[i + 1];
            String certIssuerDN = tocheckcert.getIssuerDN().getName();
            String trustCertSubjDN = totrustcert.getSubjectDN().getName();
            if (log.isDebugEnabled()) {
                log.debug("Chain cert (to check) " + i + " SDN='" + tocheckcert.getSubjectDN().getName() + "'" + " IDN='" + tocheckcert.getIssuerDN().getName() + "'");
                log.debug("Chain cert (to trust) " + (i + 1) + " SDN='" + totrustcert.getSubjectDN().getName() + "' IDN='" + totrustcert.getIssuerDN().getName() + "'");
            }
            // This is outside the try, so a DN mismatch, such as an out-of-order chain, throws
            // instead of returning false.
            if (certIssuerDN == null || (!certIssuerDN.equals(trustCertSubjDN))) {
                throw new Exception("invalid chain/can not verify the chain cert " + i + " issuer DN '" + certIssuerDN + "' is not equal to cert " + (i + 1) + " subject DN '" + trustCertSubjDN + "'");
            }
            try {
                //If the operation is successful, the certificate was verified using the public key from CA cert.
                tocheckcert.verify(totrustcert.getPublicKey());
                // i CA certs already sit between the end entity and totrustcert, so its path
                // length limit must be at least i. Example: for [leaf, intermediate, root], round
                // 0 needs intermediate pathLen >= 0 and round 1 needs root pathLen >= 1.
                if (!isCaCert(totrustcert, i)) {
                    throw new Exception("chain cert " + (i + 1) + " subject DN '" + trustCertSubjDN + "' is not a CA certificate allowed to issue cert " + i);
                }
                // Dates are checked only after the signature. The last cert is checked again
                // inside isCertTrusted.
                if (expiration) {
                    tocheckcert.checkValidity();
                    totrustcert.checkValidity();
                }
                if (log.isDebugEnabled()) {
                    log.debug("Ok: the certificate " + i + " SDN: '" + tocheckcert.getSubjectDN().getName() + "', IDN: '" + tocheckcert.getIssuerDN().getName() + "' is validated with next cert " + (i + 1) + " SDN: '" + totrustcert.getSubjectDN().getName() + "', IDN: '" + totrustcert.getIssuerDN().getName() + "'");
                }
                // if last cert in the chain then call isCertTrusted to make sure that
                // the last certificate in chain is trusted
                if ((i + 1) == (certchain.length - 1)) {
                    if (log.isDebugEnabled()) {
                        log.debug("End of chain reached, cheking the trust of the last certificate " + (i + 1));
                    }
                    return isCertTrusted(certchain[i + 1], expiration);
                }
            } catch (Exception e) {
                log.error("Fail: certificate chain do not verify, cert " + i + " in chain subject DN: '" + tocheckcert.getSubjectDN().getName() + "', issuer DN: '" + tocheckcert.getIssuerDN().getName() + "' validation failed against cert " + (i + 1) + " in chain " + totrustcert.getSubjectDN().getName() + "', issuer DN: '" + totrustcert.getIssuerDN().getName(), e);
                // Signature, CA and date failures inside the try give false, unlike the DN
                // mismatch above.
                return false;
            }
        }
        // Every round either continues, returns or throws, so this line is reached only for a null
        // or empty array.
        return false;
    }

    /**
     * isCaCert checks that the certificate is marked as a CA by its basic constraints,
     * allows the given number of following intermediate CA certificates and, if key usage
     * is present, permits certificate signing.
     */
    private static boolean isCaCert(X509Certificate cert, int followingCaCerts) {
        // getBasicConstraints returns -1 for a non-CA certificate. Otherwise it returns the path
        // length limit, or Integer.MAX_VALUE when there is none.
        int pathLen = cert.getBasicConstraints();
        if (pathLen < 0 || pathLen < followingCaCerts) {
            return false;
        }
        // A missing key usage extension gives null and is accepted. Index 5 is the keyCertSign
        // bit, and an array shorter than 6 counts as not allowed.
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage == null || (keyUsage.length > 5 && keyUsage[5]);
    }

    /**
     * correctChainOrder provides stand-alone service to reorder certificates
     * in certificate chain. The method starts from the first certificate, follows
     * issuers forward and subjects backward and builds the chain order certs.
     * If the built chain size is same as input - reorderings in chain are made if needed..
     */
    public static X509Certificate[] correctChainOrder(X509Certificate[] certchain) throws Exception {
        // Callers must pass at least one element: an empty array passes this check, and
        // certchain[0] is read below.
        if (certchain == null || certchain.length == 1) {
            if (log.isDebugEnabled()) {
                log.debug("No chain correction needed length 1");
            }
            return certchain;
        }
        if (log.isDebugEnabled()) {
            log.debug("Correcting chain order if needed");
        }
        // The order is built around certchain[0]: its issuers are appended after it, then the
        // certs it issued are prepended before it.
        List newList = new LinkedList();
        int mods = 0;
        // start from the first cert
        X509Certificate current = certchain[0];
        newList.add(current);
        // find the next as long as possible
        X509Certificate next;
        // The walk stops at a self-issued cert, when no issuer is in the array, or once the list
        // is as long as the input. The last condition also ends a loop where two certs name each
        // other as issuer.
        do {
            next = findNextFor(current, certchain);
            if (next != null) {
                newList.add(next);
                current = next;
            }
        } while (next != null && newList.size() < certchain.length);
        // try to find the first backwards
        current = certchain[0];
        X509Certificate prev;
        // findPrevFor never returns a self-issued cert, so a root is never prepended.
        do {
            prev = findPrevFor(current, certchain);
            if (prev != null) {
                newList.add(0, prev);
                current = prev;
            }
        } while (prev != null && newList.size() < certchain.length);
        // compare the original chain with the new one
        X509Certificate[] correctedChain = (X509Certificate[]) newList.toArray(new X509Certificate[newList.size()]);
        // Positions are compared with equals. Example: input [intermediate, leaf, root] builds
        // [intermediate, root] going forward, then prepends leaf to give [leaf, intermediate,
        // root]. Positions 0 and 1 differ, so mods is 2.
        for (int i = 0; i < certchain.length; ++i) {
            X509Certificate orc = certchain[i];
            X509Certificate corc = null;
            if (correctedChain.length > i)
                corc = correctedChain[i];
            if (orc != null && orc.equals(corc)) {
                if (log.isDebugEnabled()) {
                    log.debug("==Orig chain " + i + " SDN='" + orc.getSubjectDN().getName() + "' IDN='" + orc.getIssuerDN().getName() + "'");
                    log.debug("==Corr chain " + i + " SDN='" + (corc != null ? corc.getSubjectDN().getName() : null) + "' IDN='" + (corc != null ? corc.getIssuerDN().getName() : null) + "'");
                }
            } else {
                ++mods;
                if (log.isDebugEnabled()) {
                    log.debug("!=Orig chain " + i + " SDN='" + orc.getSubjectDN().getName() + "' IDN='" + orc.getIssuerDN().getName() + "'");
                    log.debug("!=Corr chain " + i + " SDN='" + (corc != null ? corc.getSubjectDN().getName() : null) + "' IDN='" + (corc != null ? corc.getIssuerDN().getName() : null) + "'");
                }

            }
        }
        // A built chain of a different length, shorter for a missing link or an unrelated extra
        // cert, leaves the input unchanged.
        if (certchain.length != correctedChain.length) {
            if (log.isWarnEnabled()) {
                log.warn("Correcting chain failed orginal chain length=" + certchain.length + " corr chain lentgh=" + correctedChain.length + " system continues wihth original chain that may not be completely valid chain..");
            }
            return certchain;
        }

        // When every position already matches, the same input array is returned.
        return mods > 0 ? correctedChain : certchain;
    }

    /**
     findNextFor
     search the next cert (the issuer of the given cert) from the chain
     */
    static protected X509Certificate findNextFor(X509Certificate cert, X509Certificate[] chain) {
        X509Certificate next = null;
        // A self-issued cert has no issuer to follow. A non-root cert cannot match itself, because
        // its two DNs differ.
        if (isRootCert(cert)) return null; // end of chain found the root

        for (int i = 0; i < chain.length; ++i) {
            if (cert.getIssuerDN().getName().equals(chain[i].getSubjectDN().getName())) {
                next = chain[i];
                break;
            }
        }
        return next;
    }

    /**
     findPrevFor
     search the previous cert (non-root cert issued by the given cert)
     from the chain
     */
    static protected X509Certificate findPrevFor(X509Certificate cert, X509Certificate[] chain) {
        X509Certificate prev = null;
        // Only the first match is taken. When several certs share this issuer, the others are
        // never placed.
        for (int i = 0; i < chain.length; ++i) {
            // subject == prev issuer
            if (cert.getSubjectDN().getName().equals(chain[i].getIssuerDN().getName()) &&
                    !isRootCert(chain[i])) {
                prev = chain[i];
                break;
            }
        }
        return prev;
    }

    /**
     * isRootCert
     */
    public static boolean isRootCert(X509Certificate cert) {
        // Only DN strings are compared and no signature is checked. Any cert whose issuer and
        // subject names are equal counts as a root.
        return (cert.getIssuerDN().getName().equals(cert.getSubjectDN().getName()));
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // -- p r o p e r t i e s
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * getTrustedCerts.
     */
    public final KeyStore getTrustedCerts() {
        return trustedCerts;
    }

    /**
     * setTrustedCerts.
     */
    public final void setTrustedCerts(KeyStore trustedCerts) {
        // The new store is used by every later call. Setting null makes isCertTrusted return
        // false.
        this.trustedCerts = trustedCerts;
    }


    /**
     * test method, gives the instruction how to use the module.
     */
    public static void main(String[] args) {
        // Runs selfTest2 only. It reads JKS files relative to the working directory and logs each
        // trust result.
        selfTest2();
    }

    private static void selfTest() {
        try {
            // BasicConfigurator sends log4j output to the console so the info lines are shown.
            BasicConfigurator.configure();

            log.info("selftest start");

            String myTrustedCertsKs = "test/visarootks.jks";
            String myTrustedCertsKsPass = "password";
            String certsKs = "test/issuerks.jks";
            String certsKsPass = "password";
            String certToVerify = "issuer";
            String selfSigCert = "mykey";
            String otherCertsKs = "test/200611/test.jks";
            String otherCertsKsPass = "password";
            String otherCert = "dropit";

            KeyStore myTrustedCerts = KeyStore.getInstance("JKS");
            InputStream myTrustedCertsStream = new FileInputStream(myTrustedCertsKs);
            myTrustedCerts.load(myTrustedCertsStream, myTrustedCertsKsPass.toCharArray());
            myTrustedCertsStream.close();
            myTrustedCertsStream = null;

            KeyStore certs = KeyStore.getInstance("JKS");
            InputStream certsStream = new FileInputStream(certsKs);
            certs.load(certsStream, certsKsPass.toCharArray());
            certsStream.close();
            certsStream = null;

            KeyStore otherCerts = KeyStore.getInstance("JKS");
            InputStream otherCertsStream = new FileInputStream(otherCertsKs);
            otherCerts.load(otherCertsStream, otherCertsKsPass.toCharArray());
            otherCertsStream.close();
            otherCertsStream = null;

            log.info("keystores loaded");

            CertTrustVerifier certVerifier = new CertTrustVerifier(myTrustedCerts);

            X509Certificate certToCheck = (X509Certificate) certs.getCertificate(certToVerify);

            log.info("validading..");

            boolean result = certVerifier.isCertTrusted(certToCheck, false);

            log.info("cert '" + certToVerify + "' verify result=" + result);

            X509Certificate selfSigCerti = (X509Certificate) myTrustedCerts.getCertificate(selfSigCert);

            boolean selfresult = certVerifier.isCertTrusted(selfSigCerti, false);

            log.info("selfsigned cert '" + selfSigCert + "' verify result=" + selfresult);

            X509Certificate otherCerti = (X509Certificate) otherCerts.getCertificate(otherCert);

            boolean otherresult = certVerifier.isCertTrusted(otherCerti, false);

            log.info("other cert '" + otherCert + "' verify result=" + otherresult);

            log.info("selftest end");
        }
        catch (Exception e) {
            log.error("Error", e);
        }
    }


    private static void selfTest2() {
        try {
            BasicConfigurator.configure();

            log.info("selftest start");

            String myTrustedCertsKs = "test/200611/visacacerts2.jks";
            String myTrustedCertsKsPass = "password";
            // The trusted and checked stores are the same file, and certToVerify and selfSigCert
            // name one alias. The certificate is therefore checked against the store that holds
            // it.
            String certsKs = "test/200611/visacacerts2.jks";
            String certsKsPass = "password";
            String certToVerify = "ecoommca";
            String selfSigCert = "ecoommca";
            String otherCertsKs = "test/200611/test.jks";
            String otherCertsKsPass = "password";
            String otherCert = "dropit";
          String otherCert2 = "evisa";

            KeyStore myTrustedCerts = KeyStore.getInstance("JKS");
            InputStream myTrustedCertsStream = new FileInputStream(myTrustedCertsKs);
            myTrustedCerts.load(myTrustedCertsStream, myTrustedCertsKsPass.toCharArray());
            myTrustedCertsStream.close();
            myTrustedCertsStream = null;

            KeyStore certs = KeyStore.getInstance("JKS");
            InputStream certsStream = new FileInputStream(certsKs);
            certs.load(certsStream, certsKsPass.toCharArray());
            certsStream.close();
            certsStream = null;

            KeyStore otherCerts = KeyStore.getInstance("JKS");
            InputStream otherCertsStream = new FileInputStream(otherCertsKs);
            otherCerts.load(otherCertsStream, otherCertsKsPass.toCharArray());
            otherCertsStream.close();
            otherCertsStream = null;

            log.info("keystores loaded");

            CertTrustVerifier certVerifier = new CertTrustVerifier(myTrustedCerts);

            X509Certificate certToCheck = (X509Certificate) certs.getCertificate(certToVerify);

            log.info("validading..");

            boolean result = certVerifier.isCertTrusted(certToCheck, false);

            log.info("cert '" + certToVerify + "' verify result=" + result);

            X509Certificate selfSigCerti = (X509Certificate) myTrustedCerts.getCertificate(selfSigCert);

            boolean selfresult = certVerifier.isCertTrusted(selfSigCerti, false);

            log.info("selfsigned cert '" + selfSigCert + "' verify result=" + selfresult);

            X509Certificate otherCerti = (X509Certificate) otherCerts.getCertificate(otherCert);

            boolean otherresult = certVerifier.isCertTrusted(otherCerti, false);

            log.info("other cert '" + otherCert + "' verify result=" + otherresult);

          X509Certificate otherCerti2 = (X509Certificate) otherCerts.getCertificate(otherCert2);

          boolean otherresult2 = certVerifier.isCertTrusted(otherCerti2, false);

          log.info("other cert2 '" + otherCert2 + "' verify result=" + otherresult2);

          
            log.info("selftest end");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
