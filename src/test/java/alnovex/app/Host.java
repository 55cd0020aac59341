/*
 * Drives services and the main looper under Robolectric so that tests can run code Android would
 * run asynchronously. runStartedServices takes each intent recorded by startService, and run
 * builds and creates its service by class name. handle gives the service the intent, and finish
 * drains an IntentService's private worker looper so that onHandleIntent has run before the next
 * step. Between steps, idle drains the main looper, which delivers the local broadcasts whose
 * receivers record collects into plain lists.
 */
package alnovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part under Robolectric: hands each started service its intent, as Android
 * would, and idles the main looper so that local broadcasts and posted callbacks arrive.
 */
final class Host {
	private Host() {
	}

	/** Runs every service that was started, and those they start, until none is left. */
	static void runStartedServices() throws Exception {
		// Idles first, so callbacks posted before this call can start services that the loop then
		// picks up.
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			run(intent);
			// Idling after each service lets its broadcasts reach receivers, which may start
			// further services that the next pass picks up.
			idle();
		}
	}

	/** Creates the intent's service and hands it the intent. */
	static Service run(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(type, intent).create().get();
		handle(service, intent);
		return service;
	}

	/** Hands the service an intent; an IntentService's worker thread has handled it on return. */
	static void handle(Service service, Intent intent) throws Exception {
		// Flags 0 marks a plain start rather than a redelivery or a retry.
		service.onStartCommand(intent, 0, 1);
		finish(service);
	}

	/** Waits until an IntentService's worker thread has handled every intent it was handed. */
	static void finish(Service service) throws Exception {
		if (service instanceof IntentService) {
			// The worker looper is a private field of IntentService, so it is read by reflection;
			// getDeclaredField throws if the field is absent.
			Field worker = IntentService.class.getDeclaredField("mServiceLooper");
			worker.setAccessible(true);
			shadowOf((Looper) worker.get(service)).idle();
		}
	}

	/** Returns the list that the local broadcasts of prefix + each name are added to, as they arrive. */
	static List<Intent> record(String prefix, String... names) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			idle();
		}
	}
}
