// Small stand-in for the Android support library class android.support.v4.content.LocalBroadcastManager (not served here).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// The support library creates its single instance once. This stub makes a new one whenever
		// the application context changes, such as when Robolectric starts a new application for
		// each test.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	public synchronized boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(context.getContentResolver());
		boolean sent = false;
		for (int i = 0; i < receivers.size(); i++) {
			if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
					intent.getCategories(), "LocalBroadcastManager") >= 0) {
				final BroadcastReceiver receiver = receivers.get(i);
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (LocalBroadcastManager.this) {
							if (!receivers.contains(receiver)) {
								return;
							}
						}
						receiver.onReceive(context, intent);
					}
				});
				sent = true;
			}
		}
		return sent;
	}
}
