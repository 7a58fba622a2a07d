/*
 * Single-byte control characters shared as constants by implementing classes.
 */
package com.torlazo.pay;

public interface ConSymbols {
	public byte EOT=(byte)0x04;
	public byte ENQ=(byte)0x05;
	public byte ACQ=(byte)0x06;
	public byte NAK=(byte)0x15;
}
