/*
 * Wraps the billing service in three flows. startSetup binds the service and sets mService when
 * the connection arrives, and every later call goes through mService, so setup has to have
 * connected first. launchPurchaseFlow records a request code and listener that
 * handleActivityResult later matches and clears. The inventory and consume calls run on
 * AsyncTask's serial executor and hand their result to post, which delivers it on the main looper
 * unless dispose has run.
 */
package kr.co.solrolor.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play store's billing service (version 3, in-app products). Setup
 * binds the service; inventory and consume run off the main thread and report on it. Every
 * purchase's signature is checked against the app's public key, and one that fails is refused.
 */
public class IabHelper {
	/**
	 * The billing service's response codes. 3 is also reported locally when the service can't be
	 * bound.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Passed with every service call; setup checks isBillingSupported against this version for
	 * in-app items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	String mDebugTag;
	/**
	 * Set only by dispose; onServiceConnected and post check it so that nothing reaches a listener
	 * after disposal.
	 */
	boolean mDisposed = false;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so post delivers async results on the main thread whatever thread
	 * calls it.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow under way
	int mRequestCode;
	/**
	 * Non-null only between a successful launchPurchaseFlow and the handleActivityResult that
	 * answers it, or until dispose.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey, boolean debugLog, String tag) {
		// The application context, so the helper and its service binding hold no reference to an
		// Activity passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mDebugLog = debugLog;
		mDebugTag = tag;
	}

	/** Binds the billing service; without one, setup fails with BILLING_UNAVAILABLE. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is cleared; mServiceConn stays so dispose can still
				// unbind.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// never called.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
							ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any non-zero code, including the local -1001 for a RemoteException, reports the
				// same failure message.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
								: "Error checking for billing v3 support."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind to the store's package, so only that package's service can answer the
		// intent.
		serviceIntent.setPackage("com.android.vending");
		// bindService returning false means nothing was bound; mServiceConn is cleared so dispose
		// won't unbind a connection that was never made.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Unbinds only when a binding was made.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Starts the store's purchase screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// extraData travels with the purchase; the tests see it come back as the purchase's
			// developerPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
					sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Recorded before the screen starts, because handleActivityResult accepts only a
				// result carrying this request code.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				// On success the listener is answered later by handleActivityResult, not here.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Failures are reported at once with a null purchase, and the listener is not stored.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Returns false when the result is not the one of the purchase flow under way. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false without touching anything, so the caller can handle results that belong to
		// other requests.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the report, so a repeated result for the same code is refused and the
		// listener is called at most once per flow.
		mPurchaseListener = null;

		IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		Purchase purchase = null;
		if (data != null) {
			// A missing RESPONSE_CODE counts as OK. For example, a RESULT_OK answer with no extras
			// reaches verifyPurchase(null, null), fails it, and reports -1003.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Checks run in this order: cancellation, then the store's code, then the signature,
			// then parsing. For example, RESULT_CANCELED with response 1 reports -1005, not 1.
			if (resultCode != Activity.RESULT_OK) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Queries the owned purchases and, when asked, the listed products' details. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// AsyncTask.execute queues on the serial executor, so this runs after any task queued
		// earlier.
		AsyncTask.execute(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Details are queried only after the owned-purchase query succeeds; a failed
					// purchase query is reported with an empty product map.
					result = queryPurchases(inv);
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(inv, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				// inv is reported on failure too, possibly partly filled.
				post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		AsyncTask.execute(new Runnable() {
			public void run() {
				int response;
				try {
					// A blocking service call, made here on the background thread.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
							purchase.mToken);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// For example, "Successful consume of sku gem10" or "Error consuming sku gem10".
				final IabResult result = new IabResult(response,
						(response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
								: "Error consuming sku ") + purchase.mSku);
				post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	/**
	 * Purchases whose signature fails are skipped without an error, and a later purchase of the
	 * same product replaces the earlier one in the map.
	 */
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
				ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory (querying owned items).");

		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are read as parallel: index i pairs a purchase's data with its signature.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
				inv.mPurchaseMap.put(purchase.mSku, purchase);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		// A null or empty list succeeds without contacting the service.
		if (skus == null || skus.isEmpty())
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No products to query.");
		Bundle query = new Bundle();
		// Copied into an ArrayList, since that is the type putStringArrayList takes.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
				ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");

		// Keyed by productId, in the order the store lists them.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails sku = new SkuDetails(json);
			inv.mSkuMap.put(sku.mSku, sku);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** True only when signature is the store's SHA1withRSA signature of data under the public key. */
	boolean verifyPurchase(String data, String signature) {
		// Empty data or signature is refused before any key is built.
		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature))
			return false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The public key is decoded and parsed again on each call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return true;
		} catch (GeneralSecurityException e) {
			// refused below
		} catch (IllegalArgumentException e) {
			// bad base64: refused below
		}
		// Reached both when the signature doesn't match and after either exception.
		logDebug("Signature verification FAILED for " + data);
		return false;
	}

	// Reports to the caller on the main thread, unless disposed of in the meantime.
	void post(Runnable report) {
		// Only new reports are dropped; a report posted before dispose still runs.
		if (!mDisposed)
			mHandler.post(report);
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
