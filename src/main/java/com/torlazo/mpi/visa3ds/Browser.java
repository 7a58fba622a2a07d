package com.torlazo.mpi.visa3ds;

public class Browser {
	
    private String accept =null;
    private String userAgent = null;
    private String deviceCategory = null;

	/**
	 * @return the accept
	 */
	public final String getAccept() {
		return accept;
	}
	/**
	 * @param accept the accept to set
	 */
	public final void setAccept(String accept) {
		this.accept = accept;
	}
	/**
	 * @return the userAgent
	 */
	public final String getUserAgent() {
		return userAgent;
	}
	/**
	 * @param userAgent the userAgent to set
	 */
	public final void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	/**
	 * @return the deviceCategory
	 */
	public final String getDeviceCategory() {
		return deviceCategory;
	}
	/**
	 * @param deviceCategory the deviceCategory to set
	 */
	public final void setDeviceCategory(String deviceCategory) {
		this.deviceCategory = deviceCategory;
	}
}
