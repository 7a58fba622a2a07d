/*
 * Holds one 3-D Secure scheme configuration as a plain mutable bean with no logic or validation.
 * ThreeDSecureMPI reads it after MPIDbServices loads it by schema id. The class name in mpiClass
 * is loaded by reflection to get the implementation. tdsVersion is checked against the supported
 * versions. sid, together with a merchant id, finds the merchant's own MProfile. Values not set
 * stay null, false or 0.
 */
package com.torlazo.mpi;

public class TDSProfile {

    /**
     * ThreeDSecureMPI.setMPITdsVersion ignores a null or empty value here, passes only
     * V3DSCC.VERSION.V_1_0_1 or V_1_0_2 to the implementation, and throws IllegalArgumentException
     * for anything else.
     */
    private String tdsVersion		= null;
    /**
     * Key of the scheme: combined with a merchant id it selects the MProfile, and it is the option
     * value in the admin profile selector.
     */
    private String sid				= null;
    private String name				= null;
    /**
     * Fully qualified name of a ThreeDSecureImpl with a public no-argument constructor; if loading
     * or casting fails, ThreeDSecureMPI.getMPIImpl returns null.
     */
    private String mpiClass			= null;
    private String dsServiceUrl		= null;
    private String dsProto			= null;
    private String sigRootCertKsId  = null;
    private String sigRootCertKsAlias = null;
    private String caCertsKsId		= null;
    private String sendPaReqForm	= null;
	private String dtd				= null;
	private String virtXMLPath		= null;
	private boolean validateXML		= false;
    private int dsTimeout           = 0;


    public final String getCaCertsKsId() {
        return caCertsKsId;
    }
    public final void setCaCertsKsId(String caCertsKsId) {
        this.caCertsKsId = caCertsKsId;
    }
    public final String getDsServiceUrl() {
        return dsServiceUrl;
    }
    public final void setDsServiceUrl(String dsServiceUrl) {
        this.dsServiceUrl = dsServiceUrl;
    }
    public final String getMpiClass() {
        return mpiClass;
    }
    public final void setMpiClass(String mpiClass) {
        this.mpiClass = mpiClass;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final String getSid() {
        return sid;
    }
    public final void setSid(String sid) {
        this.sid = sid;
    }
    public final String getSigRootCertKsAlias() {
        return sigRootCertKsAlias;
    }
    public final void setSigRootCertKsAlias(String sigRootCertKsAlias) {
        this.sigRootCertKsAlias = sigRootCertKsAlias;
    }
    public final String getSigRootCertKsId() {
        return sigRootCertKsId;
    }
    public final void setSigRootCertKsId(String sigRootCertKsId) {
        this.sigRootCertKsId = sigRootCertKsId;
    }
    public final int getDsTimeout() {
        return dsTimeout;
    }
    public final void setDsTimeout(int dsTimeout) {
        this.dsTimeout = dsTimeout;
    }
    public final String getSendPaReqForm() {
        return sendPaReqForm;
    }
    public final void setSendPaReqForm(String sendPaReqForm) {
        this.sendPaReqForm = sendPaReqForm;
    }
    public final String getDsProto() {
        return dsProto;
    }
    public final void setDsProto(String dsProto) {
        this.dsProto = dsProto;
    }
    public final String getTdsVersion() {
        return tdsVersion;
    }
    public final void setTdsVersion(String tdsVersion) {
        this.tdsVersion = tdsVersion;
    }
	public String getDtd() {
		return dtd;
	}
	public void setDtd(String dtd) {
		this.dtd = dtd;
	}
	public boolean isValidateXML() {
		return validateXML;
	}
	public void setValidateXML(boolean validateXML) {
		this.validateXML = validateXML;
	}
	public String getVirtXMLPath() {
		return virtXMLPath;
	}
	public void setVirtXMLPath(String virtXMLPath) {
		this.virtXMLPath = virtXMLPath;
	}    
    
}
