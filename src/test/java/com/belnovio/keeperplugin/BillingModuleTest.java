/*
 * Checks what the plug-in sends to the game and to its callback for each request. It reads the
 * lines UnityPlayer logs under the tag Unity and records every callback call in a list. Tests
 * steer the store's outcome through the static BillingClient.paymentState, which an @After method
 * puts back to unpaid. Each game message is read as "PurchaseManager.<method> <payload>", with a
 * JSON payload for prices and receipts.
 */
package com.belnovio.keeperplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The module is one instance for the whole run and the store keeps what it holds, so each test
 * puts products of its own on sale.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingModuleTest {

    /**
     * This list is empty at the start of each test because JUnit builds a new instance per test
     * method. start() hands this instance's callback to the module each time.
     */
    private final List<String> calls = new ArrayList<>();

    private final BillingModuleCallback callback = new BillingModuleCallback() {
        @Override
        public void onStoreConnection(BillingModule billingModule, int result) {
            calls.add("connection " + result);
        }

        @Override
        public void onCheckProduct(List<SkuDetails> skuDetailsList, BillingModule billingModule, int result) {
            calls.add("product " + result);
        }
    };

    @After
    public void unpaid() {
        // paymentState is static and outlives the test. Without this reset, a test that left
        // PURCHASED or PENDING would make the next test's first purchase go through instead of
        // being cancelled.
        BillingClient.paymentState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    /**
     * Builds a fresh Activity and reconfigures the shared module before starting it. As the first
     * test shows, start() reports the connection through the callback straight away.
     */
    private BillingModule start(String purchaseType) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return BillingModule.getInstance()
                .whereToUse(activity)
                .setPurchaseType(purchaseType)
                .setBillingModuleCallback(callback)
                .start();
    }

    /**
     * Returns the messages sent to the game so far, in order. Robolectric clears ShadowLog between
     * tests, so index 0 is this test's first message.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    /** The JSON payload of a message that reached the game, which must be a call of method. */
    private static JSONObject payload(String message, String method) throws Exception {
        // For example, with method LocalPrice the prefix is "PurchaseManager.LocalPrice ", and
        // everything after that space must parse as one JSON object. A message for another method
        // fails the assertion and shows the message as its text.
        String prefix = "PurchaseManager." + method + " ";
        assertTrue(message, message.startsWith(prefix));
        return new JSONObject(message.substring(prefix.length()));
    }

    /**
     * Sets the store to pay only for this one request and restores the unpaid state right after.
     * The receipt is taken from the last message, which must be a CheckReceipt.
     */
    private static JSONObject buyPaid(BillingModule module, String pid) throws Exception {
        BillingClient.paymentState = Purchase.PurchaseState.PURCHASED;
        module.AskToShop(pid, true);
        BillingClient.paymentState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        return payload(unity().get(unity().size() - 1), "CheckReceipt");
    }

    @Test
    public void startConnectsAndRestoresAnUnconsumedItem() throws Exception {
        BillingClient.addProduct("restored", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingModule module = start(BillingClient.ProductType.INAPP);
        // Exactly one callback so far: the connection, with CONNECTION_OK, and no product report
        // from start().
        assertEquals(Collections.singletonList("connection " + BillingModuleCallback.CONNECTION_OK), calls);
        String token = buyPaid(module, "restored").getString("token");

        // Clears the log so that only messages from the restart and the repeated request are
        // counted.
        ShadowLog.clear();
        start(BillingClient.ProductType.INAPP).AskToShop("restored", true);
        List<String> messages = unity();
        assertEquals(1, messages.size());
        // The paid item was never consumed, so the restart and the new request yield a single
        // CheckReceipt carrying the old token rather than a new purchase.
        assertEquals(token, payload(messages.get(0), "CheckReceipt").getString("token"));

        // start() rejects a null Activity with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> module.whereToUse(null).start());
    }

    @Test
    public void priceIsSentOrItsErrorReported() throws Exception {
        BillingClient.addProduct("price_usd", BillingClient.ProductType.INAPP, 1990000, "USD");
        BillingClient.addProduct("price_eur", BillingClient.ProductType.INAPP, 4990000, "EUR");
        BillingModule module = start(BillingClient.ProductType.INAPP);
        module.AskToShop("price_usd", false);
        module.AskToShop("price_eur", false);
        // price_unknown was never put on sale, so the store finds nothing for it.
        module.AskToShop("price_unknown", false);

        List<String> messages = unity();
        assertEquals(3, messages.size());
        JSONObject usd = payload(messages.get(0), "LocalPrice");
        assertEquals("price_usd", usd.getString("pid"));
        // 1990000 micros in USD format as $1.99 in the default locale; micros and code pass
        // through unchanged.
        assertEquals("$1.99", usd.getString("price"));
        assertEquals(1990000, usd.getLong("micros"));
        assertEquals("USD", usd.getString("code"));
        JSONObject eur = payload(messages.get(1), "LocalPrice");
        assertEquals("€4.99", eur.getString("price"));
        assertEquals("EUR", eur.getString("code"));
        // The unknown id gets this fixed error text with no JSON payload, and the callback is told
        // PRODUCT_EMPTY.
        assertEquals("PurchaseManager.LocalPriceError Error list.size() == 0", messages.get(2));
        assertEquals("product " + BillingModuleCallback.PRODUCT_EMPTY, calls.get(calls.size() - 1));
    }

    @Test
    public void buyingEndsInCancelReceiptOrPending() throws Exception {
        BillingClient.addProduct("buy_paid", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingClient.addProduct("buy_pending", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingModule module = start(BillingClient.ProductType.INAPP);

        // paymentState is still UNSPECIFIED_STATE here, so the store cancels, and the game gets
        // PurchaseCancel with the response name.
        module.AskToShop("buy_paid", true);
        assertEquals(Collections.singletonList("PurchaseManager.PurchaseCancel USER_CANCELED"), unity());

        // The cancelled attempt left nothing owned, so the same id can now be bought paid.
        JSONObject receipt = buyPaid(module, "buy_paid");
        assertEquals("buy_paid", receipt.getString("pid"));
        assertTrue(receipt.has("token") && receipt.has("orderId"));

        // This stays PENDING for the rest of the test; the @After method resets it.
        BillingClient.paymentState = Purchase.PurchaseState.PENDING;
        module.AskToShop("buy_pending", true);
        // Index 2 comes after the cancel and the receipt. A pending purchase sends Pending with an
        // empty message and no receipt.
        assertEquals("PurchaseManager.Pending ", unity().get(2));

        // An unknown id sends nothing to the game, so the count stays at 3, and only the callback
        // reports PRODUCT_EMPTY.
        module.AskToShop("buy_unknown", true);
        assertEquals(3, unity().size());
        assertEquals("product " + BillingModuleCallback.PRODUCT_EMPTY, calls.get(calls.size() - 1));
    }

    @Test
    public void consumingFreesAnItemOnlyWhenPaid() throws Exception {
        BillingClient.addProduct("consumed", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingClient.addProduct("consume_pending", BillingClient.ProductType.INAPP, 990000, "USD");
        BillingModule module = start(BillingClient.ProductType.INAPP);
        String token = buyPaid(module, "consumed").getString("token");
        module.Consume("consumed");
        // Index 1 follows the receipt from buyPaid; ConsumeOK carries the product id.
        assertEquals("PurchaseManager.ConsumeOK consumed", unity().get(1));
        // Once consumed, the item can be bought again, and the store issues a new token for it.
        assertNotEquals(token, buyPaid(module, "consumed").getString("token"));

        // The pending item and the never-bought one then get two Consume calls, and together these
        // add only a single ConsumeError after Pending, at indexes 3 and 4.
        BillingClient.paymentState = Purchase.PurchaseState.PENDING;
        module.AskToShop("consume_pending", true);
        module.Consume("consume_pending");
        module.Consume("never_bought");
        List<String> messages = unity();
        assertEquals(Arrays.asList("PurchaseManager.Pending ", "PurchaseManager.ConsumeError "),
                messages.subList(3, messages.size()));
    }

    @Test
    public void subscriptionIsAcknowledgedAndStaysOwned() throws Exception {
        BillingClient.addProduct("subscribed", BillingClient.ProductType.INAPP, 990000, "USD");
        // The module runs with SUBS here.
        BillingModule module = start(BillingClient.ProductType.SUBS);
        buyPaid(module, "subscribed");
        module.Consume("subscribed");
        // With SUBS, Consume sends nothing to the game, so the receipt is still the only message.
        assertEquals(1, unity().size());

        start(BillingClient.ProductType.SUBS).AskToShop("subscribed", true);
        // After a restart, asking again gives PurchaseError with code 7, ITEM_ALREADY_OWNED,
        // because the store still holds the purchase.
        assertEquals("PurchaseManager.PurchaseError 7", unity().get(1));

        // A purchase type other than INAPP or SUBS, such as "other", ends in
        // IllegalArgumentException by the time Consume runs.
        assertThrows(IllegalArgumentException.class, () -> start("other").Consume("subscribed"));
    }
}
