/*
 * Carries the VERes content on top of the shared message fields: a URL, a protocol list, and CH
 * and IReq parts.
 */
package com.torlazo.mpi.visa3ds;

public class VERes extends V3DSMessage
{
  String url = null;
  String[] protocols = null;
  CH ch = null;
  IReq iReq = null;
  
  /**
   * Only ch is created up front; url, protocols and iReq stay null until set.
   */
  public VERes()
  {
    ch = new CH();
  }
	public final String[] getProtocols() { return protocols; }
	public final void setProtocols(String[] p) { protocols = p; }
	
  public final String getUrl() { return this.url; }
  public final void setUrl(String p) { this.url = p; }
	public final CH getCh() { return ch; }
	public final void setCh(CH p)	{ ch = p; }
	
	public final IReq getIReq() { return iReq; }
	public final void setIReq(IReq p) { iReq = p; }
	
}
