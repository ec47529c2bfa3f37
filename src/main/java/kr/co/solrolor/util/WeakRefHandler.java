package kr.co.solrolor.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main looper that holds its target weakly, so a pending message does not keep
 * the target alive; messages that arrive after the target is gone are dropped.
 */
public class WeakRefHandler extends Handler {
	private final WeakReference<IOnHandlerMessage> mTarget;

	public WeakRefHandler(IOnHandlerMessage target) {
		super(Looper.getMainLooper());
		mTarget = new WeakReference<IOnHandlerMessage>(target);
	}

	@Override
	public void handleMessage(Message msg) {
		IOnHandlerMessage target = mTarget.get();
		if (target != null)
			target.handleMessage(msg);
	}
}
