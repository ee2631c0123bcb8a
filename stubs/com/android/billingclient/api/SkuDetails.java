/*
 * Stand-in for the Play Billing Library and the Play Store behind it: only what the plug-in calls.
 */
package com.android.billingclient.api;

/** Only a type in the plug-in's callback signature; the plug-in always passes null. */
public class SkuDetails {
}
