/*
 * Runs under Robolectric so that a real Activity can be handed to the plug-in. The products must
 * be in the static store before start(), and each id then gets the same three calls in order: a
 * price request, a purchase request, then consumption.
 */
package com.belnovio.keeper;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.belnovio.keeperplugin.BillingModule;
import com.belnovio.keeperplugin.BillingModuleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays the Unity game's part: puts two products on sale in the store stand-in, starts the plug-in
 * and asks it for prices, purchases and consumption. The store stays unpaid, so each purchase is
 * cancelled. It prints what reaches the game and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() {
        // Without this, the Unity messages stay in Robolectric's log and nothing is printed.
        ShadowLog.stream = System.out;
        BillingClient.addProduct("gem_pack_small", BillingClient.ProductType.INAPP, 1990000, "USD");
        // 9900000000 micros is 9,900 won; the L suffix is needed because the number is beyond the
        // int range.
        BillingClient.addProduct("gem_pack_large", BillingClient.ProductType.INAPP, 9900000000L, "KRW");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingModuleCallback callback = new BillingModuleCallback() {
            @Override
            public void onStoreConnection(BillingModule billingModule, int result) {
                System.out.println("onStoreConnection " + result);
            }

            @Override
            public void onCheckProduct(List<SkuDetails> skuDetailsList, BillingModule billingModule, int result) {
                System.out.println("onCheckProduct " + result);
            }
        };
        BillingModule module = BillingModule.getInstance()
                .whereToUse(activity)
                .setPurchaseType(BillingClient.ProductType.INAPP)
                .setBillingModuleCallback(callback)
                .start();

        // not_for_sale is never added, so it shows the plug-in's answers for an id the store does
        // not know.
        for (String id : new String[]{"gem_pack_small", "gem_pack_large", "not_for_sale"}) {
            module.AskToShop(id, false);
            // false asked only for the price; true asks to buy, which the unpaid store cancels.
            module.AskToShop(id, true);
            module.Consume(id);
        }
    }
}
