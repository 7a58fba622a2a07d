package com.torlazo.ipay.security;


import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import javax.net.ssl.X509TrustManager;

/**
 * trust manager checking certificate chains against a keystore of trusted certificates
 * 
 * 
 */
public class SimpleX509TrustManager extends CertTrustVerifier implements
		X509TrustManager {
	static Log log = LogFactory.getLog(SimpleX509TrustManager.class);

	/**
	 * Create a Manager
	 * 
	 * @param trustedCerts
	 *            a keystore with trusted certificates
	 */
	public SimpleX509TrustManager(KeyStore trustedCerts) {
		super(trustedCerts);
	}

	/**
	 * return X509Certificate array
	 */
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> cerList = new LinkedList<X509Certificate>();
		try {
			Enumeration en = trustedCerts.aliases();
			while (en.hasMoreElements()) {
				X509Certificate trustedCert = null;
				String alias = (String) en.nextElement();
				if (trustedCerts.isCertificateEntry(alias)) {
					trustedCert = (X509Certificate) trustedCerts
							.getCertificate(alias);
					cerList.add(trustedCert);
				}
			}
		} catch (Exception e) {
			log.error("error geting certificates", e);
		}
		return cerList.toArray(new X509Certificate[cerList
				.size()]);
	}

	/**
	 * check trust of remote client
	 */
	public boolean isClientTrusted(X509Certificate[] chain) {
		try {
			return super.isCertChainTrusted(chain, true);
		} catch (Exception e) {
			log.error("cert chain trust check failed", e);
			return false;
		}
	}

	/**
	 * check trust of server certs
	 */
	public boolean isServerTrusted(X509Certificate[] chain) {
		try {
			return super.isCertChainTrusted(chain, true);
		} catch (Exception e) {
			log.error("cert chain trust check failed", e);
			return false;
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!isClientTrusted(chain))
			throw new CertificateException("client certificate chain is not trusted");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!isServerTrusted(chain))
			throw new CertificateException("server certificate chain is not trusted");
	}
}
