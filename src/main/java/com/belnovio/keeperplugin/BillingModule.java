/*
 * Connects Google Play Billing to a Unity scene through one shared instance. The instance is
 * configured with chained setters, and then start() builds the client, resets the purchase map and
 * connects. Unity calls AskToShop to fetch a localized price or to buy, and calls Consume once it
 * has checked a receipt. Results go back as UnitySendMessage calls to the PurchaseManager object.
 * purchaseMap holds bought or restored purchases that are not yet consumed or acknowledged, keyed
 * by product id. The purchase listener and CheckInventory fill it, and the consume and acknowledge
 * callbacks remove entries from it.
 */
package com.belnovio.keeperplugin;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BillingModule {

    /**
     * Used by the BillingClient builder in start() and by launchBillingFlow, so whereToUse must be
     * called before start().
     */
    private Activity activity;
    /**
     * Built only on the first start(); later start() calls reuse it but still call startConnection
     * again.
     */
    private BillingClient billingClient;
    /**
     * Optional: every use is null-checked, so connection and product lookup outcomes are simply
     * dropped when no callback is set.
     */
    private BillingModuleCallback billingModuleCallback;

    /**
     * Read only by Consume to choose between consuming and acknowledging; the product queries here
     * always ask for INAPP whatever this holds.
     */
    private String PRODUCT_TYPE = BillingClient.ProductType.INAPP;

    /**
     * Null until start() runs, so Purchase, Consume and the listeners depend on start() having
     * been called; each value is the latest purchase seen for its product id.
     */
    HashMap<String, Purchase> purchaseMap;
    Purchase m_Purchase = null;

    /**
     * Registered on the client in start(), it receives the outcome of every billing flow launched
     * from this class.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only the first product id is used as the key, so a purchase covering several
                    // products is tracked under one id.
                    String pID = purchase.getProducts().get(0);

                    // Any older entry is replaced, so a later Consume uses the newest purchase
                    // token for this id.
                    if (purchaseMap.containsKey(pID)) {
                        purchaseMap.remove(pID);
                    }
                    purchaseMap.put(pID, purchase);

                    // Payload Unity uses to verify the receipt; a failing put is swallowed, so the
                    // message is still sent with whatever fields were set.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("pid", pID);
                        jsonObject.put("token", purchase.getPurchaseToken());
                        jsonObject.put("orderId", purchase.getOrderId());
                    } catch (Exception e) {

                    }
                    // A pending purchase is reported without a payload, but it stays in the map,
                    // so a later Purchase call for the same id reports it again.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        UnityPlayer.UnitySendMessage("PurchaseManager", "Pending", "");
                    } else {
                        UnityPlayer.UnitySendMessage("PurchaseManager", "CheckReceipt", jsonObject.toString());
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                UnityPlayer.UnitySendMessage("PurchaseManager", "PurchaseCancel", "USER_CANCELED");
            } else {
                // The numeric response code is sent as a decimal string, for example a code of 3
                // arrives as "3".
                UnityPlayer.UnitySendMessage("PurchaseManager", "PurchaseError", ""+billingResult.getResponseCode());
            }

        }
    };

    /**
     * Holder idiom: the JVM initializes INSTANCE once, on the first getInstance() call, without
     * any explicit locking.
     */
    private static class BillingPlaceHolder {
        private static final BillingModule INSTANCE = new BillingModule();
    }

    private BillingModule() {

    }

    public static BillingModule getInstance() {
        return BillingModule.BillingPlaceHolder.INSTANCE;
    }

    /**
     * The setters return this so configuration chains, as in
     * getInstance().whereToUse(a).setBillingModuleCallback(cb).start().
     */
    public BillingModule whereToUse(Activity activity) {
        this.activity = activity;
        return this;
    }

    public BillingModule setPurchaseType(String purchaseType) {
        PRODUCT_TYPE = purchaseType;
        return this;
    }

    public BillingModule setBillingModuleCallback(BillingModuleCallback billingModuleCallback) {
        this.billingModuleCallback = billingModuleCallback;
        return this;
    }

    /**
     * Throws if whereToUse was not called first. purchaseMap is recreated on every call, so
     * tracked purchases are dropped until CheckInventory refills it after the connection succeeds.
     */
    public BillingModule start() {
        if (activity == null)
            throw new IllegalArgumentException("activity must be 'Not Null'");

        if (this.billingClient == null) {
            this.billingClient = BillingClient.newBuilder(activity)
                    .setListener(purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build();
        }

        purchaseMap = new HashMap<String, Purchase>();

        getStoreBillingConnection();
        return this;
    }

    /**
     * startConnection is asynchronous; the outcome reaches the callback through the state listener
     * below.
     */
    private void getStoreBillingConnection() {
        this.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // CheckInventory runs only after a successful setup because it does nothing
                    // unless the client reports ready.
                    if (null != billingModuleCallback)
                        billingModuleCallback.onStoreConnection(BillingModule.this, BillingModuleCallback.CONNECTION_OK);
                    //구글 재 실행시 확인이 필요한 아이템 프로덕트에 넣기
                    CheckInventory();
                } else {
                    if (null != billingModuleCallback)
                        billingModuleCallback.onStoreConnection(BillingModule.this, BillingModuleCallback.CONNECTION_FAIL);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reported as CONNECTION_CANCEL; the client connects again only when start() is
                // called again.
                if (null != billingModuleCallback)
                    billingModuleCallback.onStoreConnection(BillingModule.this, BillingModuleCallback.CONNECTION_CANCEL);
            }
        });
    }

    /**
     * When isPurchase is true a purchase starts; when it is false only price details are sent to
     * Unity.
     */
    public void AskToShop(String pid, boolean isPurchase){
        if(isPurchase){
            Purchase(pid);
        }else {
            GetPriceInfo(pid);
        }
    }

    /**
     * An id already in purchaseMap is owned but not yet consumed, so the stored purchase is
     * reported again exactly as the listener does, instead of a second flow being launched.
     */
    private void Purchase(String pid) {
        if (purchaseMap.containsKey(pid)) {
            Purchase purchase = purchaseMap.get(pid);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pid", purchase.getProducts().get(0));
                jsonObject.put("token", purchase.getPurchaseToken());
                jsonObject.put("orderId", purchase.getOrderId());
            } catch (Exception e) {

            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                UnityPlayer.UnitySendMessage("PurchaseManager", "Pending", "");
            } else {
                UnityPlayer.UnitySendMessage("PurchaseManager", "CheckReceipt", jsonObject.toString());

            }

        } else {

            // Otherwise the details are looked up first, because launchBillingFlow needs a
            // ProductDetails rather than a bare id.
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pid)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            // check billingResult
                            // process returned productDetailsList
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // A null list, an empty list and a non-OK result each reach the
                                // callback with their own code and a null list; Unity gets no
                                // message in these cases.
                                if (productDetailsList == null) {
                                    if (null != billingModuleCallback) {
                                        billingModuleCallback.onCheckProduct(null, BillingModule.this, BillingModuleCallback.PRODUCT_NULL);
                                    }
                                    return;
                                }
                                if (productDetailsList.size() == 0) {
                                    if (null != billingModuleCallback)
                                        billingModuleCallback.onCheckProduct(null, BillingModule.this, BillingModuleCallback.PRODUCT_EMPTY);
                                    return;
                                }
                                // With a single id queried this launches one flow, and its result
                                // arrives at purchaseUpdateListener rather than here.
                                for (ProductDetails productDetails : productDetailsList) {
                                    showBillingOneTime(productDetails);
                                }
                            } else {
                                if (null != billingModuleCallback) {
                                    billingModuleCallback.onCheckProduct(null, BillingModule.this, BillingModuleCallback.PRODUCT_CONNECTION_FAIL);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Uses the same INAPP lookup as Purchase but sends one LocalPrice message per product, or a
     * LocalPriceError giving the reason; the callback hears the same failure codes.
     */
    private void GetPriceInfo(String pid) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(pid)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // check billingResult
                        // process returned productDetailsList
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (productDetailsList == null) {

                                if (null != billingModuleCallback) {
                                    billingModuleCallback.onCheckProduct(null, BillingModule.this, BillingModuleCallback.PRODUCT_NULL);
                                }
                                UnityPlayer.UnitySendMessage("PurchaseManager", "LocalPriceError", "Error list == null");
                                return;
                            }
                            if (productDetailsList.size() == 0) {
                                if (null != billingModuleCallback)
                                    billingModuleCallback.onCheckProduct(null, BillingModule.this, BillingModuleCallback.PRODUCT_EMPTY);
                                UnityPlayer.UnitySendMessage("PurchaseManager", "LocalPriceError", "Error list.size() == 0");
                                return;
                            }
                            for (ProductDetails productDetails : productDetailsList) {

                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("pid", productDetails.getProductId());
                                    // micros is the price times 1,000,000, so 1.99 gives 1990000.
                                    // If a product has no one-time offer details, the exception is
                                    // swallowed and no LocalPrice is sent for it.
                                    jo.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                    jo.put("micros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                                    jo.put("code", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                    UnityPlayer.UnitySendMessage("PurchaseManager", "LocalPrice", jo.toString());
                                } catch (Exception e) {

                                }
                            }
                        } else {
                            if (null != billingModuleCallback) {
                                billingModuleCallback.onCheckProduct(null, BillingModule.this, BillingModuleCallback.PRODUCT_CONNECTION_FAIL);
                            }

                            // The raw code is appended, so a code of 6 gives "Error
                            // getResponseCode() 6".
                            UnityPlayer.UnitySendMessage("PurchaseManager", "LocalPriceError", "Error getResponseCode() "+billingResult.getResponseCode());
                        }
                    }
                }
        );
    }

    /**
     * Wraps one product into flow parameters and shows the Play purchase sheet over activity; the
     * outcome comes back through purchaseUpdateListener.
     */
    private void showBillingOneTime(ProductDetails productDetails) {
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(this.activity, billingFlowParams);
    }

    /**
     * A subscription flow needs an offer token, and the first offer is taken, so get(0) throws
     * unless the product has at least one subscription offer.
     */
    private void showBillingSubscribe(ProductDetails productDetails) {
        // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()

        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

// Launch the billing flow
        billingClient.launchBillingFlow(this.activity, billingFlowParams);
    }

    /**
     * Any PRODUCT_TYPE other than INAPP or SUBS throws IllegalArgumentException.
     */
    public void Consume(String pid) {
        switch (PRODUCT_TYPE) {
            case BillingClient.ProductType.INAPP:
                handlePurchaseINAPP(pid);
                break;
            case BillingClient.ProductType.SUBS:
                handlePurchaseSUBS(pid);
                break;
            default:
                throw new IllegalArgumentException("Undefined purchase type!");
        }
    }

    /**
     * An unknown id returns silently without any Unity message.
     */
    private void handlePurchaseINAPP(String purchaseID) {
        if (!purchaseMap.containsKey(purchaseID))
            return;
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseMap.get(purchaseID).getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // The entry is removed only inside the OK branch, so after a failed consume it
                    // stays and Consume can be retried; once removed, the next Purchase for this
                    // id launches a new flow.
                    purchaseMap.remove(purchaseID);

                    UnityPlayer.UnitySendMessage("PurchaseManager", "ConsumeOK", purchaseID);

                } else {

                    UnityPlayer.UnitySendMessage("PurchaseManager", "ConsumeError", "");
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }


    /**
     * Acts only on a PURCHASED purchase that is not yet acknowledged; pending or other states
     * leave the entry in place, and Unity gets no message in any case.
     */
    private void handlePurchaseSUBS(String purchaseID) {
        Purchase purchase = purchaseMap.get(purchaseID);
        if (purchase == null)
            return;

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Removed only on OK, so a failed acknowledgement leaves the entry for
                        // another attempt.
                        this.purchaseMap.remove(purchaseID);
                    }
                });
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

        } else {

        }
    }

    /**
     * Restores purchases made earlier but not finished, such as one bought before the app closed.
     * It does nothing unless the client is ready, which is why setup success calls it.
     */
    public void CheckInventory() {

        if (this.billingClient.isReady()) {

            PurchasesResponseListener subsListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    // Unacknowledged PURCHASED entries are stored silently, so Unity sees one only
                    // when it next asks to buy that id and Purchase reports it.
                    for (Purchase p : list) {
                        // 결제 아이템은 한 개 라서

                        if (!p.isAcknowledged()) {
                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                String sku = p.getProducts().get(0);
                                purchaseMap.put(sku, p);
                            }
                        }
                    }
                }
            };
            // Queries INAPP purchases only, so subscriptions are not restored here.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    , subsListener);
        }
    }
}
