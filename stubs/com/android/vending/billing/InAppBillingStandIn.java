// Stand-in for the Play store behind IInAppBillingService. It sells the products its caller lists
// and answers unpaid: a purchase flow ends without a purchase, unless a test's own call marked the
// item paid; then it signs the purchase data with its own key pair (publicKey() gives the public
// half). It consumes what it owns and refuses a token it does not know.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	private final Set<String> mPaid = new HashSet<String>();
	// purchase token -> {purchase data, signature}
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public InAppBillingStandIn(Context context) throws GeneralSecurityException {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	public String publicKey() {
		return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public synchronized void addProduct(String productId, String price, String title)
			throws JSONException {
		mProducts.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("price", price).put("title", title).toString());
	}

	/** For a test only: the next purchase of productId is paid. */
	public synchronized void markPaid(String productId) {
		mPaid.add(productId);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
			Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (mProducts.containsKey(id))
				details.add(mProducts.get(id));
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** The buy intent carries the store's answer, which the host hands back as the activity result. */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		if (!mProducts.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		Intent answer = new Intent("com.android.vending.billing.PURCHASE");
		answer.putExtra("RESPONSE_CODE", USER_CANCELED);
		if (mPaid.remove(sku)) {
			try {
				String token = UUID.randomUUID().toString();
				String data = new JSONObject().put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token)
						.toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(mKeys.getPrivate());
				signer.update(data.getBytes());
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				mOwned.put(token, new String[] { data, signature });
				answer.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
						.putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (JSONException | GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle buy = response(OK);
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, answer,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
