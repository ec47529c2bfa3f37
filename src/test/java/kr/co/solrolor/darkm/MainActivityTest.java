/*
 * Tests MainActivity's Unity-facing entry points. Request takes JSON whose "What" picks the action
 * (share, clipboard, permission check, cheat check) and whose "Data" carries the argument, and the
 * activity answers through MobileManager.Response. Other tests cover SetDebugLog, LogInit and Log,
 * and lifecycle tracking. settle and response are shared with BillingTest and GcmTest.
 */
package kr.co.solrolor.darkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kr.co.solrolor.util.TextLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String ACCOUNTS = android.Manifest.permission.GET_ACCOUNTS;

	Application app;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** Runs the background tasks queued so far and what they post to the main looper, a few rounds. */
	public static void settle() throws Exception {
		// Several rounds, because a background task may post to the main looper, which may queue
		// another background task; each round waits for one such layer.
		for (int i = 0; i < 4; i++) {
			// SERIAL_EXECUTOR runs tasks in order, so once this barrier completes, every task
			// queued before it has run.
			FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(barrier);
			// A stuck task fails the test after 20 seconds instead of hanging it.
			barrier.get(20, TimeUnit.SECONDS);
			// Runs what those tasks posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String response(String json) {
		return "MobileManager.Response(" + json + ")";
	}

	/** Hands the activity the system's answer to the permission request it started. */
	static void answer(Activity activity, Intent asked, int result) {
		// The activity result is RESULT_OK; whether the permission was granted is carried in the
		// extras.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { ACCOUNTS })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
	}

	@Before
	public void setUp() {
		UnityPlayer.sent.clear();
		// The static context is reset, so no test sees an activity left over from another.
		MainActivity.appContext_ = null;
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	// A resumed activity's receiver stays with the shared LocalBroadcastManager until it pauses.
	@After
	public void tearDown() {
		controller.pause();
	}

	void request(String json) throws Exception {
		activity.Request(json);
		settle();
	}

	@Test
	public void setDebugLogTurnsTheUnityLogOnAndOff() {
		activity.SetDebugLog(true);
		CommonUtilities.logDebug("shown");
		activity.SetDebugLog(false);
		CommonUtilities.logDebug("hidden");
		// Only the line logged while the debug log was on reaches the "Unity" tag.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals("shown")).count());
		assertEquals(0, ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals("hidden")).count());
	}

	@Test
	public void lifeClearsNotificationsAndTracksRunning() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification.Builder(app).setSmallIcon(R.drawable.app_icon).build());
		// Creating the activity alone already clears the notification posted above.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(0, shadowOf(nm).size());
		// stop clears Running and start sets it again.
		controller.start().stop();
		assertFalse(MainActivity.Running);
		controller.start();
		assertTrue(MainActivity.Running);
	}

	@Test
	public void shareTextStartsAChooserAroundTheText() throws Exception {
		request("{\"What\":\"ShareText\",\"Data\":\"hello\"}");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copyToClipboardCopiesAndAnswersButDropsEmptyText() throws Exception {
		request("{\"What\":\"CopyToClipboard\",\"Data\":\"copied\"}");
		// Empty text is neither copied nor answered, so the clipboard keeps "copied" and only one
		// response is sent.
		request("{\"What\":\"CopyToClipboard\",\"Data\":\"\"}");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(Arrays.asList(response("{\"What\":\"CopyToClipboard\"}")), UnityPlayer.sent);
	}

	@Test
	public void checkPermissionAnswersGrantedDialogAndRequest() throws Exception {
		String check = "{\"What\":\"CheckPermission\"}";
		request(check);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("연락처 접근 권한이 필요합니다.", shadowOf(dialog).getMessage().toString());
		assertEquals("확인", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Not granted and no rationale flag: a dialog is shown, and the permission is requested
		// only after its button is clicked.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(MainActivity.RC_ASK_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(activity, shadowOf(activity).getNextStartedActivity(), PackageManager.PERMISSION_DENIED);

		// With the rationale flag set, the check requests the permission at once, with no dialog
		// click.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS, true);
		request(check);
		answer(activity, shadowOf(activity).getNextStartedActivity(), PackageManager.PERMISSION_GRANTED);

		shadowOf(app).grantPermissions(ACCOUNTS);
		request(check);
		// The three answers in order: the first request was denied (-1), the second was granted
		// (1), and the third finds the permission already held (1).
		String[] data = { "-1", "1", "1" };
		for (int i = 0; i < data.length; i++)
			assertEquals(response("{\"What\":\"CheckPermission\",\"Data\":" + data[i] + "}"), UnityPlayer.sent.get(i));
		assertEquals(3, UnityPlayer.sent.size());
	}

	@Test
	public void logInitStartsAFreshLogAndLogAppendsLines() throws Exception {
		// Written before LogInit, so it must not survive in the file.
		activity.Log("old");
		activity.LogInit();
		activity.Log("a");
		// An empty line leaves no line in the file.
		activity.Log("");
		activity.Log("b");
		settle();
		assertEquals(Arrays.asList("a", "b"), Files.readAllLines(TextLog.file().toPath()));
	}

	@Test
	public void checkAnswersZeroOnACleanDeviceAndOneWithACheatTool() throws Exception {
		request("{\"What\":\"Check\"}");
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "cn.maocai.gamekiller";
		// Installing one package from TextLog's list turns the answer from "0" to "1".
		shadowOf(app.getPackageManager()).installPackage(cheat);
		request("{\"What\":\"Check\"}");
		assertEquals(Arrays.asList(response("{\"What\":\"Check\",\"Data\":\"0\"}"),
				response("{\"What\":\"Check\",\"Data\":\"1\"}")), UnityPlayer.sent);
	}

	@Test
	public void badRequestsSendNothing() throws Exception {
		// Malformed JSON, a missing What, and ShareText without Data each send nothing and start
		// no activity.
		request("{bad");
		request("{\"Data\":\"x\"}");
		request("{\"What\":\"ShareText\"}");
		assertEquals(0, UnityPlayer.sent.size());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
