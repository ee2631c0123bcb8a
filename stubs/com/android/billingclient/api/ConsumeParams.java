/*
 * Stand-in for the Play Billing Library and the Play Store behind it: only what the plug-in calls.
 */
package com.android.billingclient.api;

public class ConsumeParams {

    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the library's build, this one accepts a missing purchase token without throwing.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
