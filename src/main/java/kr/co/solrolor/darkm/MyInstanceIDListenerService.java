package kr.co.solrolor.darkm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Handles token refresh only by starting RegistrationIntentService, which also runs on the initial
 * token.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        CommonUtilities.logInfo("onTokenRefresh()");

        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
