package com.torlazo.mpi.visa3ds;

import java.security.cert.X509Certificate;

import org.apache.xml.security.signature.XMLSignature;

/**
 * XML signatures
 */

public class Signature {

	private XMLSignature xmlSignature = null;
	private X509Certificate[] certs = null;
    private String xmlns=null;

	/**
     * @return the xmlns
     */
    public String getXmlns() {
        return xmlns;
    }

    /**
     * @param xmlns the xmlns to set
     */
    public void setXmlns(String xmlns) {
        this.xmlns = xmlns;
    }

    /**
	 * @return the certs
	 */
	public final X509Certificate[] getCerts() {
		return certs;
	}

	/**
	 * @param certs the certs to set
	 */
	public final void setCerts(X509Certificate[] certs) {
		this.certs = certs;
	}

	/**
	 * @return the xmlSignature
	 */
	public final XMLSignature getXmlSignature() {
		return xmlSignature;
	}

	/**
	 * @param xmlSignature the xmlSignature to set
	 */
	public final void setXmlSignature(XMLSignature xmlSignature) {
		this.xmlSignature = xmlSignature;
	}

}
