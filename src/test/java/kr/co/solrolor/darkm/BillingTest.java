/*
 * Drives MainActivity's billing bridge against InAppBillingStandIn, bound in place of the store's
 * service, and reads the activity's messages to Unity from UnityPlayer.sent. init sends an Init
 * action for the two products. purchase captures the buy screen's intent without running it, and
 * answer feeds that intent back as the screen's result. Messages are checked by position: the Init
 * result is 0, a purchase result 1 and a consume result 2.
 */
package kr.co.solrolor.darkm;

import static kr.co.solrolor.darkm.MainActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;

import com.android.vending.billing.InAppBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	Application app;
	InAppBillingStandIn store;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// sent is static, so it is cleared to make message indexes start at 0 in every test.
		UnityPlayer.sent.clear();
		app = RuntimeEnvironment.getApplication();
		store = new InAppBillingStandIn(app);
		store.addProduct("gem10", "1,100", "10 gems");
		store.addProduct("gem50", "5,500", "50 gems");
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	void init(String publicKey) throws Exception {
		activity.iabUnityExtension("{\"action\":\"Init\",\"skuIds\":[\"gem10\",\"gem50\"],\"publicKey\":\"" + publicKey + "\"}");
		settle();
	}

	IntentForResult purchase(String productId, String extraData) throws Exception {
		activity.iabUnityExtension("{\"action\":\"Purchase\",\"productId\":\"" + productId + "\",\"extraData\":\"" + extraData + "\"}");
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// The buy screen is started with the activity's billing request code, which
		// handleActivityResult must match.
		assertEquals(MainActivity.RC_IAB_REQUEST, buy.requestCode);
		return buy;
	}

	// The store's screen answers with what the buy intent carries.
	void answer(IntentForResult buy) throws Exception {
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, buy.intent);
		settle();
	}

	/** The result of message i, checked to be func with that action. */
	static JSONObject result(int i, String func, String action) throws Exception {
		// For example, with func "BillingResponseSuccess" the message must start with
		// "MobileManager.BillingResponseSuccess(", and the JSON between that and the final ")" is
		// parsed.
		String prefix = "MobileManager." + func + "(";
		String sent = UnityPlayer.sent.get(i);
		assertEquals(prefix, sent.substring(0, prefix.length()));
		JSONObject data = new JSONObject(sent.substring(prefix.length(), sent.length() - 1));
		assertEquals(action, data.getString("action"));
		return data.getJSONObject("result");
	}

	@After
	public void tearDown() {
		// A test that destroyed the activity has already paused it.
		if (!activity.isDestroyed())
			controller.pause();
	}

	@Test
	public void initListsTheProductsAndDestroyUnbinds() throws Exception {
		init(store.publicKey());
		JSONObject result = result(0, "BillingResponseSuccess", "Init");
		assertEquals(0, result.getJSONArray("purchaseDetails").length());
		assertEquals("gem10", result.getJSONArray("skuDetails").getJSONObject(0).getString("productId"));
		assertEquals("50 gems", result.getJSONArray("skuDetails").getJSONObject(1).getString("title"));
		assertEquals(1, UnityPlayer.sent.size());
		controller.pause().stop().destroy();
		// Destroying the activity unbinds exactly one connection, the billing one.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void initWithoutKeyOrServiceFails() throws Exception {
		init("");
		// An Init with an empty key sends nothing at all, not even an error.
		assertEquals(0, UnityPlayer.sent.size());
		// From here on, bindService fails for the billing action, so startSetup reports 3,
		// BILLING_UNAVAILABLE. The error is at index 0 because the first init sent nothing.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		init(store.publicKey());
		assertEquals(3, result(0, "BillingResponseError", "Init").getInt("response"));
	}

	@Test
	public void unpaidPurchaseIsAnError() throws Exception {
		init(store.publicKey());
		answer(purchase("gem10", "x"));
		assertEquals(1, result(1, "BillingResponseError", "Purchase").getInt("response"));
		assertEquals(2, UnityPlayer.sent.size());
	}

	@Test
	public void paidPurchaseIsSentThenConsumed() throws Exception {
		init(store.publicKey());
		store.markPaid("gem10");
		answer(purchase("gem10", "x"));
		JSONObject purchase = result(1, "BillingResponseSuccess", "Purchase");
		assertEquals("gem10", purchase.getJSONObject("purchase").getString("productId"));
		assertEquals("x", purchase.getJSONObject("purchase").getString("developerPayload"));
		// The consume reports the very purchase that was just reported.
		assertEquals(purchase.getJSONObject("purchase").toString(),
				result(2, "BillingResponseSuccess", "Consume").getJSONObject("purchase").toString());
		assertEquals(3, UnityPlayer.sent.size());
		// consumed: a new Init finds no purchase
		init(store.publicKey());
		assertEquals(0, result(3, "BillingResponseSuccess", "Init").getJSONArray("purchaseDetails").length());
	}

	@Test
	public void purchaseWithAnotherPayloadIsRefused() throws Exception {
		init(store.publicKey());
		store.markPaid("gem10");
		IntentForResult first = purchase("gem10", "x");
		// A second purchase is launched before the first is answered. The first answer is then
		// refused with the activity's -100 code, and nothing is consumed.
		purchase("gem50", "y");
		answer(first);
		assertEquals(-100, result(1, "BillingResponseError", "Purchase").getInt("response"));
		assertEquals(2, UnityPlayer.sent.size());
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
		init(new InAppBillingStandIn(app).publicKey());
		store.markPaid("gem10");
		answer(purchase("gem10", "x"));
		assertEquals(-1003, result(1, "BillingResponseError", "Purchase").getInt("response"));
		assertEquals(2, UnityPlayer.sent.size());
	}
}
