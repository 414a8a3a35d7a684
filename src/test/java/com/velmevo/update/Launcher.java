/*
 * launch turns system properties into channel arguments and sends the call. It then uses report as
 * Host.run's done condition, so report runs between looper steps. report prints started intents,
 * each new popup state and each result. It also builds any started activity of the app's own
 * package, such as the WeChat answer, so that answer reaches the call.
 */
package com.velmevo.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start in its host: opens MainActivity, grants storage, sends the channel call that -Dcall names
// (appUpdate with -Durl, alipay with -Dstr, wxpay with its map's entries) and prints what comes of it
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * This is filled by Result.success; report prints and clears it on each pass.
	 */
	private final List<Object> results = new ArrayList<>();
	private MainActivity activity;
	/**
	 * This is the last popup line printed, so an unchanged state prints once.
	 */
	private String shown = "";

	@Test
	public void launch() throws Exception {
		activity = Host.start();
		System.out.println("started " + activity.getComponentName().flattenToShortString());
		Host.answerStorage(activity, PackageManager.PERMISSION_GRANTED);
		String method = System.getProperty("call", "");
		Map<String, Object> arguments = new HashMap<>();
		Map<String, String> obj = new HashMap<>();
		for (String key : new String[] {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "package", "sign"}) {
			obj.put(key, System.getProperty(key, ""));
		}
		arguments.put("url", System.getProperty("url", ""));
		arguments.put("str", System.getProperty("str", ""));
		arguments.put("obj", obj);
		// True only when the app called System.exit; report runs once more to print the final
		// state.
		if (Host.run(() -> Host.call(activity, method, arguments, results::add), this::report)) {
			report();
			System.out.println("the app exited (System.exit)");
		}
	}

	// Prints what has changed; true once the call has ended
	private boolean report() {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started activity: " + intent.getAction() + " " + intent.getComponent() + " "
					+ intent.getDataString() + " " + intent.getType() + " " + intent.getExtras());
			// Only the app's own activities are built; others are just printed.
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
				try {
					Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Host.text gives "" while no popup shows, so a run with no popup never ends on the
		// button.
		String button = Host.text(R.id.dialog_download_btn1);
		if (Host.popup() != null) {
			String text = "popup: " + Host.text(R.id.dialog_download_content) + " | progress "
					+ ((ProgressBar) Host.view(R.id.dialog_download_progress)).getProgress() + " | " + button;
			if (!text.equals(shown)) {
				System.out.println(shown = text);
			}
		}
		for (Object result : results) {
			System.out.println("result: " + result);
		}
		// A call ends with a result, or when a failed download puts the first button back to its
		// start label.
		boolean ended = !results.isEmpty() || button.equals("升级");
		results.clear();
		return ended;
	}
}
