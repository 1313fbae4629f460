package com.sollario.subscriptionsdk.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A product as the subscription server lists it. product_id is the store SKU; item_type is one of
 * PS_SubscriptionManager's CONSUMBLE, ENTITLEMENT or SUBSCRIPTION.
 */
public class PS_SubscriptionProduct {
	public String BundleID;
	public String Guid;
	public String Name;
	public String platform_name;
	public String product_id;
	public String publication_name;
	public String display_price;
	public String item_type;
	public int application_id;
	public int id;
	public int platform_id;
	public int publication_id;
	public boolean is_parent;
	/**
	 * Billing-period flags, all false on a new object. Several can be set at once.
	 */
	public boolean weekly;
	public boolean bi_weekly;
	public boolean monthly;
	public boolean bi_monthly;
	public boolean quarterly;
	public boolean semi_annually;
	public boolean annually;
	public boolean singlepayment;
	public boolean entitlement;
	/** True when the product is sold for given weekdays, listed in dayOfWeek. */
	public boolean specialpayment;
	/**
	 * Starts empty rather than null, so it can be iterated even when specialpayment is false.
	 */
	public List<String> dayOfWeek = new ArrayList<String>();

	public PS_SubscriptionProduct(){}
}
