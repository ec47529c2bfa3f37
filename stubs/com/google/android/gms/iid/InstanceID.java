// Stand-in for Google's instance ID: it issues a random token once per install and sender and
// keeps it, so later calls return the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	/** Where the issued tokens are kept, so GcmPubSub can tell them from others. */
	public static final String PREFS = "InstanceID";

	private final SharedPreferences mPrefs;

	private InstanceID(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras)
			throws IOException {
		String key = authorizedEntity + "/" + scope;
		String token = mPrefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			if (!mPrefs.edit().putString(key, token).commit())
				throw new IOException("token not stored");
		}
		return token;
	}
}
