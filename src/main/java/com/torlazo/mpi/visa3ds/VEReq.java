/*
 * Carries the VEReq content on top of the shared message fields: the card number plus browser and
 * merchant data.
 */
package com.torlazo.mpi.visa3ds;

/**
 * 
 * VEReq request business object.
 */
public class VEReq extends V3DSMessage
{

  private String pan = null; // xml <pan>
  private Browser browser = null; // <Browser>
  private V3DSMerchant merchant = null;

  /**
   * Merchant and browser start as empty objects, so their getters return non-null until a setter
   * replaces them.
   */
  public VEReq()
  {
    merchant = new V3DSMerchant();
    browser = new Browser();
  }

  public final String getPan()
  {
    return pan;
  }

  public final void setPan(String p)
  {
    pan = p;
  }

  public final Browser getBrowser()
  {
    return browser;
  }

  public final void setBrowser(Browser p)
  {
    browser = p;
  }

  public final V3DSMerchant getMerchant()
  {
    return merchant;
  }

  public final void setMerchant(V3DSMerchant p)
  {
    merchant = p;
  }

}
