/*
 * Wraps the Play Billing client to check for, and buy, one in-app product (the premium SKU),
 * recording ownership in the shared Utils.isPremium flag. The constructor builds the client with
 * this object as the purchase listener and connects. Once connected, it tells the
 * BillingUpdatesListener that setup finished and then queries owned purchases. Each request goes
 * through executeServiceRequest, which runs it at once while connected, or otherwise reconnects
 * and runs it only on success. A purchase counts only if Security.verifyPurchase accepts its
 * signature, and this class only ever sets the flag to true.
 */
package com.obtelin.photogallery;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.List;

class BillingManager implements PurchasesUpdatedListener {


    private String TAG = "MainAct_Cycle_Billing";
    /**
     * Product id used to launch the purchase flow and compared, ignoring case, with each
     * purchase's SKU.
     */
    private String skuPremium = "premium_ver";
    /**
     * Base64 public key handed to Security.verifyPurchase for each purchase signature.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Last setup response code, stored on both success and failure.
     */
    private int mBillingClientResponseCode;

    private Activity mActivity;

    private BillingUpdatesListener mBillingUpdatesListener;

    private BillingClient mBillingClient;

    /**
     * True after a successful setup and false after a disconnect; executeServiceRequest uses it to
     * decide whether a request can run directly.
     */
    private boolean mIsServiceConnected;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        // The setup notice is sent before the purchase query starts, so the listener always hears
        // of setup before it gets the query result.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                queryPurchases();

            }
        });
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // On a non-OK code the success action is not run, so the request it carried is
                // dropped.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When not connected, a new connection is started with the request as its success action, so
     * the request runs only if that connection comes up OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // The inner listener only forwards the response code and list to the caller's
                // listener.
                mBillingClient.querySkuDetailsAsync(params,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    public void initiatePurchaseFlow() {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // Launches a one-time in-app purchase of the premium SKU; the outcome arrives
                // later in onPurchasesUpdated, because this object is the client's listener.
                BillingFlowParams.Builder mParams = BillingFlowParams.newBuilder()
                        .setSku(skuPremium)
                        .setType(BillingClient.SkuType.INAPP);
                mBillingClient.launchBillingFlow(mActivity, mParams.build());
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {

        // The list is scanned only on OK; a purchase with a bad signature is skipped, and one
        // matching the premium SKU sets the flag. The listener is notified for every result code
        // with the current flag, so a cancelled flow still reports the state already known.
        if (resultCode == BillingClient.BillingResponse.OK) {

            for (Purchase purchase : purchases) {
                // verify valid signature
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))
                    continue;

                if (purchase.getSku().equalsIgnoreCase(skuPremium)) {
                    Utils.isPremium = true;
                }
            }
        }
        mBillingUpdatesListener.onPurchasesUpdated(Utils.isPremium);
    }

    /**
     * Sets premium and notifies the listener as if the premium purchase had completed, without
     * contacting the billing service.
     */
    public void purchaseTest() {
        Utils.isPremium = true;
        mBillingUpdatesListener.onPurchasesUpdated(Utils.isPremium);
    }

    /**
     * An IOException during verification counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    private void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // The query returns a result object directly; its list is checked for null before
                // the loop, and the listener gets the flag even when the response is not OK.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK
                        && purchasesResult.getPurchasesList() != null) {
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        // verify valid signature
                        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))
                            continue;

                        if (purchase.getSku().equalsIgnoreCase(skuPremium))
                            Utils.isPremium = true;
                    }
                }
                mBillingUpdatesListener.onQueryPurchasedFinished(Utils.isPremium);
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Callbacks through which this manager reports setup, purchase results and owned purchases to
     * its owner.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

        void onPurchasesUpdated(boolean premium);

        void onQueryPurchasedFinished(boolean premium);

    }

}
