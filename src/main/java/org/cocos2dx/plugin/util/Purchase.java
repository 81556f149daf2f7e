/*
 * The constructor parses the JSON once: invalid JSON throws JSONException, and any absent field
 * becomes an empty string through optString. The parsed fields are kept next to the unchanged JSON
 * and signature, which are the two inputs that signature verification runs on. Only code in this
 * package can construct a Purchase.
 */
package org.cocos2dx.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // The sku comes from the productId field.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Takes token and falls back to purchaseToken when token is absent; with neither field,
        // the token is empty.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
