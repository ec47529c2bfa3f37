/*
 * Bridges a Unity game to Android services. Unity calls public methods such as Request, Log and
 * iabUnityExtension with JSON or text, and replies go back through
 * CommonUtilities.SendMessageToUnity. Request and Log post to a WeakRefHandler, so handleMessage
 * does the work by message code, and ProcessRequest routes on the What key to the sharing,
 * clipboard, token, topic and permission handlers. Token results come back through a local
 * broadcast receiver that is registered in onResume and removed in onPause. Billing runs through
 * IabHelper: iabInit must come before iabPurchase, and three listeners report each stage;
 * onDestroy nulls mHelper, which the listeners check.
 */
package kr.co.solrolor.darkm;

import static kr.co.solrolor.darkm.CommonUtilities.TAG;
import static kr.co.solrolor.darkm.CommonUtilities.logDebug;
import static kr.co.solrolor.darkm.CommonUtilities.mDebugLog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;

import kr.co.solrolor.iab.IabHelper;
import kr.co.solrolor.iab.IabResult;
import kr.co.solrolor.iab.Inventory;
import kr.co.solrolor.iab.Purchase;
import kr.co.solrolor.iab.SkuDetails;
import kr.co.solrolor.util.IOnHandlerMessage;
import kr.co.solrolor.util.TextLog;
import kr.co.solrolor.util.WeakRefHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It implements IOnHandlerMessage so it can be the target of the WeakRefHandler field;
 * handleMessage is the interface method.
 */
public class MainActivity extends UnityPlayerNativeActivity implements
		IOnHandlerMessage {

	/**
	 * Holds the JSON keys and the What values that ProcessRequest matches and the Response methods
	 * echo back, so the Unity side must use the same strings.
	 */
	class Key {
		public static final String What = "What";
		public static final String Data = "Data";

		public static final String ShareText = "ShareText";
		public static final String Check = "Check";

		public static final String CopyToClipboard = "CopyToClipboard";
		public static final String GetGCMToken = "GetGCMToken";
		public static final String CheckPermission = "CheckPermission";
		public static final String SubscribeTopic = "SubscribeTopic";
		public static final String UnsubscribeTopic = "UnsubscribeTopic";

		public static final String Token = "Token";
		public static final String Topic = "Topic";
	}

	/**
	 * Request code passed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Request code that onRequestPermissionsResult matches to pick out the GET_ACCOUNTS request;
	 * any other code goes to the superclass.
	 */
	static final int RC_ASK_PERMISSIONS = 20160421;

	/**
	 * The application context, filled in lazily by ProcessCopyToClipboard before it posts message
	 * 2, so the clipboard case in handleMessage gets a non-null context on that path.
	 */
	static Context appContext_;

	/**
	 * Log, Request and ProcessCopyToClipboard all post through this handler instead of acting
	 * directly, and their messages come back in handleMessage.
	 */
	WeakRefHandler handler = new WeakRefHandler(this);

	/**
	 * True between onStart and onStop, and readable from other classes because it is public
	 * static.
	 */
	public static boolean Running = false;

	IabHelper mHelper;

	/**
	 * Holds the extra data from the latest purchase request; verifyDeveloperPayload compares each
	 * purchase's payload with it.
	 */
	String mExtraData = "";

	private PubSubHelper mPubSubHelper;

	/**
	 * Returns true only when Play services reports SUCCESS. A resolvable error also shows the
	 * system dialog, but both error paths return false, so getInstanceIdToken starts no service on
	 * that call.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability
						.getErrorDialog(this, resultCode,
								PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * The token is not returned here; RegistrationIntentService's result arrives later as a
	 * REGISTRATION_COMPLETE broadcast, which the receiver passes to ResponseGCMToken.
	 */
	private void getInstanceIdToken() {
		if (checkPlayServices()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	private BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Only creates the receiver; onResume registers it. It also builds the PubSubHelper that the
	 * topic requests use, so those requests depend on onCreate having run.
	 */
	private void registBroadcastReceiver(Context context) {
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Only REGISTRATION_COMPLETE sends a reply to Unity; the other two actions are
				// received and ignored.
				if (action.equals(QuickstartPreferences.REGISTRATION_READY)) {
					// Ready, nothing to report yet
				} else if (action
						.equals(QuickstartPreferences.REGISTRATION_GENERATING)) {
					// Registering...
				} else if (action
						.equals(QuickstartPreferences.REGISTRATION_COMPLETE)) {

					String token = intent.getStringExtra("token");
					ResponseGCMToken(token);
				}
			}
		};

		mPubSubHelper = new PubSubHelper(context);
	}

	/**
	 * Reaches the notification service through UnityPlayer.currentActivity rather than this;
	 * because onCreate calls it, every notification is cleared each time the activity is created.
	 */
	private void clearAllNotifications() {
		NotificationManager nm = ((NotificationManager) UnityPlayer.currentActivity
				.getSystemService(NOTIFICATION_SERVICE));
		nm.cancelAll();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Running = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		Running = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clearAllNotifications();

		registBroadcastReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The same receiver is registered once per action, three times in all; the single
		// unregisterReceiver call in onPause removes it for every filter.
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(
						mRegistrationBroadcastReceiver,
						new IntentFilter(QuickstartPreferences.REGISTRATION_READY));
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(
						mRegistrationBroadcastReceiver,
						new IntentFilter(
								QuickstartPreferences.REGISTRATION_GENERATING));
		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(
						mRegistrationBroadcastReceiver,
						new IntentFilter(
								QuickstartPreferences.REGISTRATION_COMPLETE));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mRegistrationBroadcastReceiver);
		super.onPause();
	}

	/**
	 * Sets the flag that logDebug, logInfo and complain read. iabInit passes the current value to
	 * IabHelper, so it must be set before iabInit to reach the helper.
	 */
	public void SetDebugLog(boolean log) {
		CommonUtilities.mDebugLog = log;
	}

	public void LogInit() {
		// Code 1000 makes handleMessage call TextLog.init; Log posts code 1001 with the text.
		handler.sendEmptyMessage(1000);
	}

	public void Log(String str) {
		// Empty strings are dropped before posting, and a null str throws here.
		if (str.length() != 0) {
			Message msg = new Message();
			msg.what = 1001;
			msg.obj = str;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes: 1000 and 1001 come from the text log methods, 2000 is a JSON request from
		// Request, and 2 is a clipboard copy from ProcessCopyToClipboard.
		switch (msg.what) {
		// log init
		case 1000:
			TextLog.init();
			break;

		// log print
		case 1001:
			TextLog.print((String) msg.obj);
			break;

		// process request
		case 2000:
			ProcessRequest((String) msg.obj);
			break;

		// copy to clipboard
		case 2:
			copyToClipboard(appContext_, (String) msg.obj);
			break;
		}
	}

	public void Request(String str) {
		// Queues the JSON as code 2000 so that ProcessRequest runs from handleMessage; an empty
		// string is ignored and gets no reply.
		if (str.length() != 0) {
			Message msg = new Message();
			msg.what = 2000;
			msg.obj = str;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Dispatches on What. An unknown What is ignored, and a missing key or malformed JSON only
	 * prints a stack trace, so Unity gets no reply in those cases.
	 */
	void ProcessRequest(String str) {
		try {
			JSONObject request = new JSONObject(str);
			String what = request.getString(Key.What);

			if (what.equals(Key.Check)) {
				ResponseCheck();
			} else if (what.equals(Key.ShareText)) {
				String Data = request.getString(Key.Data);
				ProcessShareText(Data);
			} else if (what.equals(Key.CopyToClipboard)) {
				String Data = request.getString(Key.Data);
				ProcessCopyToClipboard(Data);
			} else if (what.equals(Key.GetGCMToken)) {
				getInstanceIdToken();
			} else if (what.equals(Key.SubscribeTopic)) {
				// For topic requests, Data is read as a string and parsed again to get Token and
				// Topic.
				JSONObject Data = new JSONObject(request.getString(Key.Data));
				String token = Data.getString(Key.Token);
				String topic = Data.getString(Key.Topic);
				mPubSubHelper.subscribeTopic(token, topic);
			} else if (what.equals(Key.UnsubscribeTopic)) {
				JSONObject Data = new JSONObject(request.getString(Key.Data));
				String token = Data.getString(Key.Token);
				String topic = Data.getString(Key.Topic);
				mPubSubHelper.unsubscribeTopic(token, topic);
			} else if (what.equals(Key.CheckPermission)) {
				ProcessCheckPermission();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every non-billing reply goes to the Unity method named Response; billing replies use
	 * BillingResponseSuccess or BillingResponseError instead.
	 */
	void Response(String str) {
		CommonUtilities.SendMessageToUnity("Response", str);
	}

	void ResponseCheck() {
		try {
			JSONObject response = new JSONObject();
			response.put(Key.What, Key.Check);

			// When TextLog.check2 returns true, Data is the string "0"; when it returns false,
			// Data is "1".
			if (TextLog.check2(getPackageManager())) {
				response.put(Key.Data, "0");
			} else {
				response.put(Key.Data, "1");
			}

			Response(response.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends no reply to Unity; the chooser lets the user pick the app that receives the text.
	 */
	void ProcessShareText(String data) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, data);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}

	/**
	 * The reply carries only What and no Data. copyToClipboard sends it after the copy is done.
	 */
	void ResponseCopyToClipboard() {
		try {
			JSONObject response = new JSONObject();
			response.put(Key.What, Key.CopyToClipboard);

			Response(response.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	void copyToClipboard(Context context, String mes) {
		// Below Honeycomb the older android.text.ClipboardManager is used. NewApi is suppressed
		// because this version check keeps the ClipData branch for newer devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mes);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("text", mes);
			clipboard.setPrimaryClip(clip);
		}

		ResponseCopyToClipboard();
	}

	void ProcessCopyToClipboard(String data) {
		// Empty data gets no reply. appContext_ is set before posting because the handler passes
		// it to copyToClipboard.
		if (data.length() != 0) {
			if (appContext_ == null)
				appContext_ = getApplicationContext();

			Message msg = new Message();
			msg.what = 2;
			msg.obj = data;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The token comes from the broadcast extra. If the extra is missing, the token is null, and
	 * JSONObject.put with a null value leaves Data out of the reply.
	 */
	void ResponseGCMToken(String token) {
		try {
			JSONObject response = new JSONObject();
			response.put(Key.What, Key.GetGCMToken);
			response.put(Key.Data, token);

			Response(response.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies 1 when the permission is granted and -1 when it is refused. When no rationale is to
	 * be shown, a dialog is shown first, and its OK button makes the system request.
	 */
	void ProcessCheckPermission() {
		int hasGetAccountsPermission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.GET_ACCOUNTS);
		// When the permission is already granted, the reply goes out at once. Otherwise it waits
		// for onRequestPermissionsResult.
		if (hasGetAccountsPermission != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.GET_ACCOUNTS)) {
				// Only the OK button makes the system request, so closing the dialog any other way
				// sends no reply to Unity.
				showMessageOKCancel("연락처 접근 권한이 필요합니다.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ActivityCompat
										.requestPermissions(
												MainActivity.this,
												new String[] { android.Manifest.permission.GET_ACCOUNTS },
												RC_ASK_PERMISSIONS);
							}
						});
				return;
			}
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { android.Manifest.permission.GET_ACCOUNTS },
							RC_ASK_PERMISSIONS);
		} else {
			// 이미 승인됨
			ResponseCheckPermission(1);
		}
	}

	void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		// The dialog has only a positive button, so okListener is the only action it offers.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("확인", okListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		logDebug("onRequestPermissionsResult() - requestCode:" + requestCode);

		switch (requestCode) {
		// An empty grantResults, which the platform delivers when the request is interrupted,
		// counts as refused and gives -1.
		case RC_ASK_PERMISSIONS: {
			// If request accepted
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ResponseCheckPermission(1);
			} else {
				// Neglected Permission
				ResponseCheckPermission(-1);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	/**
	 * Here Data is a number, 1 or -1, while ResponseCheck sends Data as a string.
	 */
	void ResponseCheckPermission(int grant) {
		try {
			JSONObject response = new JSONObject();
			response.put(Key.What, Key.CheckPermission);
			response.put(Key.Data, grant);

			Response(response.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// IAB
	public class IabStringKey {
		/**
		 * Keys for the billing requests from Unity and for the JSON sent back; action carries one
		 * of the Action values.
		 */
		public static final String action = "action";

		public static final String result = "result";
		public static final String response = "response";
		public static final String message = "message";

		public static final String purchase = "purchase";
		public static final String purchaseDetails = "purchaseDetails";
		public static final String skuDetails = "skuDetails";

		public static final String signature = "signature";
		public static final String extraData = "extraData";

		public static final String publicKey = "publicKey";
		public static final String skuIds = "skuIds";
		public static final String productId = "productId";

		public class Action {
			public static final String Init = "Init";
			public static final String Purchase = "Purchase";
			public static final String Consume = "Consume";
		}
	}

	/**
	 * Request code given to launchPurchaseFlow; onActivityResult passes every result to the
	 * helper, which uses this code to pick out the purchase result.
	 */
	static final int RC_IAB_REQUEST = 20160129;
	/**
	 * Only Init and Purchase are dispatched, and other actions are ignored. Any exception is only
	 * printed, including the one thrown when iabPurchase runs before iabInit has set mHelper.
	 */
	public void iabUnityExtension(String str) {

		try {
			JSONObject request = new JSONObject(str);
			String action = request.getString(IabStringKey.action);

			if (action.equals(IabStringKey.Action.Init))
				iabInit(request);
			else if (action.equals(IabStringKey.Action.Purchase))
				iabPurchase(request);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// IAB
	public void iabInit(JSONObject param) throws Exception {
		logDebug("iabInit()");

		JSONArray skuIdJsonArray = param.getJSONArray(IabStringKey.skuIds);
		final ArrayList<String> skuList = new ArrayList<String>();
		for (int i = 0, length = skuIdJsonArray.length(); i < length; i++) {
			// Empty entries are skipped: for example, ["gem_10", "", "gem_50"] gives a list of two
			// SKUs.
			String skuId = skuIdJsonArray.optString(i);
			if (skuId != null && !skuId.isEmpty()) {
				skuList.add(skuId);
			}
		}

		String base64EncodedPublicKey = param.getString(IabStringKey.publicKey);

		// An empty key stops before a helper is created. No reply goes to Unity in that case, and
		// mHelper keeps its previous value.
		if (base64EncodedPublicKey.isEmpty()) {
			complain("iabInit() - no publicKey");
			return;
		}

		logDebug("Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey, mDebugLog, TAG);

		logDebug("Starting setup.");
		// Setup is asynchronous. On failure the listener replies with an Init error; on success it
		// queries inventory for skuList, and mGotInventoryListener sends the Init reply.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				logDebug("Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);

					iabSendError(IabStringKey.Action.Init, result.getResponse(),
							result.getMessage());

					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				logDebug("Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(true, skuList,
						mGotInventoryListener);
			}
		});
	}

	public void iabPurchase(JSONObject param) throws Exception {
		// extraData is stored before the flow starts so that verifyDeveloperPayload can compare it
		// with the returned purchase. This method needs mHelper from an earlier iabInit.
		String productId = param.getString(IabStringKey.productId);
		mExtraData = param.getString(IabStringKey.extraData);

		mHelper.launchPurchaseFlow(this, productId, RC_IAB_REQUEST,
				mPurchaseFinishedListener, mExtraData);

	}

	/**
	 * Reply shape: {"action": action, "result": result}, sent to BillingResponseSuccess.
	 */
	public void iabSendSuccess(String action, JSONObject result) {
		try {
			JSONObject data = new JSONObject();

			data.put(IabStringKey.action, action);
			data.put(IabStringKey.result, result);

			CommonUtilities.SendMessageToUnity("BillingResponseSuccess",
					data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Errors nest the code and message under result, for example
	 * {"action":"Purchase","result":{"response":-100,"message":"..."}} when a payload does not
	 * match.
	 */
	public void iabSendError(String action, int response, String message) {
		try {
			JSONObject error = new JSONObject();
			error.put(IabStringKey.response, response);
			error.put(IabStringKey.message, message);

			JSONObject data = new JSONObject();

			data.put(IabStringKey.action, action);
			data.put(IabStringKey.result, error);

			CommonUtilities.SendMessageToUnity("BillingResponseError",
					data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// The Init reply is built after both consume loops have started, so its purchaseDetails
		// still lists purchases that are being consumed.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			logDebug("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);

				iabSendError(IabStringKey.Action.Init, result.getResponse(), result.getMessage());

				return;
			}

			logDebug("Query inventory was successful.");

			// Do we have the test purchase?
			Purchase ozPurchase = inventory
					.getPurchase("android.test.purchased");
			// The test SKU is consumed here only if its payload matches mExtraData. The loop below
			// consumes every owned purchase, so a matching test purchase gets a second consume
			// request.
			if (ozPurchase != null && verifyDeveloperPayload(ozPurchase)) {
				logDebug("We have android.test.purchased. Consuming it.");
				mHelper.consumeAsync(ozPurchase, mConsumeFinishedListener);
			}

			// consume all purchases.
			for (Purchase purchase : inventory.getAllPurchases()) {
				logDebug("We have purchase. Consuming it.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}

			logDebug("Initial inventory query finished; enabling main UI.");

			try {
				// purchase details
				JSONObject data = new JSONObject();

				JSONArray purchases = new JSONArray();

				// Each purchase's raw JSON is parsed back into an object, so Unity receives nested
				// objects rather than quoted strings.
				for (Purchase purchase : inventory.getAllPurchases())
					purchases.put(new JSONObject(purchase.getJson()));

				data.put(IabStringKey.purchaseDetails, purchases);

				JSONArray skus = new JSONArray();

				for (SkuDetails sku : inventory.getAllSkus())
					skus.put(new JSONObject(sku.getJson()));

				data.put(IabStringKey.skuDetails, skus);

				iabSendSuccess(IabStringKey.Action.Init, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);

				iabSendError(IabStringKey.Action.Purchase, result.getResponse(),
						result.getMessage());

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");

				// A payload mismatch is reported with the literal code -100 instead of a code
				// taken from result.
				iabSendError(IabStringKey.Action.Purchase, -100,
						"Error purchasing. Authenticity verification failed.");

				return;
			}

			logDebug("Purchase successful.");

			logDebug("Purchase is oz. Starting oz consumption.");
			// Every verified purchase is consumed right away; the Purchase reply that follows
			// carries the purchase JSON and its signature.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			try {
				JSONObject data = new JSONObject();

				data.put(IabStringKey.purchase, new JSONObject(purchase.getJson()));
				data.put(IabStringKey.signature, purchase.getSignature());

				iabSendSuccess(IabStringKey.Action.Purchase, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// On success only a log line is written here.
			if (result.isSuccess()) {
				logDebug("Consumption successful. Provisioning.");

			} else {
				complain("Error while consuming: " + result);

				iabSendError(IabStringKey.Action.Consume, result.getResponse(), result.getMessage());
			}

			logDebug("End consumption flow.");

			try {
				JSONObject data = new JSONObject();
				data.put(IabStringKey.purchase, new JSONObject(purchase.getJson()));
				iabSendSuccess(IabStringKey.Action.Consume, data);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/** Verifies the developer payload of a purchase against the extra data sent with the last purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// Calling equals on mExtraData, which is always a string, makes a null payload return
		// false instead of throwing.
		return mExtraData.equals(payload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		logDebug("onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// When there is no helper, every activity result is dropped, including results that have
		// nothing to do with billing.
		if (mHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to IAB.
		} else {
			logDebug("onActivityResult handled by IABUtil.");
		}
	}

	// We're being destroyed. Dispose of the billing helper.
	@Override
	public void onDestroy() {
		// mHelper is set to null after dispose so that the listeners' null checks stop callbacks
		// that arrive later from reporting to Unity.
		super.onDestroy();

		logDebug("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	void complain(String message) {
		// Only logs, and only while debug logging is on; the callers send any Unity reply
		// themselves.
		if (mDebugLog)
			Log.e(TAG, "**** IAB Error: " + message);
	}
}
