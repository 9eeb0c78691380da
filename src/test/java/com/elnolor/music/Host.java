/*
 * Sits between the app and Robolectric. The constructor resets shared state, moves AsyncTasks onto
 * counted real threads and registers AudioCacheService's binder. run() then loops until a pass
 * finds nothing to do or 30 seconds pass. Each pass idles the main looper, delivers recorded
 * service starts to one instance per class, drains each IntentService's worker looper and waits
 * for counted tasks. A test creates Host before starting the app so these hooks are in place.
 */
package com.elnolor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part that Robolectric leaves undone: it runs each service the app starts, one
 * instance a class as Android keeps it, and hands AudioCacheService to whoever binds it.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Insertion order fixes the order in which run drains IntentService loopers on each pass.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** The intent the app binds AudioCacheService with; Robolectric records it as a start too. */
	private final Intent bindIntent = new Intent(app, AudioCacheService.class);
	/** The app's AsyncTasks that have not ended yet. */
	private final AtomicInteger tasks = new AtomicInteger();
	/**
	 * Grows across all starts, so each onStartCommand gets a new id.
	 */
	private int startId;

	Host() {
		// Robolectric keeps static fields from one test to the next; each app gets its own
		// LocalBroadcastManager, as each process does on Android.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The app's AsyncTasks still run on threads of their own, and are counted so that run()
		// can wait for them.
		ExecutorService threads = Executors.newCachedThreadPool();
		// The count rises before the task is handed over, so run never sees zero while a task is
		// still waiting for a thread.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			threads.execute(() -> {
				try {
					task.run();
				} finally {
					// The count drops even when the task throws, so run doesn't wait on it until
					// the timeout.
					tasks.decrementAndGet();
				}
			});
		});
		// Creating AudioCacheService here makes the bound client and later starts share that one
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(bindIntent));
	}

	/** The running instance of the service class, created on first use. */
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		// The cast holds because each controller was built for its own key.
		return type.cast(controller.get());
	}

	/** Runs what the app starts, its services' work and its tasks, until all is done. */
	void run() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The 30-second limit ends the loop; on timeout run returns without failing.
		long end = System.currentTimeMillis() + 30000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			main.idle();
			busy = false;
			// busy is set after each intent handled, because a start may cause more work on the
			// next pass.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				// The service was already made and bound in the constructor, so this start is
				// skipped.
				if (intent.filterEquals(bindIntent)) {
					continue;
				}
				try {
					// The intent must name its component; its class name picks the instance or
					// creates it.
					service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			for (ServiceController<? extends Service> controller : services.values()) {
				// IntentService work runs on its own looper, which idling the main looper doesn't
				// advance.
				if (controller.get() instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					shadowOf(looper).idle();
				}
			}
			// Unfinished tasks keep the loop going with a 10 ms pause so their threads can post
			// results to the main looper.
			if (tasks.get() > 0) {
				busy = true;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Work posted to the main looper during this pass forces another.
			busy |= !main.isIdle();
		}
	}
}
