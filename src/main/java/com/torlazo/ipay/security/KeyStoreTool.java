package com.torlazo.ipay.security;

import com.torlazo.util.Base64;
import com.torlazo.util.BinaryString;
import com.torlazo.util.StringParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.LinkedList;

/**
 * a tool to install key certificate into keystore.
 * 
 *
 */
public class KeyStoreTool {
	/**
	 * example
	 * -inkeyfile mykey.pem -incertfile mycertchain.pem -inalias myalias -ksfile bstore.jceks 
	 * -kspass bstorepass -newks -kstype JCEKS -keytype RSA	
	 */
	public static void main(String[] args) {
		if(args == null || args.length < 1) {
			System.out.println("usage:");
			System.out.println("keystoretool -inkeyfile keyfile -incertfile certfile -inalias alias " +
						"-ksfile keystorefile -kspass kspass");
			System.out.println("opt -kstype kstype -ksprovider ksprovider -keytype keytype " +
					"-keypass keypass -newks");
			return;
		}
		
		String kstype = "JKS";
		String ksprovider = "SUN";
		String keyType = "RSA";
		
		String ksfile = null;
		String kspass = null;
		String keypass = null;
		String inKeyFile = null;
		String inCertFile = null;
		String inAlias = null;
		String newKs = null;
		String chainHack = null;
		
		if(args.length == 1) {
			args = StringParser.split(args[0], ' ');
		}
		
		for(int i=0; i<args.length; i++) {
			if("-inkeyfile".equals(args[i])) {
				inKeyFile = args[i+1];
				i++;
			} else if("-inalias".equals(args[i])) {
				inAlias = args[i+1];
				i++;
			} else if("-incertfile".equals(args[i])) {
				inCertFile = args[i+1];
				i++;
			} else if("-ksfile".equals(args[i])) {
				ksfile = args[i+1];
				i++;
			} else if("-kspass".equals(args[i])) {
				kspass = args[i+1];
				i++;
			} else if("-kstype".equals(args[i])) {
				kstype = args[i+1];
				i++;
			} else if("-ksprovider".equals(args[i])) {
				ksprovider = args[i+1];
				i++;
			} else if("-keytype".equals(args[i])) {
				keyType = args[i+1];
				i++;
			} else if("-keypass".equals(args[i])) {
				keypass = args[i+1];
				i++;
			} else if("-newks".equals(args[i])) {
				newKs = "Y";
			} else if("-chainHack".equals(args[i])) {
				// read the chain one certificate per file
				chainHack = "Y";
			}
		}
		
		KeyStore keyStore = null;
		
	
		try {
			char[] ksPass = kspass.toCharArray();
			
			keyStore = KeyStore.getInstance(kstype, ksprovider);
			
			// load from input stream if any
			FileInputStream fis = null;
			if(newKs == null) {
				fis = new FileInputStream(ksfile);
			}
			keyStore.load(fis, ksPass);
			if(fis != null) {
				fis.close();
			}
			fis = null;
			
			// load private key from input stream
			System.out.println("Loading keyfile " + inKeyFile);
			FileInputStream kfis = new FileInputStream(inKeyFile);
			BinaryString kdata = new BinaryString();
			int c = -1;
			while(true) {
				// be sure not to use read(byte[] b)
				c = kfis.read();
				byte by = (byte)c;
				if(c <= -1) break;
				kdata.append(by);
			}
			kfis.close();
			kfis = null;
			
			// read base64 stripped key
			String hfkdata = new String(kdata.getData());
			String nohfkdata = hfkdata;
			int startkey = hfkdata.indexOf("KEY-----", 0);
			if(startkey >= 0) startkey += ("KEY-----".length());
			int endkey = hfkdata.indexOf("-----END", startkey);
			if(startkey > 0 && endkey > startkey) {
				nohfkdata = hfkdata.substring(startkey, endkey);
			}
	        
			byte[] priKey = Base64.decode(nohfkdata);
			
		    // load private key.  decode pkcs#8
			PKCS8EncodedKeySpec bobPriKeySpec = new PKCS8EncodedKeySpec(priKey);
			KeyFactory keyFactory = KeyFactory.getInstance(keyType);
			PrivateKey bobPriKey = keyFactory.generatePrivate(bobPriKeySpec);
			
			// load certificate chain.  decode X509
			System.out.println("Loading certificates " + inCertFile);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection crts = null;
			
			if(chainHack != null) {
				// certfile, certfile.1, certfile.2 ... each hold one certificate of the chain
				LinkedList crList = new LinkedList();
				int n=0;
				do {
					File f = null;
					String fn = null;
					if(n == 0) {
						fn = inCertFile;
					} else {
						fn = inCertFile + "." + n;
					}
					System.out.println("looking to add cert from file " + fn + " to chain");
					f = new File(fn);
					if(f.exists()) {
						FileInputStream cfis = new FileInputStream(f);
						Certificate xcrt = cf.generateCertificate(cfis);
						crList.add(xcrt);
						cfis.close();
						System.out.println("cert from file " + fn + " added to chain");
						cfis = null;
						n++;
					} else {
						break;
					}
				} while (true);
				crts = crList;
			} else {
				// every one else...
				DataInputStream dis = new DataInputStream(new FileInputStream(inCertFile));
				byte[] fb = new byte[dis.available()];
				dis.readFully(fb);
				dis.close();
				dis = null;
				
				ByteArrayInputStream bais = new ByteArrayInputStream(fb);
				crts = cf.generateCertificates(bais);
			}
			Certificate[] chain = (Certificate[])crts.toArray(new Certificate[0]);
			
			System.out.println("Cert chain length=" + (chain!=null?chain.length:0));
			
			// keystore is loaded, keys are loaded.  stuff them into keystore
			keyStore.setKeyEntry(
					inAlias, 
					bobPriKey, 
					keypass != null ? keypass.toCharArray() : ksPass, 
					chain);
			
			System.out.println("Added key/cert alias " + inAlias);
	    
			// this needs a interactive prompt
			System.out.println("Do you want to store this keystore (y/n) ?");
			int in = System.in.read();
			if((char)in == 'y' || (char)in == 'Y') {
				FileOutputStream fos = new FileOutputStream(ksfile);
				keyStore.store(fos, ksPass);
				fos.close();
				fos = null;
				System.out.println("KeyStore stored to " + ksfile + " ok.");
			} else {
				System.out.println("KeyStore not stored");
			}
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
