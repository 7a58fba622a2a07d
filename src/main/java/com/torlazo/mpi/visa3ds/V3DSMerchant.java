/*
 * Plain holder of the merchant fields of 3-D Secure messages, each a string that starts null.
 */
package com.torlazo.mpi.visa3ds;

/**
 * Merchant element of the 3DS messages
 */
public class V3DSMerchant {

    private String acqBin = null;
    private String id = null;
    /**
     * XMLConverter writes the password only into VEReq and reads it back only from VEReq. Name,
     * country and url go only into PAReq, and a parsed PARes fills just acqBin and id.
     */
    private String password = null;
    private String name = null;
    private String country = null;
    private String url = null;

    public final String getAcqBin() {
        return acqBin;
    }

    public final void setAcqBin(String acqBin) {
        this.acqBin = acqBin;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getCountry() {
        return country;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
