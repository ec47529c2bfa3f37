/*
 * Runs on the IntentService worker thread, so the blocking token request stays off the main
 * thread. The generating broadcast is always sent first and the completion broadcast always last,
 * whether or not a token was obtained.
 */
package kr.co.solrolor.darkm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the GCM token and broadcasts it to MainActivity as registrationComplete with extra "token";
 * when the token can't be had, registrationComplete goes without one.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sent before the token request starts, so listeners learn that registration is under way
        // even while getToken blocks.
        broadcastManager.sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_GENERATING));

        Intent complete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        try {
            String token = InstanceID.getInstance(this).getToken(CommonUtilities.SENDER_ID, "GCM", null);
            CommonUtilities.logInfo("GCM Registration Token: " + token);
            complete.putExtra("token", token);
        } catch (IOException e) {
            CommonUtilities.logDebug("Failed to complete token refresh: " + e.getMessage());
        }
        // Sent on both paths. After an IOException the intent has no "token" extra, so reading
        // that extra from it yields null.
        broadcastManager.sendBroadcast(complete);
    }
}
