package com.sollario.subscriptionsdk.models;

/**
 * A single-edition purchase as the server lists it; emailAddress holds the server's user_id.
 */
public class PS_EditionPurchase {
	public String emailAddress;
	public String token;
	public String productId;
	public String editionGuid;

	/**
	 * All fields start null until set.
	 */
	public PS_EditionPurchase(){}
}
