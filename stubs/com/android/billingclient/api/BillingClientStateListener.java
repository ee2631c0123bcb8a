/*
 * Stand-in for the Play Billing Library and the Play Store behind it: only what the plug-in calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
