/*
 * Plain holder of the purchase data of a PAReq or PARes, kept as strings exactly as they appear in
 * the XML; every field starts null and nothing is parsed or checked here.
 */
package com.torlazo.mpi.visa3ds;

/**
 * Purchase element of PAReq and PARes
 */
public class Purchase {

    private String xid = null;
    private String date = null;
    /**
     * Written to PAReq XML beside purchAmount, but XMLConverter fills only purchAmount when
     * reading a PARes, so amount stays null there.
     */
    private String amount = null;
    private String purchAmount = null;
    private String currency = null;
    private String exponent = null;

    public final String getXid() {
        return xid;
    }

    public final void setXid(String xid) {
        this.xid = xid;
    }

    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final String getAmount() {
        return amount;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }

    public final String getPurchAmount() {
        return purchAmount;
    }

    public final void setPurchAmount(String purchAmount) {
        this.purchAmount = purchAmount;
    }

    public final String getCurrency() {
        return currency;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final String getExponent() {
        return exponent;
    }

    public final void setExponent(String exponent) {
        this.exponent = exponent;
    }
}
