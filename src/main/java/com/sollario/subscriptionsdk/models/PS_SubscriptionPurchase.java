package com.sollario.subscriptionsdk.models;

import java.io.Serializable;

/**
 * A stored or verified subscription or single-edition purchase (rows of tblsubscriptions and
 * tblsingleeditions). google_token is the store token (Amazon: the receipt id).
 */
public class PS_SubscriptionPurchase implements Serializable {
	/**
	 * Fixed, so stored serialized purchases stay readable while the fields stay compatible.
	 * Changing it breaks reading them back.
	 */
	private static final long serialVersionUID = 1L;

	public long id;
	public String product_id;
	public String google_token;
	public String publication_guid;
	public String publication_name;
	public String expiry;
	public String user_id;
	public String edition_guid;

	public PS_SubscriptionPurchase(){}

	/**
	 * Only the publication and expiry are set. id is 0 and the other fields are null.
	 */
	public PS_SubscriptionPurchase(String publicationGuid, String endDate){
		this.publication_guid = publicationGuid;
		this.expiry = endDate;
	}
}
