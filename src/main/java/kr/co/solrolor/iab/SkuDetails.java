package kr.co.solrolor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (productId, price, title, ...).
 */
public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getJson() {
		return mJson;
	}
}
