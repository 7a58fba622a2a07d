package com.torlazo.ipay;

import com.torlazo.util.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Password helpers.
 */
public class AuthHelper {

    private AuthHelper() {
    }

    /**
     * The alg digest of the UTF-8 password, in hex.
     */
    public static String getPasswordHash(String password, String alg) throws Exception {
        MessageDigest md = MessageDigest.getInstance(alg);
        return Hex.toString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
