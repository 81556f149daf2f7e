/*
 * Stand-in for Google Analytics' hit builders: each builds the hit's fields, under the measurement
 * protocol's parameter names, from what was set.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder {
        protected final Map<String, String> mFields = new HashMap<String, String>();

        HitBuilder(String hitType) {
            mFields.put("&t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("&el", label);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        private int mProducts = 0;

        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            mProducts++;
            for (Map.Entry<String, String> field : product.getFields().entrySet()) {
                mFields.put("&pr" + mProducts + field.getKey(), field.getValue());
            }
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            mFields.putAll(action.getFields());
            return this;
        }
    }
}
