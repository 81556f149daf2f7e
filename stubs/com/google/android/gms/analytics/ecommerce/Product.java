/*
 * Stand-in for Google Analytics' ecommerce product: keeps each value under its measurement protocol
 * name, for the hit builder.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers product values as text in one map under short field keys; each setter returns this for
 * chaining, and getFields hands out that live map.
 */
public class Product {

    private final Map<String, String> mFields = new HashMap<String, String>();

    public Map<String, String> getFields() {
        return mFields;
    }

    private Product put(String key, Object value) {
        mFields.put(key, String.valueOf(value));
        return this;
    }

    public Product setId(String id) {
        return put("id", id);
    }

    public Product setName(String name) {
        return put("nm", name);
    }

    public Product setCategory(String category) {
        return put("ca", category);
    }

    public Product setBrand(String brand) {
        return put("br", brand);
    }

    public Product setVariant(String variant) {
        return put("va", variant);
    }

    public Product setPrice(double price) {
        return put("pr", price);
    }

    public Product setCouponCode(String couponCode) {
        return put("cc", couponCode);
    }

    public Product setQuantity(int quantity) {
        return put("qt", quantity);
    }

    public Product setPosition(int position) {
        return put("ps", position);
    }

    public Product setCustomDimension(int index, String value) {
        return put("cd" + index, value);
    }
}
