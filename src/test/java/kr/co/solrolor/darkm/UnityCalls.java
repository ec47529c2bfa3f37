package kr.co.solrolor.darkm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.vending.billing.InAppBillingStandIn;

import info.fenterel.a.CryptTask;
import info.fenterel.a.b;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: plays Unity's part on the real MainActivity under Robolectric. It reads
 * the calls file named by -Dcalls, one call a line, carries each out, and prints what reaches
 * Unity (the Unity stand-in prints it) and what the device shows.
 * Unity's calls: Request {...}, iabUnityExtension {...}, SetDebugLog true|false, LogInit, Log text,
 * CryptTask p0 p1.
 * Host events: Product id price title (the store sells it), TokenRefresh, Push {"title":..,..}
 * (a GCM message), Background / Foreground (the game leaves and comes back), Click (the dialog's
 * button), Rationale (the system would explain GET_ACCOUNTS), Permission granted|denied (the
 * answer to the system's permission request). The store's purchase answer goes back by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCalls {
	@Test
	public void play() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// setup() takes the activity through create, start and resume, after the store binding is
		// already registered.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Last dialog seen, last permission-request intent, count of notifications already
		// printed, and last clip: these are compared after every line so each change is printed
		// once.
		AlertDialog dialog = null;
		Intent asked = null;
		int notified = 0;
		ClipData clip = null;

		// With no -Dcalls property, Paths.get receives null and the run fails before any line is
		// read.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty())
				continue;
			System.out.println("> " + line);
			// Splits at the first space only, so "Log hello world" gives the command "Log" and the
			// argument "hello world".
			String[] call = line.split(" ", 2);
			String arg = call.length > 1 ? call[1] : "";
			switch (call[0]) {
			case "Request": activity.Request(arg); break;
			case "iabUnityExtension": activity.iabUnityExtension(arg); break;
			case "SetDebugLog": activity.SetDebugLog(Boolean.parseBoolean(arg)); break;
			case "LogInit": activity.LogInit(); break;
			case "Log": activity.Log(arg); break;
			case "CryptTask":
				// Needs two parameters: "CryptTask a b c" passes "a" and "b c", while a single
				// word fails at params[1].
				String[] params = arg.split(" ", 2);
				new CryptTask(activity, new b() {
					public void b(String result) {
						System.out.println("CryptTask result: " + result);
					}

					public void c(String error) {
						System.out.println("CryptTask error: " + error);
					}
				}).execute(params[0], params[1]);
				break;
			case "Product":
				// "Product gold 1.99 Gold Coins" adds id gold, price 1.99 and title "Gold Coins";
				// fewer than three words fail with an index error.
				String[] product = arg.split(" ", 3);
				store.addProduct(product[0], product[1], product[2]);
				break;
			case "TokenRefresh":
				Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
				// Every service that the token refresh started is drained and run through its
				// intent handler right away.
				for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
					Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
				break;
			case "Push":
				JSONObject push = new JSONObject(arg);
				Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
				// Every top-level key of the JSON becomes a string extra on the GCM receive
				// intent.
				for (Iterator<String> keys = push.keys(); keys.hasNext();) {
					String key = keys.next();
					message.putExtra(key, push.getString(key));
				}
				Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
				break;
			case "Background": controller.pause().stop(); break;
			case "Foreground": controller.start().resume(); break;
			// Throws NullPointerException if no dialog has been shown yet.
			case "Click": dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
			case "Rationale":
				shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
						Manifest.permission.GET_ACCOUNTS, true);
				break;
			case "Permission":
				// Any word but "granted" counts as denied.
				boolean granted = arg.equals("granted");
				if (granted)
					shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
				// Answers the permission request recorded in asked, which is still null if no
				// request was started.
				MainActivityTest.answer(activity, asked,
						granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				break;
			default: System.out.println("unknown call: " + call[0]);
			}
			MainActivityTest.settle();

			// Drains every activity started for result since the last line.
			for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
				Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("started: " + started.intent.toUri(0) + (inner == null ? "" : " of " + inner.toUri(0)));
				if (started.requestCode == MainActivity.RC_ASK_PERMISSIONS)
					asked = started.intent;
				// A purchase flow is answered at once with RESULT_OK, and the recorded intent is
				// handed back as its own result data.
				if (started.requestCode == MainActivity.RC_IAB_REQUEST) {
					shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
					MainActivityTest.settle();
				}
			}
			// Identity comparison: a dialog is reported only when a different one becomes the
			// latest.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
						+ " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
			}
			List<Notification> notifications = shadowOf(nm).getAllNotifications();
			// notified persists across lines, so each notification is printed once, in posting
			// order.
			for (; notified < notifications.size(); notified++)
				System.out.println("notification: " + notifications.get(notified).extras.getString(Notification.EXTRA_TITLE)
						+ " / " + notifications.get(notified).extras.getCharSequence(Notification.EXTRA_TEXT));
			// Identity comparison against the last clip seen, which starts as null.
			if (clipboard.getPrimaryClip() != clip) {
				clip = clipboard.getPrimaryClip();
				System.out.println("clipboard: " + clip.getItemAt(0).getText());
			}
		}
	}
}
