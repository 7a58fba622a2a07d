package com.torlazo.ipay.security;

/**
 * bean contains keystore information
 *
 */
public class KsProfile {
	
	private String ksId = null;
	private String ksUrl = null;
	private String ksType = null;
	private String ksProvider = null;
	private String ksClass = null;
	private String ksPassword = null;
	private String comments = null;
	
	public final String getComments() {
		return comments;
	}
	public final void setComments(String comments) {
		this.comments = comments;
	}
	
	/**
	 * @return the ksClass
	 */
	public final String getKsClass() {
		return ksClass;
	}
	/**
	 * @param ksClass the ksClass to set
	 */
	public final void setKsClass(String ksClass) {
		this.ksClass = ksClass;
	}
	/**
	 * @return the ksId
	 */
	public final String getKsId() {
		return ksId;
	}
	/**
	 * @param ksId the ksId to set
	 */
	public final void setKsId(String ksId) {
		this.ksId = ksId;
	}
	/**
	 * @return the ksPassword
	 */
	public final String getKsPassword() {
		return ksPassword;
	}
	/**
	 * @param ksPassword the ksPassword to set
	 */
	public final void setKsPassword(String ksPassword) {
		this.ksPassword = ksPassword;
	}
	/**
	 * @return the ksProvider
	 */
	public final String getKsProvider() {
		return ksProvider;
	}
	/**
	 * @param ksProvider the ksProvider to set
	 */
	public final void setKsProvider(String ksProvider) {
		this.ksProvider = ksProvider;
	}
	/**
	 * @return the ksType
	 */
	public final String getKsType() {
		return ksType;
	}
	/**
	 * @param ksType the ksType to set
	 */
	public final void setKsType(String ksType) {
		this.ksType = ksType;
	}
	/**
	 * @return the ksUrl
	 */
	public final String getKsUrl() {
		return ksUrl;
	}
	/**
	 * @param ksUrl the ksUrl to set
	 */
	public final void setKsUrl(String ksUrl) {
		this.ksUrl = ksUrl;
	}

}
