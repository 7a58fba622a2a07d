package com.torlazo.mpi.visa3ds;

import org.w3c.dom.Element;

/**
 * Extension support for 3DS messages
 */

public class  Extension {

    private String id = null;
    private String critical = null;
    private Element ext = null;

	/**
	 * @return the critical
	 */
	public final String getCritical() {
		return critical;
	}

	/**
	 * @param critical the critical to set
	 */
	public final void setCritical(String critical) {
		this.critical = critical;
	}

	/**
	 * @return the id
	 */
	public final String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(String id) {
		this.id = id;
	}

    public boolean isCritical() {
        return critical!=null && "true".equals(critical);
    }

	/**
	 * @return the ext
	 */
	public final Element getExt() {
		return ext;
	}

	/**
	 * @param ext the ext to set
	 */
	public final void setExt(Element ext) {
		this.ext = ext;
	}
}
