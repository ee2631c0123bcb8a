/*
 * Declares the hooks BillingModule reports store connection and product lookup outcomes through,
 * each as an int code whose values overlap between the two groups.
 */
package com.belnovio.keeperplugin;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface BillingModuleCallback {

    public final static int CONNECTION_FAIL = 0;
    public final static int CONNECTION_OK = 1;
    public final static int CONNECTION_CANCEL = 2;

    public final static int PRODUCT_NULL = 0;
    public final static int PRODUCT_EMPTY = 1;
    public final static int PRODUCT_GET = 2;
    public final static int PRODUCT_CONNECTION_FAIL = 3;

    void onStoreConnection(BillingModule billingModule, int result);
    /**
     * Every call in BillingModule passes null for the list.
     */
    void onCheckProduct(List<SkuDetails> skuDetailsList, BillingModule billingModule, int result);

}
