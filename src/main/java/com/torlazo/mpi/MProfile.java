/*
 * Holds one profile's 3-D Secure settings as Serializable string fields, each reached through its
 * own getter and setter. setProperties can also fill every field at once from a map of
 * String-array items whose keys are "umprof." followed by the field name.
 */
package com.torlazo.mpi;

import com.torlazo.util.web.ParamMapUtil;

import java.io.Serializable;
import java.util.Map;

public class MProfile implements Serializable {

	/**
	 * Fixed at 1, so serialized profiles stay readable as long as the field layout remains
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String mid = null;
	private String sid = null;
	private String tdsMid = null;
	private String tdsMPass = null;
	private String tdsMName = null;
	private String tdsMCountryC = null;
	private String tdsAcqBin = null;
	private String tdsClCertKsId = null;
	private String tdsClCertAlias = null;
	private String tdsClPrikKsId = null;
	private String tdsClPrikAlias = null;
	private String tdsMUrl = null;
	private String tdsEnabled = null;
	
	/**
	 * All getters and setters except the tdsEnabled pair are final, so subclasses cannot override
	 * them.
	 */
	public final String getMid() {
		return mid;
	}
	public final void setMid(String mid) {
		this.mid = mid;
	}
	
	public final String getSid() {
		return sid;
	}
	public final void setSid(String sid) {
		this.sid = sid;
	}
	
	public final String getTdsAcqBin() {
		return tdsAcqBin;
	}
	public final void setTdsAcqBin(String tdsAcqBin) {
		this.tdsAcqBin = tdsAcqBin;
	}
	
	public final String getTdsClCertAlias() {
		return tdsClCertAlias;
	}

	public final void setTdsClCertAlias(String tdsClCertAlias) {
		this.tdsClCertAlias = tdsClCertAlias;
	}
	
	public final String getTdsClCertKsId() {
		return tdsClCertKsId;
	}
	
	public final void setTdsClCertKsId(String tdsClCertKsId) {
		this.tdsClCertKsId = tdsClCertKsId;
	}
	
	public final String getTdsMCountryC() {
		return tdsMCountryC;
	}
	
	public final void setTdsMCountryC(String tdsMCountryC) {
		this.tdsMCountryC = tdsMCountryC;
	}
	
	public final String getTdsMid() {
		return tdsMid;
	}
	
	public final void setTdsMid(String tdsMid) {
		this.tdsMid = tdsMid;
	}
	
	public final String getTdsMName() {
		return tdsMName;
	}
	
	public final void setTdsMName(String tdsMName) {
		this.tdsMName = tdsMName;
	}

	public final String getTdsMPass() {
		return tdsMPass;
	}

	public final void setTdsMPass(String tdsMPass) {
		this.tdsMPass = tdsMPass;
	}
	
	public final String getTdsMUrl() {
		return tdsMUrl;
	}

	public final void setTdsMUrl(String tdsMUrl) {
		this.tdsMUrl = tdsMUrl;
	}


	public final String getTdsClPrikAlias() {
		return tdsClPrikAlias;
	}
	public final void setTdsClPrikAlias(String tdsClPrikAlias) {
		this.tdsClPrikAlias = tdsClPrikAlias;
	}

	public final String getTdsClPrikKsId() {
		return tdsClPrikKsId;
	}
	public final void setTdsClPrikKsId(String tdsClPrikKsId) {
		this.tdsClPrikKsId = tdsClPrikKsId;
	}

	
	/**
	 * Every field is overwritten, each with the first value (index 0) of its "umprof." item,
	 * including fields whose items are absent. An item that is not a String array fails with
	 * ClassCastException.
	 */
	public void setProperties(Map queryItems) throws Exception{
		
		mid=ParamMapUtil.getItem(queryItems,"umprof.mid",0);
		sid=ParamMapUtil.getItem(queryItems,"umprof.sid",0);
		tdsAcqBin=ParamMapUtil.getItem(queryItems,"umprof.tdsAcqBin",0);
		tdsClCertAlias=ParamMapUtil.getItem(queryItems,"umprof.tdsClCertAlias",0);
		tdsClCertKsId=ParamMapUtil.getItem(queryItems,"umprof.tdsClCertKsId",0);
		tdsClPrikAlias=ParamMapUtil.getItem(queryItems,"umprof.tdsClPrikAlias",0);
		tdsClPrikKsId=ParamMapUtil.getItem(queryItems,"umprof.tdsClPrikKsId",0);
		tdsMCountryC=ParamMapUtil.getItem(queryItems,"umprof.tdsMCountryC",0);
		tdsMid=ParamMapUtil.getItem(queryItems,"umprof.tdsMid",0);
		tdsMName=ParamMapUtil.getItem(queryItems,"umprof.tdsMName",0);
		tdsMPass=ParamMapUtil.getItem(queryItems,"umprof.tdsMPass",0);
		tdsMUrl=ParamMapUtil.getItem(queryItems,"umprof.tdsMUrl",0);
		tdsEnabled=ParamMapUtil.getItem(queryItems,"umprof.tdsEnabled",0);
	
	}

	/**
	 * tdsEnabled is kept as a string rather than a boolean. This pair is not final, unlike the
	 * other accessors.
	 */
	public String getTdsEnabled() {
		
		return tdsEnabled;
	}
	public void setTdsEnabled(String tdsEnabled) {
		
		this.tdsEnabled = tdsEnabled;
	}
	
	

	
}
