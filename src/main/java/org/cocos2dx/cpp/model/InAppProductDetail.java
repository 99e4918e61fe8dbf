/*
 * Copies a Play Billing ProductDetails into flat public fields and renders them as JSON through
 * toString. Price fields come only from the first pricing phase of the first subscription offer;
 * otherwise they keep their empty or zero defaults.
 */
package org.cocos2dx.cpp.model;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;

public class InAppProductDetail {
    public String productId = "";
    public String type = "";
    public String title = "";
    public String name = "";
    public String price = "";
    public long price_amount_micros = 0;
    public String price_currency_code = "";
    public String subscriptionPeriod = "";
    public String skuDetailsToken = "";

    public InAppProductDetail(ProductDetails productDetails){
            this.productId = productDetails.getProductId();
            this.type = productDetails.getProductType();
            this.title = productDetails.getTitle();
            this.name = productDetails.getName();

            ProductDetails.PricingPhase pricingPhase = null;
            // One-time products return null offer details, so this guard leaves pricingPhase null;
            // an offer with an empty phase list is skipped as well.
            if(productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0 && productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() > 0){
                pricingPhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
            }

            if(pricingPhase != null){
                this.price = pricingPhase.getFormattedPrice();
                // Micros are millionths of the currency unit, so 1990000 stands for 1.99.
                this.price_amount_micros = pricingPhase.getPriceAmountMicros();
                this.price_currency_code = pricingPhase.getPriceCurrencyCode();
                this.subscriptionPeriod = pricingPhase.getBillingPeriod();
            }

            this.skuDetailsToken = "";

    }

   @Override
       public String toString(){
           return new Gson().toJson(this);
       }
}
