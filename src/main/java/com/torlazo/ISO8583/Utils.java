package com.torlazo.ISO8583;

/**
 * ISO 8583 helpers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * True for the approving action codes: "00" and "000" to "099".
     */
    public static boolean isApproved(String respcode, int isover) {
        if (respcode == null)
            return false;
        if ("00".equals(respcode))
            return true;
        return respcode.length() == 3 && respcode.charAt(0) == '0' && Character.isDigit(respcode.charAt(1))
                && Character.isDigit(respcode.charAt(2));
    }
}
