/*
 * Converts between JSON and the SDK model objects: one serializer for subscription purchases built
 * on the key constants, and parsers for a single subscription purchase, arrays of product
 * definitions and arrays of edition purchases. The parsers read with opt accessors, so missing
 * keys give "", 0 or false instead of throwing. The array parsers skip any element that cannot be
 * read as an object and continue with the rest. Product parsing also derives a list of weekdays
 * and an item type from flags.
 */
package com.sollario.subscriptionsdk.json;

import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Helper
{
	/**
	 * Key names shared by parseSubscription and parseJSONSubscription so the written and read
	 * fields match.
	 */
	public static String ID = "id";
	public static String USER_ID = "user_id";
	public static String PRODUCT_ID = "product_id";
	public static String GOOGLE_TOKEN = "google_token"; 
	public static String PUBLICATION_GUID = "publication_guid";
	public static String PUBLICATION_NAME = "publication_name";
	public static String EXPIRY = "expiry";

	
	/**
	 * Returns null if any put throws JSONException; a null field value simply leaves its key out
	 * of the object.
	 */
	public static JSONObject parseSubscription(PS_SubscriptionPurchase item)
	{
		try
		{
			JSONObject mItem = new JSONObject();
			mItem.put(ID, item.id);
			mItem.put(PRODUCT_ID, item.product_id);
			mItem.put(GOOGLE_TOKEN, item.google_token);
			mItem.put(PUBLICATION_GUID, item.publication_guid);
			mItem.put(PUBLICATION_NAME, item.publication_name);
			mItem.put(EXPIRY, item.expiry);
			mItem.put(USER_ID,item.user_id);
			return mItem;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * id is written by parseSubscription but not read here, so it keeps the model's default.
	 */
	public static PS_SubscriptionPurchase parseJSONSubscription(JSONObject jsonObject)
	{
		PS_SubscriptionPurchase sub_item = new PS_SubscriptionPurchase();
		sub_item.product_id = jsonObject.optString(PRODUCT_ID);
		sub_item.google_token = jsonObject.optString(GOOGLE_TOKEN);
		sub_item.expiry = jsonObject.optString(EXPIRY);
		sub_item.publication_guid = jsonObject.optString(PUBLICATION_GUID);
		sub_item.publication_name = jsonObject.optString(PUBLICATION_NAME);
		sub_item.user_id = jsonObject.optString(USER_ID);
		return sub_item;
	}

	public static ArrayList<PS_SubscriptionProduct> parseJSONProducts(JSONArray jsonArray)
	{
		ArrayList<PS_SubscriptionProduct> product_list = new ArrayList<PS_SubscriptionProduct>();
		// Runs from 0 to length-1 inclusive, so an empty array gives an empty list.
		for (int x = 0; x <= jsonArray.length() - 1; x++)
		{
			try
			{
				PS_SubscriptionProduct product_item = new PS_SubscriptionProduct();
				// getJSONObject throws JSONException when the element is not an object; the catch
				// below skips that element.
				JSONObject jsonObject = jsonArray.getJSONObject(x);
				if(jsonObject != null)
				{
					product_item.BundleID = jsonObject.optString("BundleID");
					product_item.Guid = jsonObject.optString("Guid");
					product_item.Name = jsonObject.optString("Name");
					product_item.application_id = jsonObject.optInt("application_id");
					product_item.id = jsonObject.optInt("id");
					product_item.platform_id = jsonObject.optInt("platform_id");
					product_item.platform_name = jsonObject.optString("platform_name");
					product_item.product_id = jsonObject.optString("product_id");
					product_item.publication_id = jsonObject.optInt("publication_id");
					product_item.publication_name = jsonObject.optString("publication_name");
					product_item.is_parent = jsonObject.optBoolean("is_parent");
					product_item.weekly = jsonObject.optBoolean("weekly");
					product_item.bi_weekly = jsonObject.optBoolean("bi_weekly");
					product_item.monthly = jsonObject.optBoolean("monthly");
					product_item.bi_monthly = jsonObject.optBoolean("bi_monthly");
					product_item.quarterly = jsonObject.optBoolean("quarterly");
					product_item.semi_annually = jsonObject.optBoolean("semi_annually");
					product_item.annually = jsonObject.optBoolean("annually");
					// The JSON key "singleproduct" feeds the singlepayment field.
					product_item.singlepayment = jsonObject.optBoolean("singleproduct");
					product_item.display_price = jsonObject.optString("display_price");
					// The JSON key "one_off" feeds the entitlement field.
					product_item.entitlement = jsonObject.optBoolean("one_off");

					String[] days = new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

					// Every weekday flagged true is appended in Monday-to-Sunday order and marks
					// the product as a special payment; for example, {"friday":true,"monday":true}
					// gives ["monday","friday"].
					for(int i = 0; i < days.length; i++)
					{
						String day = days[i];
						if(jsonObject.optBoolean(day))
						{
							product_item.specialpayment = true;
							product_item.dayOfWeek.add(day);
						}
					}

					// Entitlement takes precedence: one_off=true gives ENTITLEMENT even when
					// singleproduct is also true, singleproduct=true alone gives CONSUMBLE, and
					// neither flag gives SUBSCRIPTION.
					if(!product_item.entitlement && product_item.singlepayment)
						product_item.item_type = PS_SubscriptionManager.CONSUMBLE;
					else
						if(product_item.entitlement)
							product_item.item_type = PS_SubscriptionManager.ENTITLEMENT;
						else
							product_item.item_type = PS_SubscriptionManager.SUBSCRIPTION;

					product_list.add(product_item);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		return product_list;
	}


	/**
	 * Maps "user_id" to emailAddress and "purchase_guid" to editionGuid; elements that are not
	 * objects are skipped.
	 */
	public static ArrayList<PS_EditionPurchase> parseSinglePayment(JSONArray jsonArray)
	{
		ArrayList<PS_EditionPurchase> list = new ArrayList<PS_EditionPurchase>();
		for (int x = 0; x <= jsonArray.length() - 1; x++)
		{
			try
			{
				PS_EditionPurchase mItem = new PS_EditionPurchase();
				JSONObject jsonObject = jsonArray.getJSONObject(x);
				if(jsonObject != null)
				{
					mItem.emailAddress = jsonObject.optString("user_id");
					mItem.token = jsonObject.optString("token");
					mItem.productId = jsonObject.optString("product_id");
					mItem.editionGuid = jsonObject.optString("purchase_guid");
					list.add(mItem);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		return list;
	}
}
