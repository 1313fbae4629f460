// Stand-in for the Amazon In-App Purchasing SDK's Receipt (the SDK is not served here): one
// purchase; a cancel date marks it cancelled.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Holds no purchase date, unlike the Amazon SDK's Receipt, which also has getPurchaseDate().
 */
public class Receipt
{
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final Date mCancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date cancelDate)
    {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCancelDate = cancelDate;
    }

    public String getReceiptId() { return mReceiptId; }

    public String getSku() { return mSku; }

    public ProductType getProductType() { return mProductType; }

    public Date getCancelDate() { return mCancelDate; }

    public boolean isCanceled() { return mCancelDate != null; }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("receiptId", mReceiptId);
            json.put("sku", mSku);
            json.put("itemType", mProductType);
            json.put("cancelDate", mCancelDate == null ? JSONObject.NULL : mCancelDate.getTime());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJSON().toString();
    }
}
