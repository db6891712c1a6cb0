/* Stand-in for the Play billing library's query parameters (see BillingClient). */
package com.android.billingclient.api;

/**
 * Empty; the library's class is built with newBuilder().
 */
public class SkuDetailsParams {
}
