package com.velmevo.update;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

// Plays Android's host, the user and the Dart side, for the tests and the Launcher
final class Host {
	static final String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	// One external storage folder for the run, as StoragePaths keeps its folders for good
	static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "storage-" + System.nanoTime());

	static MainActivity start() {
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// The user's answer to the storage request that the activity waits on, as Android hands it back
	static void answerStorage(MainActivity activity, int grantResult) {
		if (grantResult == PackageManager.PERMISSION_GRANTED) {
			shadowOf(activity.getApplication()).grantPermissions(STORAGE_PERMISSION);
		}
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE_PERMISSION})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grantResult});
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
	}

	static void call(MainActivity activity, String method, Map<String, ?> arguments, MethodChannel.Result result) {
		activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
				.deliver("sales_assist_channel", new MethodCall(method, arguments), result);
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static <T extends View> T view(int id) {
		return popup().getContentView().findViewById(id);
	}

	// A text of the download popup; "" while none shows
	static String text(int id) {
		return popup() == null ? "" : ((TextView) view(id)).getText().toString();
	}

	private static class Exit extends SecurityException {
	}

	// Runs the action, then the main looper until done or 20 s; true when the app called System.exit
	static boolean run(Runnable action, BooleanSupplier done) throws InterruptedException {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new Exit();
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
			return false;
		} catch (RuntimeException e) {
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof Exit) {
					return true;
				}
			}
			throw e;
		} finally {
			System.setSecurityManager(null);
		}
	}
}
