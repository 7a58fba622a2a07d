/*
 * Command-line key pair generator: main reads an algorithm name and an optional key size in bits
 * from the arguments and hands the size to one of two routines. Each routine creates a key pair
 * with the standard KeyPairGenerator and prints the private and then the public key, each as its
 * encoded bytes passed through the Hex helper and then the Base64 helper, labelled with the key's
 * format name. Errors are printed to standard output and are not thrown, so main always returns
 * normally.
 */
package com.torlazo.ipay.security;

import com.torlazo.util.Base64;
import com.torlazo.util.Hex;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * <p/>
 * command line tool that generates a DSA or RSA key pair and prints
 * the keys in hex and base64.
 */

public class KeyGen {
  public KeyGen() {
  }


  public static void main(String[] args) {
    // Key size used when the second argument is absent or is not an integer.
    int s = 1024;

    if (args != null && args.length > 1) {
      try {
        // For example, "2048" gives 2048, while "abc" makes valueOf throw and the catch puts 1024
        // back.
        s = Integer.valueOf(args[1]).intValue();
      } catch (Exception e) {
        s = 1024;
      }
    }

    // The algorithm name is matched case-sensitively, so "dsa" or no arguments at all print the
    // usage line.
    if (args != null && args.length > 0 && "DSA".equals(args[0])) {
      GenDSAKeys(s);
    } else if (args != null && args.length > 0 && "RSA".equals(args[0])) {
      GenRSAKeys(s);
    } else {
      System.out.println("usage: KeyGen DSA|RSA strength (default 1024) ");
    }
  }

/**
 * GenDSAKeys <br>
 * <p/>
 * Generate DSA Key Pair
 */
  static void GenDSAKeys(int s) {
    System.out.println("Generating DSA KeyPair " + s + " bit:");

    try {


      KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
      // initialize throws on a size the provider does not support; the catch below only prints it.
      kpg.initialize(s);
      KeyPair kp = kpg.genKeyPair();
      PrivateKey prik = kp.getPrivate();
      // getFormat names the encoding that getEncoded returns, commonly PKCS#8 for private keys and
      // X.509 for public keys.
      System.out.println("The DSA private key is (HEX)" + prik.getFormat() + ":");
      System.out.println(Hex.toString(prik.getEncoded()));
      System.out.println("The DSA private key is (BASE64)" + prik.getFormat() + ":");
      System.out.println(Base64.encode(prik.getEncoded()));
      PublicKey pubk = kp.getPublic();
      System.out.println("The DSA public key is (HEX)" + pubk.getFormat() + ":");
      System.out.println(Hex.toString(pubk.getEncoded()));
      System.out.println("The DSA public key is (BASE64)" + pubk.getFormat() + ":");
      System.out.println(Base64.encode(pubk.getEncoded()));

   } catch (Exception e) {
      System.out.println("error generating keys");
      e.printStackTrace(System.out);
    }
  }

/**
 * GenRSAKeys <br>
 * <p/>
 * Generate RSA Key Pair
 */
  static void GenRSAKeys(int s) {
    System.out.println("Generating RSA KeyPair " + s + " bit:");

    try {


      // Same steps as GenDSAKeys with only the algorithm name changed, so output changes must be
      // made in both.
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(s);
      KeyPair kp = kpg.genKeyPair();
      PrivateKey prik = kp.getPrivate();
      System.out.println("The RSA private key is (HEX)" + prik.getFormat() + ":");
      System.out.println(Hex.toString(prik.getEncoded()));
      System.out.println("The RSA private key is (BASE64)" + prik.getFormat() + ":");
      System.out.println(Base64.encode(prik.getEncoded()));
      PublicKey pubk = kp.getPublic();
      System.out.println("The RSA public key is (HEX)" + pubk.getFormat() + ":");
      System.out.println(Hex.toString(pubk.getEncoded()));
      System.out.println("The RSA public key is (BASE64)" + pubk.getFormat() + ":");
      System.out.println(Base64.encode(pubk.getEncoded()));

    } catch (Exception e) {
      System.out.println("error generating keys");
      e.printStackTrace(System.out);
    }
  }

}
