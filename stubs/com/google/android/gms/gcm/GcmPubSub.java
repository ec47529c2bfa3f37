// Stand-in for Google's topic subscriptions: it takes only tokens that InstanceID issued and
// topic names of the form /topics/name, and keeps the set of topics each token subscribed.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class GcmPubSub {
	private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");

	private final Context mContext;

	private GcmPubSub(Context context) {
		mContext = context;
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	public void subscribe(String token, String topic, Bundle extras) throws IOException {
		change(token, topic, true);
	}

	public void unsubscribe(String token, String topic) throws IOException {
		change(token, topic, false);
	}

	private void change(String token, String topic, boolean add) throws IOException {
		if (topic == null || !TOPIC.matcher(topic).matches())
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		// Google's library sends the subscription to the GCM server; this stub only checks tokens
		// stored locally by InstanceID and keeps topics in preferences.
		if (!mContext.getSharedPreferences(InstanceID.PREFS, Context.MODE_PRIVATE).getAll()
				.containsValue(token))
			throw new IOException("INVALID_PARAMETERS");
		SharedPreferences topics = mContext.getSharedPreferences("GcmPubSub", Context.MODE_PRIVATE);
		Set<String> set = new HashSet<String>(topics.getStringSet(token, new HashSet<String>()));
		if (add)
			set.add(topic);
		else
			set.remove(topic);
		topics.edit().putStringSet(token, set).commit();
	}
}
