package kr.co.solrolor.darkm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

/**
 * Topic 구독 요청을 위한 Helper 클래스
 *  각 Topic에 대하여 구독 및 구독 해제하는 기능을 제공함
 */
public class PubSubHelper {
    // GcmPubSub 인스턴스를 얻기 위한 Context
    private final Context mContext;

    /**
     * Constructor
     * @param context : GcmPubSub 인스턴스를 얻을 때 사용할 Context
     */
    public PubSubHelper(Context context) {
        mContext = context;
    }

    /**
     * Subscribe Request
     * @param topic 맨 앞에 "/topics/"가 붙을 Topic
     */
    public void subscribeTopic(final String instanceToken, final String topic) {
        // Each call runs on its own AsyncTask because GcmPubSub calls block on the network. The
        // caller gets no result back.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GcmPubSub pubSub = GcmPubSub.getInstance(mContext);

                    // Pass the bare topic name. For example, "news" is sent as "/topics/news". The
                    // null argument means no extra options.
                    pubSub.subscribe(instanceToken, "/topics/" + topic, null);
                    CommonUtilities.logDebug("subscribeTopics() - topic:" + topic);

                } catch (IOException e) {
                    // Failures are only logged, and nothing retries the request.
                    CommonUtilities.logDebug("subscribeTopics() - IOException error:" + e.getMessage());
                } catch (IllegalArgumentException e) {
                    CommonUtilities.logDebug("subscribeTopics() - IllegalArgumentException error:" +  e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Unsubscribe Request
     *
     * @param topic 맨 앞에 "/topics/"가 붙을 Topic
     */
    public void unsubscribeTopic(final String instanceToken, final String topic) {
        // Runs in the background like subscribeTopic, and its failures are likewise only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GcmPubSub pubSub = GcmPubSub.getInstance(mContext);
                    pubSub.unsubscribe(instanceToken, "/topics/" + topic);
                    CommonUtilities.logDebug("unsubscribeTopics() - topic:" + topic);
                } catch (IOException e) {
                    CommonUtilities.logDebug("subscribeTopics() - IOException error:" + e.getMessage());
                } catch (IllegalArgumentException e) {
                    CommonUtilities.logDebug("subscribeTopics() - IllegalArgumentException error:" + e.getMessage());
                }
                return null;
            }
        }.execute();
    }
}
