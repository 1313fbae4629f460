/*
 * Holds a single store purchase receipt: token, order, package, product and edition GUID. It also
 * maps the store's type string onto a subscription or single-purchase kind; the two constructors
 * differ only in setting orderId.
 */
package com.sollario.subscriptionsdk.models;

public class PS_PurchaseReceipt {
	public String packageName;
	public String productId;
	public String token;
	public PurchaseType productType;
	public String orderId;
	public String eGuid;
	
	public PS_PurchaseReceipt(){}
	public PS_PurchaseReceipt(String token, String packageName, String productId, String eGuid){
		this.token = token;
		this.packageName = packageName;
		this.productId = productId;
		this.eGuid = eGuid;
	}

	public PS_PurchaseReceipt(String token, String orderId, String packageName, String productId, String eGuid){
		this.token = token;
		this.orderId = orderId;
		this.packageName = packageName;
		this.productId = productId;
		this.eGuid = eGuid;
	}

	public enum PurchaseType {
		Subscription, SinglePurchase
	}

	/**
	 * Maps "subs" and "inapp" regardless of case; any other value leaves productType unchanged. A
	 * null argument throws NullPointerException, which is caught and printed.
	 */
	public void setProductType(String productType){
		try{
			if(productType.equalsIgnoreCase("subs")){
				this.productType = PurchaseType.Subscription;
			} else if(productType.equalsIgnoreCase("inapp")){
				this.productType = PurchaseType.SinglePurchase;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A multi-line dump of every field; unset fields print as "null".
	 */
	public String toString() {
		return "token: " + token +
				"\norderId: " + orderId +
				"\npackageName: " + packageName +
				"\nproductId: " + productId +
				"\neGuid: " + eGuid +
				"\nproductType: " + productType;
	}
}
