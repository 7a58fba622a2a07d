package com.torlazo.mpi.visa3ds;

public class PAReq extends V3DSMessage {

	private V3DSMerchant merchant = null;
    private Purchase purchase = null;
    private CH ch = null;
    
    public PAReq() {
        merchant=new V3DSMerchant();
        purchase=new Purchase();
        ch=new CH();
    }
    
	/**
	 * @return the ch
	 */
	public final CH getCh() {
		return ch;
	}
	/**
	 * @param ch the ch to set
	 */
	public final void setCh(CH ch) {
		this.ch = ch;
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
}
