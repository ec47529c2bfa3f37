package kr.co.solrolor.util;

import android.os.Message;

/**
 * Receives the messages of a WeakRefHandler.
 */
public interface IOnHandlerMessage {
	void handleMessage(Message msg);
}
