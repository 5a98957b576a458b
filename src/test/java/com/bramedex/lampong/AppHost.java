package com.bramedex.lampong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the Android system's part for the app's own services under Robolectric: each service is created once,
 * bindService is answered with that service's own binder, each started intent is delivered to its service, AsyncTasks
 * run as they are started, and MediaPlayer's shadow is told every data source holds a one-minute track.
 */
final class AppHost {
	/**
	 * One minute, so the total time reads "1:00" and the seek bar's maximum is 60000.
	 */
	static final int TRACK_MILLIS = 60000;
	private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
	private static int startId;

	static ActivityController<Audio262148> launch() {
		// Each launch starts with fresh service instances. startId keeps counting across launches.
		services.clear();
		// AsyncTasks run on the calling thread as soon as they are executed, so their results are
		// in place when settle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// Each action is registered on its own because the shadow matches bindService by intent.
		// Binding and started intents reach the same instance.
		bindable(AudioService.class, "com.bramedex.lampong.audio.action.START", "com.bramedex.lampong.audio.action.PLAY");
		bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(app(), Audio262148.class.getName());
		ActivityController<Audio262148> controller = Robolectric.buildActivity(Audio262148.class, launcher).setup();
		settle();
		return controller;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T)service;
	}

	private static void bindable(Class<? extends Service> serviceClass, String... actions) {
		for (String action : actions) {
			Intent intent = new Intent(action, null, app(), serviceClass);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), serviceClass), service(serviceClass).onBind(intent));
		}
	}

	/** Delivers started intents and runs the main and the services' loopers until nothing is left to do now. */
	static void settle() {
		// Capped at 100 rounds so work that keeps rescheduling itself cannot loop forever. After
		// the cap it returns quietly.
		for (int round = 0; round < 100; round++) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				busy = true;
				try {
					Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(serviceClass).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// A snapshot, so services created while idling do not change the map during iteration.
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					// An IntentService handles intents on its own looper, kept in mServiceLooper.
					// Idling that looper runs onHandleIntent.
					shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				}
			}
			// Pending main-thread work counts as busy, so another round picks up any intents it
			// starts.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy) {
				return;
			}
		}
	}
}
