/*
 * Checks Preference's typed settings through AppActivity's context, and the JSON text of
 * AccountInfo and InAppProductDetail. ProductDetails has no public constructor, so productDetails
 * builds one by reflection from the store's JSON. This lets the test cover a subscription with two
 * pricing phases and a one-time product with none.
 */
package org.cocos2dx.cpp.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.model.AccountInfo;
import org.cocos2dx.cpp.model.InAppProductDetail;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/** Preference through AppActivity's context, and the account and store models' JSON. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceAndModelsTest {
    @Test
    public void preferenceKeepsEachTypeAndFallsBackToTheDefault() {
        Preference preference = Preference.getInstance(Robolectric.buildActivity(AppActivity.class).setup().get());
        preference.setConfig("name", "mia");
        preference.setConfig("stars", 3);
        preference.setConfig("speed", 1.5f);
        preference.setConfig("played", 1700000000000L);
        preference.setConfig("sound", true);
        assertEquals("mia", preference.getConfig("name", ""));
        assertEquals(3, preference.getConfig("stars", 0));
        assertEquals(1.5f, preference.getConfig("speed", 0f), 0);
        assertEquals(1700000000000L, preference.getConfig("played", 0L));
        assertTrue(preference.getConfig("sound", false));
        // Stored under another type: the default comes back.
        assertEquals(7, preference.getConfig("name", 7));

        // After clear, every key falls back to its default, for strings and booleans alike.
        preference.clear();
        assertEquals("none", preference.getConfig("name", "none"));
        assertFalse(preference.getConfig("sound", false));
    }

    @Test
    public void accountInfoIsJson() {
        AccountInfo info = new AccountInfo();
        info.accountId = "a1";
        info.groupId = "g1";
        // toString gives compact JSON of both fields, accountId first.
        assertEquals("{\"accountId\":\"a1\",\"groupId\":\"g1\"}", info.toString());
    }

    /** ProductDetails as the billing library makes it from the store's JSON. */
    private static ProductDetails productDetails(String json) throws Exception {
        // The String constructor is not public, so setAccessible opens it before newInstance
        // parses the JSON.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    @Test
    public void productDetailTakesTheFirstPricingPhase() throws Exception {
        // The subscription has two phases, monthly at 1990000 micros and yearly at 19990000; only
        // the first appears in the result.
        ProductDetails subscription = productDetails("{\"productId\":\"monthly\",\"type\":\"subs\",\"title\":\"Monthly (Game)\","
                + "\"name\":\"Monthly\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"base\",\"offerIdToken\":\"token\",\"offerTags\":[],"
                + "\"pricingPhases\":[{\"billingPeriod\":\"P1M\",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\","
                + "\"priceAmountMicros\":1990000,\"recurrenceMode\":1,\"billingCycleCount\":0},"
                + "{\"billingPeriod\":\"P1Y\",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$19.99\","
                + "\"priceAmountMicros\":19990000,\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}");
        // price_amount_micros stays a JSON number, and skuDetailsToken is empty even though the
        // offer carries an offerIdToken.
        assertEquals("{\"productId\":\"monthly\",\"type\":\"subs\",\"title\":\"Monthly (Game)\",\"name\":\"Monthly\","
                + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\","
                + "\"subscriptionPeriod\":\"P1M\",\"skuDetailsToken\":\"\"}", new InAppProductDetail(subscription).toString());

        // A one-time product with no offer details gives empty price fields and 0 micros rather
        // than failing.
        ProductDetails oneTime = productDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins (Game)\",\"name\":\"Coins\"}");
        assertEquals("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins (Game)\",\"name\":\"Coins\","
                + "\"price\":\"\",\"price_amount_micros\":0,\"price_currency_code\":\"\","
                + "\"subscriptionPeriod\":\"\",\"skuDetailsToken\":\"\"}", new InAppProductDetail(oneTime).toString());
    }
}
