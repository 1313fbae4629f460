// Stand-in for the Amazon In-App Purchasing SDK's ProductType (the SDK is not served here).
package com.amazon.device.iap.model;

public enum ProductType
{
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
