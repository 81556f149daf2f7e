/*
 * Stand-in for Google Analytics' ecommerce product action: keeps each value under its measurement
 * protocol name, for the hit builder.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the action name under "&pa" from construction, plus transaction values as text, in one
 * map; setters chain by returning this.
 */
public class ProductAction {

    private final Map<String, String> mFields = new HashMap<String, String>();

    public ProductAction(String action) {
        mFields.put("&pa", action);
    }

    public Map<String, String> getFields() {
        return mFields;
    }

    private ProductAction put(String key, Object value) {
        mFields.put(key, String.valueOf(value));
        return this;
    }

    public ProductAction setTransactionId(String transactionId) {
        return put("&ti", transactionId);
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return put("&ta", affiliation);
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return put("&tr", revenue);
    }

    public ProductAction setTransactionTax(double tax) {
        return put("&tt", tax);
    }

    public ProductAction setTransactionShipping(double shipping) {
        return put("&ts", shipping);
    }

    public ProductAction setTransactionCouponCode(String couponCode) {
        return put("&tcc", couponCode);
    }

    public ProductAction setProductActionList(String list) {
        return put("&pal", list);
    }
}
