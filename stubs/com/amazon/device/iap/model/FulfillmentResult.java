// Stand-in for the Amazon In-App Purchasing SDK's FulfillmentResult (the SDK is not served here).
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
    FULFILLED
}
