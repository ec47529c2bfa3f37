package kr.co.solrolor.darkm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.StringTokenizer;

/**
 * Shows each received GCM data message as a system notification, but only while MainActivity is
 * not running.
 */
public class MyGcmListenerService extends GcmListenerService {
    /**
     * Bundle 객체에서 해당하는 key 값의 데이터가 존재하는 경우 그 값을 얻어옴
     * @param bundle
     * @param key
     * @return
     */
    private String getString(Bundle bundle, String key) {
        // An absent key yields the empty string, so callers never need to handle a missing field
        // separately.
        String ret = "";

        if (bundle.keySet().contains(key))
            ret = bundle.getString(key);

        return ret;
    }

    /**
     * Bundle 객체에서 해당하는 key 값의 데이터가 존재하는 경우, 그 값을 int로 변환해서 반환
     * @param bundle
     * @param key
     * @return
     */
    private int getInt(Bundle bundle, String key) {
        // A missing or unparsable value yields 0, which callers read as "not set". For example,
        // "0xFF0000" parses the digits after "0x" as hex, giving 16711680.
        int ret = 0;

        String val = getString(bundle, key);
        if (val != "") {
            try {
                // 0x형태로 들어오는 값에 대한 처리
                if (val.indexOf("0x") == 0)
                    ret = (int) Long.parseLong(val.substring(2), 16);
                else
                    ret = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                CommonUtilities.logDebug(e.toString());
            }
        }
        return ret;
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use bundle.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        CommonUtilities.logDebug("onMessageReceived()");

        // Logs the whole payload, including keys that are not read below.
        for(String key : bundle.keySet())
            CommonUtilities.logDebug(key + ":" + bundle.get(key));

        // Data Payload message에서 각각의 필드를 읽음
        String title        = getString(bundle, "title");
        String message      = getString(bundle, "message");
        String smallIcon    = getString(bundle, "smallIcon");
        String largeIcon    = getString(bundle, "largeIcon");
        int color           = getInt(bundle, "color");

        // Messages that arrive while MainActivity is running are logged here but never shown.
        CommonUtilities.logDebug("From: " + from);
        CommonUtilities.logDebug("Title: " + title);
        CommonUtilities.logDebug("Message: " + message);
        CommonUtilities.logDebug("SmallIcon: " + smallIcon);
        CommonUtilities.logDebug("LargeIcon: " + largeIcon);
        CommonUtilities.logDebug("Color: " + color);

        // MainActivity가 실행 중인 경우에는 Notification을 처리하지 않고 그냥 버림
        if (!MainActivity.Running)
            sendNotification(title, message, smallIcon, largeIcon, color);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param title GCM message received.
     * @param message GCM message received.
     * @param smallIcon Small Icon Resource Name.
     * @param largeIcon Large Icon Resource Name.
     * @param color Notification Icon Color.
     */
    private void sendNotification(String title, String message, String smallIcon, String largeIcon, int color) {
        // Notification 구성에 도움이 되는 함수
        String packName = getPackageName();
        Resources res = getResources();

        // 현재 시간으로 Notification ID 생성
        long uniqueId = System.currentTimeMillis();
        // The time in milliseconds, cast to int, is both the notification ID and the PendingIntent
        // request code. Each message therefore gets its own notification instead of replacing the
        // previous one.
        CommonUtilities.logDebug("uniqueId: " + uniqueId);

        // 작은 아이콘 처리
        if ("".equals(smallIcon)) smallIcon = "app_icon";

        // Returns 0 when no drawable has this name, and then app_icon is used.
        int resourceIdentifier = res.getIdentifier(smallIcon, "drawable", packName);
        if (resourceIdentifier == 0) resourceIdentifier = res.getIdentifier("app_icon", "drawable", packName);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(resourceIdentifier) // required
                .setContentTitle(title) // required
                .setContentText(message); // required

        // 간단한 Inbox 형태
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        // Each line of the message becomes one inbox line, and the first line also becomes the
        // ticker. Consecutive newlines add no empty lines, and an empty message adds no lines and
        // sets no ticker.
        StringTokenizer tokenizer = new StringTokenizer(message, "\n");
        boolean first = true;
        while (tokenizer.hasMoreElements()) {
            String msg = tokenizer.nextElement().toString();
            inboxStyle.addLine(msg);

            // Ticker 설정
            if (first){
                notificationBuilder.setTicker(msg);
                first = false;
            }
        }

        notificationBuilder.setAutoCancel(true);

        // API 21 이상에서는 컬러 처리가 추가됨
        if (color != 0)
            notificationBuilder.setColor(color);

        // Large Icon이 있는 경우에는 설정
        if (largeIcon != "") {
            // 0 means no drawable by that name, and then no large icon is set.
            resourceIdentifier = res.getIdentifier(largeIcon, "drawable", packName);
            if (resourceIdentifier != 0)
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(res, resourceIdentifier));
        }

        // Notification 선택시, MainActivity 실행
        Intent intent = new Intent(this, MainActivity.class);

        // 고유한 값을 사용하도록 하여 변동적으로 설정할 수 있도록 함
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)uniqueId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_CANCEL_CURRENT with a per-message request code gives every notification its own
        // intent.
        notificationBuilder.setContentIntent(pendingIntent);

        // Set Notification.Style
        notificationBuilder.setStyle(inboxStyle);

        // Set Notification Default
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        // Notification 표시
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The same ID as the request code above.
        notificationManager.notify((int)uniqueId, notificationBuilder.build());
    }
}
