/*
 * Stand-in for the Play billing library's BillingClient (com.android.billingclient 1.x), which is
 * not served here. There is no store behind it: the connection succeeds, nothing is ever bought,
 * and a purchase flow ends unpaid. Only a test's own call to addPurchaseForTest gives it a
 * purchase, which it then reports as owned and as the result of a purchase flow.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    @IntDef({BillingResponse.OK, BillingResponse.USER_CANCELED, BillingResponse.BILLING_UNAVAILABLE, BillingResponse.ITEM_UNAVAILABLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the stand-in owns this purchase from now on.
     */
    public static void addPurchaseForTest(Purchase purchase) {
        purchases.add(purchase);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Answers OK at once, unlike the real client, which binds to the Play service and calls
        // back later.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // No product is ever found, unlike Play.
        listener.onSkuDetailsResponse(BillingResponse.ITEM_UNAVAILABLE, new ArrayList<SkuDetails>());
    }

    /**
     * No store can take a payment here: the flow ends unpaid unless a test gave a purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (purchases.isEmpty()) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.USER_CANCELED;
        }
        listener.onPurchasesUpdated(BillingResponse.OK, new ArrayList<>(purchases));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
