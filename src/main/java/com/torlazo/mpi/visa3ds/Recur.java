package com.torlazo.mpi.visa3ds;

public class Recur {

	private String frequency = null;
    private String endRecur = null;
	/**
	 * @return the endRecur
	 */
	public final String getEndRecur() {
		return endRecur;
	}
	/**
	 * @param endRecur the endRecur to set
	 */
	public final void setEndRecur(String endRecur) {
		this.endRecur = endRecur;
	}
	/**
	 * @return the frequency
	 */
	public final String getFrequency() {
		return frequency;
	}
	/**
	 * @param frequency the frequency to set
	 */
	public final void setFrequency(String frequency) {
		this.frequency = frequency;
	}
    
}
