/*
 * Parses the billing service's purchase JSON once, at construction, into product id, purchase
 * time, developer payload and token, and keeps the raw JSON and signature beside them. Keys
 * missing from the JSON become empty strings or zero instead of failing. Only text that is not a
 * JSON object throws.
 */
package jp.co.renvelor.papylessapps.util.labHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its JSON purchase data and signature.
 */
public class Purchase {
    String mItemType;
    String mSku;
    long mPurchaseTime;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken" when that key is absent; with both
        // missing, the token is an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
        // A null signature is stored as an empty string, so getSignature never returns null.
        mSignature = (signature == null) ? "" : signature;
    }

    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
