package com.sollario.subscriptionsdk.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.sollario.httputils.PS_HttpPoster;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.json.JSON_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.utilities.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class for reusable API functions
 */
public class API_Helper
{
	//Control debug output
	private static boolean debug = false;
	
	/**
	 * Method to write debug messages to console
	 * @param message String
	 */
	public static void log(String message)
	{
		// The empty-string concatenation makes a null message print as "null". Nothing is printed
		// unless debug is true.
		if (debug) Log.d("APIHelper", "" + message);
	}
	
	//URL Endpoints
	public static String STAGE_API_URL = "https://mobileapi.sollario.com/api";
	public static String API_URL = "https://mobileapi.sollario.com/api";
	
	/**
	 * API Listener for return when append action completed. 
	 */
	public interface APIListener
	{
		void onFinished();
	}
	
	/**
	 * Async function to add the in-app single purchase to PS servers for Google transactions
	 * @param bundleId otb
	 * @param userId otb
	 * @param productId otb
	 * @param purchaseToken otb
	 * @param purchaseGuid otb
	 * @param orderId otb
	 * @param listener Determine eventual success state
	 */
	public static void addGoogleSinglePurchase(final Context context, String bundleId, String userId, String productId, String purchaseToken, String purchaseGuid, String orderId, final PS_Misc.APIFinishedListener listener)
	{
		//Production/Stage switch
		String url = API_URL + "/google/singlepayment";
		// SANDBOX is read on every call, so changing it affects the next request and not ones
		// already running.
		if (PS_SubscriptionManager.SANDBOX) { url = STAGE_API_URL + "/google/singlepayment";	}
		
		log(url);

		TXLogger.recordActivity(context, "addGoogleSinglePayment, url:" + url);
		
		try
		{
			//Create JSON object
			JSONObject jObject = new JSONObject();
			jObject.put("bundle_id", bundleId);
			jObject.put("user_id", userId);
			jObject.put("product_id", productId);
			jObject.put("purchase_token", purchaseToken);
			jObject.put("purchase_guid", purchaseGuid);
			jObject.put("order_id", orderId);
			
			// The full post body, including the purchase token and order id, is written to the
			// activity log.
			TXLogger.recordActivity(context, "addGoogleSinglePayment, postObject:" + jObject.toString());
			//Dump json to console if debug mode
			log(jObject.toString());
			//Create ASYNC HTTP request
			PS_HttpPoster aPoster = new PS_HttpPoster(url, jObject, new PS_HttpPoster.HttpPosterListener()
			{	
				@Override
				public void finished(String result) 
				{
					// The result is logged but not parsed, so a completed post counts as success
					// whatever the body says.
					TXLogger.recordActivity(context, "addGoogleSinglePayment:finished, result:" + result);
					//Dump response to console
					log(result);
					
					//Inform success via listener
					listener.finished();
				}
				
				@Override
				public void cancelled()
				{
					Log.w("Marlow", "Failed to register in-app single purchase for google");

					TXLogger.recordActivity(context, "addGoogleSinglePayment:cancelled");
					
					listener.failed();
					return;
				}
			});
			// The request runs asynchronously, and this method returns before the server answers.
			// The listener is called later with either finished or failed, exactly once per
			// request.
			aPoster.execute();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A JSON build failure is reported synchronously, from the caller's own thread, and no
			// request is sent.
			listener.failed();
			return;
		}
	}
	
	/**
	 * Async function to add the in-app single purchase to PS servers for Amazon transactions
	 * @param bundleId otb
	 * @param userId otb
	 * @param productId otb
	 * @param purchaseToken otb
	 * @param purchaseGuid otb
	 * @param listener Determine eventual success state
	 */
	public static void addAmazonSinglePurchase(final Context context, String bundleId, String userId, String productId, String purchaseToken, String purchaseGuid, final PS_Misc.APIFinishedListener listener)
	{
		//Determine stage mode
		String url = API_URL + "/amazon/singlepayment";
		if (PS_SubscriptionManager.SANDBOX) { url = STAGE_API_URL + "/amazon/singlepayment";	}
		
		log(url);

		TXLogger.recordActivity(context, "addAmazonSinglePayment, url:" + url);
		
		try
		{
			//Create JSON and post vals
			JSONObject jObject = new JSONObject();
			jObject.put("bundle_id", bundleId);
			jObject.put("user_id", userId);
			jObject.put("product_id", productId);
			jObject.put("purchase_token", purchaseToken);
			jObject.put("purchase_guid", purchaseGuid);
			
			TXLogger.recordActivity(context, "addAmazonSinglePayment, postObject:" + jObject.toString());

			//Push to console if debug
			log(jObject.toString());
			//Create ASYNC 
			PS_HttpPoster aPoster = new PS_HttpPoster(url, jObject, new PS_HttpPoster.HttpPosterListener()
			{	
				@Override
				public void finished(String result) 
				{
					// The server response is not inspected. Any completed post is reported as
					// finished.
					TXLogger.recordActivity(context, "addAmazonSinglePayment:finished, result:" + result);

					//Console
					log(result);

					//Inform listener of success
					listener.finished();
				}
				
				@Override
				public void cancelled()
				{
					Log.w("Marlow", "Failed to register in-app single purchase for amazon");
					TXLogger.recordActivity(context, "addAmazonSinglePayment:cancelled");
					//Inform listener of fail
					listener.failed();
					return;
				}
			});
			aPoster.execute();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// This is the synchronous failure path. It runs before any network activity and on the
			// caller's thread.
			listener.failed();
			return;
		}
	}

	/**
	 * Async function to get a list of users in app purchases
	 * @param userId otb
	 * @param mPlatform 1 for Amazon, anything else for Google
	 * @param packageName otb
	 * @param listener Determine eventual success state
	 */
	public static void getSinglePurchase(final Context context, String userId, final int mPlatform, String packageName, final PS_Misc.GetSinglePurchasesListener listener)
	{
		//Define platform string based on input var
		String platform = "google";
		// The platform code maps 1 to "amazon" and every other value to "google". The callbacks
		// below work out the same string again from mPlatform.
		if (mPlatform == 1) { platform = "amazon"; }
		
		//Base 64 Encode the userid string
		userId = encodeBase64(userId);
		
		//Build network URL
		String url = API_URL + "/" + platform + "/singlepayment/userid/" + userId + "/package/" + packageName;
		if (PS_SubscriptionManager.SANDBOX) { url = API_URL + "/" + platform + "/singlepayment/userid/" + userId + "/package/" + packageName; }
		
		log(url);

		TXLogger.recordActivity(context, "get" + platform + "SinglePayments, url:" + url);

		//Start background download
		PS_HttpRetriever retriever = new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() 
		{
			@Override
			public void finished(String result) 
			{
				//Define string for platform
				String platform = "google";
				// This is the same mapping as in the outer method. The outer platform local is
				// reassigned, so it is not effectively final and the anonymous class cannot
				// capture it.
				if (mPlatform == 1) { platform = "amazon"; }

				try
				{
					TXLogger.recordActivity(context, "get" + platform + "SinglePayments:finished, result:" + result);
					//Parse JSON array from string
					JSONArray jArray = new JSONArray(result);
					//Use helper function to process json into array of PS_EditionPurchase objects
					ArrayList<PS_EditionPurchase> completedPurchases = JSON_Helper.parseSinglePayment(jArray);
					//Send success declaration and list of editions
					listener.onSuccess(completedPurchases);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					//Send fail message through listener
					Log.w("Marlow", "Failed to register in-app single purchase for " + platform);
					TXLogger.recordActivity(context, "get" + platform + "SinglePayments:cancelled");
					// Every path through the retriever ends in exactly one call to onSuccess or
					// onFail.
					listener.onFail();
				}
			}
			
			@Override
			public void cancelled() 
			{
				//Define string for platform
				String platform = "google";
				if (mPlatform == 1) { platform = "amazon"; }

				//Send fail message through listener
				listener.onFail();
				Log.w("Marlow", "Failed to register in-app single purchase for " + platform);
				TXLogger.recordActivity(context, "get" + platform + "SinglePayments:cancelled");
			}
		});
		retriever.execute();
	}

	/**
	 * Async function to add the in-app subscription purchase to PS servers for Google transactions
	 * @param bundleId otb
	 * @param userId otb
	 * @param productId otb
	 * @param purchaseToken otb
	 * @param orderId otb
	 * @param listener Determine eventual success state
	 */
	public static void addGoogleSubscription(final Context context, String bundleId, String userId, String productId, String purchaseToken, String orderId, final PS_Misc.APIFinishedListener listener)
	{
		//Build network URL
		String url = API_URL + "/google/subscription/add";
		if (PS_SubscriptionManager.SANDBOX) { url = STAGE_API_URL + "/google/subscription/add"; }
		
		log(url);

		TXLogger.recordActivity(context, "addGoogleV3Subscription, url:" + url);
		
		try
		{
			//Build HTTP post obj
			JSONObject jObject = new JSONObject();
			jObject.put("bundle_id", bundleId);
			jObject.put("user_id", userId);
			jObject.put("product_id", productId);
			jObject.put("purchase_token", purchaseToken);
			jObject.put("order_id", orderId);
			
			//Dump json to console if debug mode
			log(jObject.toString());

			TXLogger.recordActivity(context, "addGoogleV3Subscription, postObject:" + jObject.toString());

			//Create HTTP request on background thread
			PS_HttpPoster aPoster = new PS_HttpPoster(url, jObject, new PS_HttpPoster.HttpPosterListener()
			{	
				@Override
				public void finished(String result) 
				{
					//Show result in console
					log(result);
					//Send success to listener
					TXLogger.recordActivity(context, "addGoogleV3Subscription:finished, result:" + result);

					// Success here only means the post completed. The result body is logged but
					// not parsed or checked.
					listener.finished();
				}
				
				@Override
				public void cancelled()
				{
					Log.w("Marlow", "Failed to add subscription for google");
					//Inform listener of fail
					TXLogger.recordActivity(context, "addGoogleV3Subscription:cancelled");

					listener.failed();
					return;
				}
			});
			aPoster.execute();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// This is the synchronous failure path. The listener is told failed and no post is
			// sent.
			listener.failed();
			return;
		}
	}
	
	/**
	 * Listener for subscription verification
	 */
	public interface VerifySubscriptionListener
	{
		/**
		 * The lastPurchase argument is null whenever successful is false.
		 */
		void onVerified(PS_SubscriptionPurchase lastPurchase, boolean successful);
	}

	/**
	 * Async function to verify an Amazon subscription with PS servers
	 * @param subscriptionId otb
	 * @param userId otb
	 * @param purchaseToken otb
	 * @param bundleId otb
	 * @param listener Determine eventual success state
	 */
	public static void verifyAmazonSubscription(String subscriptionId, String userId, String purchaseToken, String bundleId, final Context context, final VerifySubscriptionListener listener)
	{
		//Build URL
		String url = API_URL + "/amazon/subscription";
		if (PS_SubscriptionManager.SANDBOX) { url = STAGE_API_URL + "/amazon/subscription"; }
		
		log(url);
		TXLogger.recordActivity(context, "verifyAmazonSubscription, url:" + url);

		try
		{
			//Build post obj
			JSONObject jObject = new JSONObject();
			jObject.put("bundle_id", bundleId);
			jObject.put("user_id", userId);
			jObject.put("product_id", subscriptionId);
			jObject.put("purchase_token", purchaseToken);
			// The dev_mode flag is only added in sandbox mode. In production the key is absent
			// rather than set to false.
			if (PS_SubscriptionManager.SANDBOX) jObject.put("dev_mode", true);
			
			TXLogger.recordActivity(context, "verifyAmazonSubscription, postObject:" + jObject.toString());
			
			//Carry out post in background
			PS_HttpPoster aRetriever = new PS_HttpPoster(url, jObject, new PS_HttpPoster.HttpPosterListener()
			{
				@Override
				public void finished(String result)
				{
					try
					{
						TXLogger.recordActivity(context, "verifyAmazonSubscription:finished, result:" + result);

						//Convert to json obj and pass to JSON helper object
						JSONObject jObject = new JSONObject(result);
						PS_SubscriptionPurchase verifiedPurchase = JSON_Helper.parseJSONSubscription(jObject);
						// Success is reported whenever the body parses as a JSON object. Whether
						// the subscription is actually valid depends only on what
						// parseJSONSubscription returns.
						listener.onVerified(verifiedPurchase, true);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						// In this class, successful=false is always paired with a null purchase.
						// Listeners can rely on the purchase being non-null when successful is
						// true.
						listener.onVerified(null, false);
					}
				}
		
				@Override
				public void cancelled()
				{
					Log.w("Marlow","Failed to add subscription for amazon");
					TXLogger.recordActivity(context, "verifyAmazonSubscription:cancelled");

					listener.onVerified(null, false);
				}
			});
			// The response code is received but ignored, so the outcome is decided only by
			// finished or cancelled.
			aRetriever.setResponseCodeListener(new PS_HttpPoster.HttpResponseCodeListener()
			{
				@Override
				public void responseCode(int code)
				{
				}
			});
			aRetriever.execute();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// This is the synchronous failure path. The listener receives a null purchase with
			// successful=false.
			listener.onVerified(null, false);
		}
	}
	
	/**
	 * Async function to check for a legacy subscription on this device
	 * @param bundleId otb
	 */
	public static void checkLegacySubscription(String bundleId, final Context context, final VerifySubscriptionListener listener)
	{
		//Production/Stage switch
		String url = API_URL + "/legacy/bundleid/" + bundleId + "/deviceid/" + DeviceUtils.getUdid(context);
		if (PS_SubscriptionManager.SANDBOX) { url = STAGE_API_URL + "/legacy/bundleid/" + bundleId + "/deviceid/" + DeviceUtils.getUdid(context); }
		
		log(url);

		//Carry out get in background
		PS_HttpRetriever aRetriever = new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String result)
			{
				try
				{
					//Convert to json obj and pass to JSON helper object
					JSONObject jObject = new JSONObject(result);
					PS_SubscriptionPurchase verifiedPurchase = JSON_Helper.parseJSONSubscription(jObject);
					// As with the Amazon check, any response that parses as a JSON object counts
					// as successful, whatever it contains.
					listener.onVerified(verifiedPurchase, true);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					listener.onVerified(null, false);
				}
			}

			@Override
			public void cancelled()
			{
				// A cancelled legacy check gives the same result as a parse failure, a null
				// purchase with successful=false.
				listener.onVerified(null, false);
			}
		});
		aRetriever.execute();
	}
	
	/**
	 * Function for fetching a list of available products
	 * @param mPlatform 1 for Amazon, anything else for Google
	 * @param bundleId otb
	 * @param listener otb
	 */
	public static void getProducts(int mPlatform, String bundleId, Context context, final PS_Misc.GetProductsListener listener)
	{
		//Switch platform
		String platform = "google";
		if (mPlatform == 1) { platform = "amazon"; }
		
		//Build URL
		String url = API_URL + "/" + platform + "/products/bundleid/" + bundleId;
		if (PS_SubscriptionManager.SANDBOX) { url = STAGE_API_URL + "/" + platform + "/products/bundleid/" + bundleId; }
		
		log(url);
		
		//Create background thread
		PS_HttpRetriever retriever = new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String result)
			{
				try
				{
					//Convert returned string into JSON array
					JSONArray jArray = new JSONArray(result);
					//Helper parse function returns list of products
					listener.onSuccess(JSON_Helper.parseJSONProducts(jArray));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					listener.onFail();
				}
			}
	
			@Override
			public void cancelled()
			{
				//Return fail message
				listener.onFail();
			}
		});
		retriever.execute();
	}
	
	/**
	 * Helper function to encode string to Base64
	 * @param string otb
	 * @return string 
	 */
	private static String encodeBase64(String string)
	{
		try
		{
			// A null userId throws a NullPointerException here, before any request is made or any
			// listener is called.
			byte[] data = string.getBytes("UTF-8");
			// The URL-safe alphabet ('-' and '_' for '+' and '/') with no line breaks, as the value
			// goes into one URL path segment. For example, "abc" encodes to "YWJj".
			string = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP).trim();
		}
		catch (UnsupportedEncodingException e)
		{	
			e.printStackTrace();
			// If encoding fails, an empty string is returned, so the caller builds a URL with an
			// empty userid segment. Java guarantees UTF-8 support, so this branch is not expected
			// to run.
			string = "";
		}
		return string;
	}
}
