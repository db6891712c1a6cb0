/* Stand-in for the Play billing library's item details (see BillingClient); the stand-in has none. */
package com.android.billingclient.api;

/**
 * Empty, unlike the library's class, which has getters such as getPrice.
 */
public class SkuDetails {
}
