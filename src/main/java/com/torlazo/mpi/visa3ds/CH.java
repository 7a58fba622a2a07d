package com.torlazo.mpi.visa3ds;

/**
 * card holder
 *
 */
public class CH {

	private String enrolled = null;
    private String acctID = null;
    private String expiry = null;
	/**
	 * @return the acctID
	 */
	public final String getAcctID() {
		return acctID;
	}
	/**
	 * @param acctID the acctID to set
	 */
	public final void setAcctID(String acctID) {
		this.acctID = acctID;
	}
	/**
	 * @return the enrolled
	 */
	public final String getEnrolled() {
		return enrolled;
	}
	/**
	 * @param enrolled the enrolled to set
	 */
	public final void setEnrolled(String enrolled) {
		this.enrolled = enrolled;
	}
	/**
	 * @return the expiry
	 */
	public final String getExpiry() {
		return expiry;
	}
	/**
	 * @param expiry the expiry to set
	 */
	public final void setExpiry(String expiry) {
		this.expiry = expiry;
	}
    
}
