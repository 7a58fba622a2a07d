package com.torlazo.ipay.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * keystore SPI implemented in System memory.
 * When java vm shutdown, all data is lost.
 */

class MemKeyStoreSpi extends KeyStoreSpi {
	Hashtable aliases = null;
	
	Date cDate = null;
	
	public MemKeyStoreSpi() {
		aliases = new Hashtable();
		cDate = new Date();
	}
	/**
	 * @see KeyStoreSpi#engineAliases()
	 */
	public Enumeration engineAliases() {
		return aliases.keys();
	}

	/**
	 * @see KeyStoreSpi#engineContainsAlias(String)
	 */
	public boolean engineContainsAlias(String alias) {
		if(aliases.get(alias) != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see KeyStoreSpi#engineDeleteEntry(String)
	 */
	public void engineDeleteEntry(String alias) {
		aliases.remove(alias);
	}

	/**
	 * @see KeyStoreSpi#engineGetCertificate(String)
	 */
	public Certificate engineGetCertificate(String alias) {
		KCentry kce = (KCentry)aliases.get(alias);
		if(kce != null && kce.cert != null) {
			return kce.cert;
		}
		return null;
	}

	/**
	 * @see KeyStoreSpi#engineGetCertificateAlias(Certificate)
	 */
	public String engineGetCertificateAlias(Certificate cert) {
		for(Enumeration e= aliases.keys(); e.hasMoreElements();) {
			String alias = (String)e.nextElement();
			KCentry kce = (KCentry)aliases.get(alias);
			if(kce != null && kce.cert != null && kce.cert.equals(cert)) {
				return alias;
			}
		}
		return null;
	}

	/**
	 * @see KeyStoreSpi#engineGetCertificateChain(String)
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		KCentry kce = (KCentry)aliases.get(alias);
		if(kce != null && kce.chain != null) {
			return kce.chain;
		}
		return null;
	}

	/**
	 * @see KeyStoreSpi#engineGetCreationDate(String)
	 */
	public Date engineGetCreationDate(String alias) {
		KCentry kce = (KCentry)aliases.get(alias);
		if(kce != null) {
			return kce.eDate;
		}
		return null;
	}

	/**
	 * @see KeyStoreSpi#engineGetKey(String, char[])
	 */
	public Key engineGetKey(String alias, char[] password) {
		KCentry kce = (KCentry)aliases.get(alias);
		if(kce != null) {
			return kce.key;
		}
		return null;
	}

	/**
	 * @see KeyStoreSpi#engineIsCertificateEntry(String)
	 */
	public boolean engineIsCertificateEntry(String alias) {
		KCentry kce = (KCentry)aliases.get(alias);
		if(kce != null && kce.cert != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see KeyStoreSpi#engineIsKeyEntry(String)
	 */
	public boolean engineIsKeyEntry(String alias) {
		KCentry kce = (KCentry)aliases.get(alias);
		if(kce != null && kce.key != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see KeyStoreSpi#engineLoad(InputStream, char[])
	 */
	public void engineLoad(InputStream stream, char[] password) {
	}

	/**
	 * @see KeyStoreSpi#engineSetCertificateEntry(String, Certificate)
	 */
	public void
		engineSetCertificateEntry(String alias, Certificate cert) {
		
		KCentry ke = new KCentry();
		ke.eDate = new Date();
		ke.cert = cert;
		aliases.put(alias, ke);
	}

	/**
	 * @see KeyStoreSpi#engineSetKeyEntry(String, byte[], Certificate[])
	 */
	public void engineSetKeyEntry(
		String alias,
		byte[] key,
		Certificate[] chain){
			
		KCentry ke = new KCentry();
		ke.eDate = new Date();
		ke.chain = chain;
		ke.keyData = key;
		aliases.put(alias, ke);
	}

	/**
	 * @see KeyStoreSpi#engineSetKeyEntry(String, Key, char[], Certificate[])
	 */
	public void engineSetKeyEntry(
		String alias,
		Key key,
		char[] password,
		Certificate[] chain){
			
		KCentry ke = new KCentry();
		ke.eDate = new Date();
		ke.chain = chain;
		ke.key = key;
		aliases.put(alias, ke);
	}

	/**
	 * @see KeyStoreSpi#engineSize()
	 */
	public int engineSize(){
		return aliases.size();
	}

	/**
	 * @see KeyStoreSpi#engineStore(OutputStream, char[])
	 */
	public void engineStore(OutputStream stream, char[] password) {
	}

}
