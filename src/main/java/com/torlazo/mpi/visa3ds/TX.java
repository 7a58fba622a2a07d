/*
 * Holds the transaction values carried in an ACS response as plain strings, one field per XML
 * element noted beside it, with final accessors that neither check nor convert values.
 */
package com.torlazo.mpi.visa3ds;

/**
 * Transaction element inside ACS response
 */
public class TX
{
  /**
   * Each field stays null until its setter is called, so callers must treat null as "not set".
   */
  private String time = null; //xml tm
  private String status = null; //xml st
  private String cavv = null; //xml cavv
  private String eci = null; //xml eci
  private String cavvAlgorithm = null; //xml cavvAlgorithm

  public final String getCavv() { return cavv; }
  public final void setCavv(String p)	{ cavv = p; }
  public final String getCavvAlgorithm() { return cavvAlgorithm; }
  public final void setCavvAlgorithm(String p)	{ cavvAlgorithm = p; }
  public final String getEci() { return eci; }
  public final void setEci(String p)	{ eci = p; }

  public final String getStatus() { return status; }
  public final void setStatus(String p)	{ status = p; }

  public final String getTime() { return time; }
  public final void setTime(String p)	{ time = p; }


}
