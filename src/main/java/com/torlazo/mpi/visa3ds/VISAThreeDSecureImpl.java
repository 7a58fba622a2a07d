/*
 * Builds a Visa authentication value from a 3-D Secure PARes and stores it on the transaction.
 * extPprocessPaRes calls createUCAF, which puts one fixed byte in front of the Base64-decoded
 * CAVV.
 */
package com.torlazo.mpi.visa3ds;

import com.torlazo.ipay.IPayContext;
import com.torlazo.mpi.TDSProfile;
import com.torlazo.mpi.ThreeDSecureImpl;
import com.torlazo.pay.Transaction;
import com.torlazo.util.BinaryString;

import org.apache.xml.security.utils.Base64;

public class VISAThreeDSecureImpl extends ThreeDSecureImpl {
@Override
public byte[] createUCAF(PARes pares) throws Exception {
	byte[] ucaf = null;
	// With no CAVV the method returns null, so extPprocessPaRes sets the transaction's UCAF field
	// to null.
	if(pares.getTx().getCavv()!=null){
	BinaryString bstmp = new BinaryString(64);
	bstmp.append((byte)0x38);
	bstmp.append(Base64.decode(pares.getTx().getCavv()));
	ucaf = bstmp.getData();
	}return ucaf;
}
@Override
public void extPprocessPaRes(IPayContext ipctx, Transaction tr, TDSProfile tdsp, PARes pares) throws Exception {
	tr.threeDSecureUCAF = createUCAF(pares);
}
}
