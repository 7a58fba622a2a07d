package com.torlazo.mpi.visa3ds;

/**
 * class representing invalid request 
 */

public class IReq {

	private String iReqCode = null;
    private String iReqDetail = null;
    private String vendorCode = null;
	/**
	 * @return the iReqCode
	 */
	public final String getIReqCode() {
		return iReqCode;
	}
	/**
	 * @param reqCode the iReqCode to set
	 */
	public final void setIReqCode(String reqCode) {
		iReqCode = reqCode;
	}
	/**
	 * @return the iReqDetail
	 */
	public final String getIReqDetail() {
		return iReqDetail;
	}
	/**
	 * @param reqDetail the iReqDetail to set
	 */
	public final void setIReqDetail(String reqDetail) {
		iReqDetail = reqDetail;
	}
	/**
	 * @return the vendorCode
	 */
	public final String getVendorCode() {
		return vendorCode;
	}
	/**
	 * @param vendorCode the vendorCode to set
	 */
	public final void setVendorCode(String vendorCode) {
		this.vendorCode = vendorCode;
	}
    
}
