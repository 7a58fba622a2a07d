/*
 * Holds the 3DS protocol version strings as constants in a nested interface.
 */
package com.torlazo.mpi.visa3ds;

public interface V3DSCC
{
  public static interface VERSION
  {
    static final String V_1_0_1 = "1.0.1";
    
    static final String V_1_0_2 = "1.0.2";
    
  }
}
