/*
 * Tests the GCM paths: a GetGCMToken request without Play services, token refresh through
 * MyInstanceIDListenerService and RegistrationIntentService up to the message sent to Unity, topic
 * subscriptions stored per token in the "GcmPubSub" preferences, and push messages that notify
 * only while the activity is stopped.
 */
package kr.co.solrolor.darkm;

import static kr.co.solrolor.darkm.MainActivityTest.response;
import static kr.co.solrolor.darkm.MainActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	Application app;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		UnityPlayer.sent.clear();
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	String token() throws Exception {
		// Makes the same getToken call RegistrationIntentService makes; the tests compare the
		// activity's messages and stored topics against this value.
		return InstanceID.getInstance(app).getToken(CommonUtilities.SENDER_ID, "GCM", null);
	}

	@After
	public void tearDown() {
		controller.pause();
	}

	@Test
	public void getGcmTokenWithoutPlayServicesShowsTheDialogOnly() throws Exception {
		// With no Play services, the request only shows the error dialog; no service starts and
		// nothing is sent.
		controller.get().Request("{\"What\":\"GetGCMToken\"}");
		settle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, UnityPlayer.sent.size());
	}

	@Test
	public void tokenRefreshSendsTheIssuedToken() throws Exception {
		// onTokenRefresh only starts the registration service; the test runs it by hand with the
		// intent that was started.
		Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the test thread. settle then delivers its broadcasts
		// to the activity, which sends the token as a GetGCMToken response.
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
		settle();
		assertEquals(Arrays.asList(response("{\"What\":\"GetGCMToken\",\"Data\":\"" + token() + "\"}")),
				UnityPlayer.sent);
	}

	void topic(String what, String token) throws Exception {
		// Data is itself a JSON string holding Token and Topic, nested as a string and not as an
		// object.
		controller.get().Request(new JSONObject().put("What", what).put("Data",
				new JSONObject().put("Token", token).put("Topic", "news").toString()).toString());
	}

	@Test
	public void topicsAreSubscribedAndUnsubscribedForAnIssuedTokenOnly() throws Exception {
		String token = token();
		topic("SubscribeTopic", token);
		// A token that getToken never issued gets no entry.
		topic("SubscribeTopic", "unknown");
		settle();
		SharedPreferences topics = app.getSharedPreferences("GcmPubSub", Context.MODE_PRIVATE);
		// The topic is stored with the "/topics/" prefix, in a string set keyed by the token.
		assertEquals(Collections.singleton("/topics/news"), topics.getStringSet(token, null));
		assertNull(topics.getStringSet("unknown", null));

		topic("UnsubscribeTopic", token);
		settle();
		// Unsubscribing leaves an empty set under the token rather than removing the key.
		assertEquals(0, topics.getStringSet(token, null).size());
	}

	@Test
	public void pushMessageNotifiesOnlyWhileTheGameIsNotRunning() {
		Bundle message = new Bundle();
		message.putString("title", "Title");
		message.putString("message", "line 1\nline 2");
		message.putString("color", "0xFF0000");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", message);
		// While the activity is resumed, the message shows no notification.
		assertEquals(0, shadowOf(nm).size());

		// After stop the game counts as not running, so the same message now notifies.
		controller.pause().stop();
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", message);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		// The ticker is the message's first line only.
		assertEquals("line 1", notification.tickerText.toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		// "0xFF0000" is read as RGB and given full alpha.
		assertEquals(0xFFFF0000, notification.color);

		nm.cancelAll();
		// An icon name with no matching resource falls back to app_icon.
		message.putString("smallIcon", "missing");
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", message);
		assertEquals(R.drawable.app_icon, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
	}
}
