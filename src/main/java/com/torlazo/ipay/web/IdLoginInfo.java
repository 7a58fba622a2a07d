/*
 * Mutable holder for one id login of a merchant: a record key, the owning merchant's id, an
 * identity code and name, and a validity end date. Every field starts null and is read and written
 * only through its getter and setter.
 */
package com.torlazo.ipay.web;

import java.util.Date;

/**
 * A merchant's id login: an identity code and name that may log in until validTo.
 */
public class IdLoginInfo {

    private Integer oid = null;
    private String merchantId = null;
    private String idCode = null;
    private String idName = null;
    /**
     * Only stored here; this class makes no comparison with the clock.
     */
    private Date validTo = null;

    public Integer getOid() {
        return oid;
    }

    public void setOid(Integer oid) {
        this.oid = oid;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
}
