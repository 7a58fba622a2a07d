package com.torlazo.ipay.security;

import com.torlazo.util.Hex;

import java.security.MessageDigest;

/**
 * message auth code implementation
 *
 */

public class MAC {
	
	public static final int V0 = 0;
	public static final int V1 = 1;
	
	private MAC() {
		
	}
	
	public static final String calcMAC(String data, String mkey) throws Exception {
		return calcMAC(data, mkey, V0);
	}
	
	public static final String calcMAC(String data, String mkey, int version) throws Exception {
		if(version == V0) {
			return calcMAC0(data, mkey);
		} else if(version == V1) {
			return calcMAC1(data, mkey);
		} else {
			throw new Exception("invalid mac version: " + version);
		}
	}
	
	private static final String calcMAC0(String data, String mkey) throws Exception {
		IDEA cidea = new IDEA(Hex.fromString(mkey));
		while(data.getBytes().length < 8 || data.getBytes().length % 8 != 0) {
			data += ' ';
		}
		byte[] dbuf = data.getBytes();
		byte[] macbuf = new byte[dbuf.length];
		
		for(int i=0; i<dbuf.length;) {
			int urc = cidea.engineUpdate(dbuf, i, 8, macbuf, i, true);
			i+= urc; // same as dbuf
		}
		return Hex.toString(macbuf);
	}
	
	private static final String calcMAC1(String data, String mkey) throws Exception {
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		byte[] md5hash = md.digest(data.getBytes());
		
		byte[] macbuf = new byte[md5hash.length];
		
		IDEA cidea = new IDEA(Hex.fromString(mkey));
		
		for(int i=0; i<md5hash.length;) {
			int urc = cidea.engineUpdate(md5hash, i, 8, macbuf, i, true);
			i+= urc; // same as md5hash
		}
		return Hex.toString(macbuf);
	}
}
