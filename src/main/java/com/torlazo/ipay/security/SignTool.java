package com.torlazo.ipay.security;

import com.torlazo.util.Base64;
import com.torlazo.util.BinaryString;
import com.torlazo.util.Hex;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * sign tool
 * 
 * 
 */
public class SignTool {
	public String sprotocol = "SHA1withDSA";
	public String skey = "DSA";
	public String provider = "SUN";

	public SignTool(String proto, String sk, String prov) {
		sprotocol = proto;
		skey = sk;
		provider = prov;
	}

	/**
	 * Verify a signature with an X.509 encoded public key
	 */
	public final boolean verify(byte[] pubKey, byte[] data, byte[] signature)
			throws Exception {
		// Create a key specification from the byte array
		X509EncodedKeySpec bobPubKeySpec = new X509EncodedKeySpec(pubKey);

		// Create a key factory for the algorithm
		KeyFactory keyFactory = KeyFactory.getInstance(skey);

		// Create a public key from the key specification
		PublicKey bobPubKey = keyFactory.generatePublic(bobPubKeySpec);

		return verify(bobPubKey, data, signature);
	}

	/**
	 * Verify a signature with a public key
	 */
	public final boolean verify(PublicKey pubKey, byte[] data, byte[] signature)
			throws Exception {

		Signature dsa = Signature.getInstance(sprotocol, provider);

		// Initialize the signature object for verification
		dsa.initVerify(pubKey);

		dsa.update(data);

		return dsa.verify(signature);
	}

	/**
	 * Sign
	 */
	public final byte[] sign(byte[] priKey, byte[] data) throws Exception {
		// Create a key specification from the byte array
		PKCS8EncodedKeySpec bobPriKeySpec = new PKCS8EncodedKeySpec(priKey);

		// Create a key factory for the algorithm
		KeyFactory keyFactory = KeyFactory.getInstance(skey);

		// Create a private key from the key specification
		PrivateKey bobPriKey = keyFactory.generatePrivate(bobPriKeySpec);

		return sign(bobPriKey, data);
	}

	/**
	 * Sign
	 */
	public final byte[] sign(PrivateKey priKey, byte[] data) throws Exception {
		Signature dsa = Signature.getInstance(sprotocol, provider);

		dsa.initSign(priKey);

		dsa.update(data);

		return dsa.sign();
	}

	public static void main(String[] args) {
		try {
			String prikFile = null;
			String dataFile = null;
			String dataString = null;
			if (args == null || args.length < 1) {
				System.out
						.println("usage:  SignTool -prikf privateKeyFile(pksc8) -datafile datafile|-datastring datastring");
				return;
			}

			for (int i = 0; i < args.length; i++) {
				if ("-prikf".equals(args[i])) {
					prikFile = args[++i];
				} else if ("-datafile".equals(args[i])) {
					dataFile = args[++i];
				} else if ("-datastring".equals(args[i])) {
					dataString = args[++i];
				}
			}

			FileInputStream prikIs = new FileInputStream(prikFile);
			BinaryString bs = new BinaryString(1024);
			while (true) {
				int b = prikIs.read();
				if (b < 0) {
					break;
				}
				bs.append((byte) b);
			}
			if(prikIs != null) { prikIs.close(); }

			BinaryString databs = new BinaryString(1024);
			if (dataFile != null) {
				FileInputStream dfIs = new FileInputStream(dataFile);
				while (true) {
					int b = dfIs.read();
					if (b < 0) {
						break;
					}
					databs.append((byte) b);
				}
				if(dfIs != null) { dfIs.close(); }
			} else if (dataString != null) {
				databs.append(dataString.getBytes("ISO-8859-1"));
			}

			SignTool sd = new SignTool("SHA1withRSA", "RSA", "SunRsaSign");

			// strip the PEM header line and footer
			String pkwht = new String(bs.getData(), "ISO-8859-1");
			String pkwoht = pkwht.substring(pkwht.indexOf("\n") + 1);
			pkwoht = pkwoht.substring(0, pkwoht.indexOf("---") - 1);

			byte[] pknob64 = Base64.decode(pkwoht);

			byte[] signature = sd.sign(pknob64, databs.getData());

			System.out.println("Signature is: ");
			System.out.println("'" + Hex.toString(signature) + "'");
		} catch (Exception e) {
			System.out.println("error occured");
			e.printStackTrace(System.out);
		}
	}
}
