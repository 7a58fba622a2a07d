package com.torlazo.mpi.visa3ds;

/**
 * 3DS pares
 */

public class PARes extends V3DSMessage {

	private String paresId = null;
	private V3DSMerchant merchant = null;
    private Purchase purchase = null;
    private String pan = null;
    private TX tx = null;
    private IReq iReq = null;
	
    public PARes() {
        merchant=new V3DSMerchant();
        purchase=new Purchase();
        tx=new TX();
    }
    
	/**
	 * @return the paresId
	 */
	public final String getParesId() {
		return paresId;
	}
	/**
	 * @param attrId the paresId to set
	 */
	public final void setParesId(String attrId) {
		this.paresId = attrId;
	}
	
	
	/**
	 * @return the iReq
	 */
	public final IReq getIReq() {
		return iReq;
	}

	/**
	 * @param req the iReq to set
	 */
	public final void setIReq(IReq req) {
		iReq = req;
	}

	/**
	 * @return the merchant
	 */
	public final V3DSMerchant getMerchant() {
		return merchant;
	}
	/**
	 * @param merchant the merchant to set
	 */
	public final void setMerchant(V3DSMerchant merchant) {
		this.merchant = merchant;
	}

	/**
	 * @return the pan
	 */
	public final String getPan() {
		return pan;
	}

	/**
	 * @param pan the pan to set
	 */
	public final void setPan(String pan) {
		this.pan = pan;
	}

	/**
	 * @return the purchase
	 */
	public final Purchase getPurchase() {
		return purchase;
	}
	/**
	 * @param purchase the purchase to set
	 */
	public final void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}
	
    /**
     * @return the tx
     */
    public final TX getTx() {
        return tx;
    }

    /**
     * @param tx the tx to set
     */
    public final void setTx(TX tx) {
        this.tx = tx;
    }

    
    
}
