/*
 * Parses the signed JSON once in the constructor and keeps the raw data and signature next to the
 * fields read from it, so they can be checked again later; a string that is not a JSON object
 * throws JSONException.
 */
package com.dorlabex.vampire.de.droid.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data the billing service signed.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String signedData;
    private final String signature;

    public Purchase(String itemType, String signedData, String signature) throws JSONException {
        this.itemType = itemType;
        this.signedData = signedData;
        this.signature = signature;
        JSONObject o = new JSONObject(signedData);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        // null when the JSON has no developerPayload, while orderId and sku become empty strings
        // when missing.
        developerPayload = o.optString("developerPayload", null);
        // Uses token and falls back to purchaseToken; with neither it is empty, which consume
        // rejects.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getSignedData() { return signedData; }
    public String getSignature() { return signature; }

    @Override
    public String toString() { return "Purchase(type:" + itemType + ", order:" + orderId + "):" + signedData; }
}
