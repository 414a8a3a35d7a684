/*
 * Covers MainActivity's storage permission flow on start. Host.start creates the activity and
 * Host.answerStorage feeds back the user's answer. The rationale flag in the shadow PackageManager
 * decides which path the activity takes. Dialogs are read through ShadowAlertDialog and clicked,
 * then the main looper idles so posted handlers run.
 */
package com.velmevo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startHidesTheNavigationAndAsksForStorage() {
		MainActivity activity = Host.start();

		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
				activity.getWindow().getDecorView().getSystemUiVisibility());
		// 1024 is the request code the activity uses for storage.
		assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Host.STORAGE_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void startAfterARefusalExplainsBeforeAsking() {
		// Rationale set before start means an explaining dialog comes first, with no request yet.
		setRationale();
		MainActivity activity = Host.start();
		assertNull(shadowOf(activity).getLastRequestedPermission());

		clickPositive("确定");
		assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void grantedAnswerCallsTheWaitingCallback() {
		MainActivity activity = Host.start();
		// The start request is refused first, so the callback below belongs to a fresh request.
		Host.answerStorage(activity, PackageManager.PERMISSION_DENIED);
		List<String> answers = new ArrayList<>();
		activity.requestPermissions(activity, new String[] {Host.STORAGE_PERMISSION}, new MainActivity.PermissionCallback() {
			public void onGranted() {
				answers.add("granted");
			}

			public void onDenied() {
				answers.add("denied");
			}
		});
		// The callback waits for an answer and is not called during the request.
		assertEquals(List.of(), answers);

		Host.answerStorage(activity, PackageManager.PERMISSION_GRANTED);
		// The granted answer reaches the waiting callback once, and onDenied is never called.
		assertEquals(List.of("granted"), answers);
	}

	@Test
	public void refusedForGoodOpensTheSettingsOrFinishesWhenCancelled() {
		MainActivity activity = Host.start();
		// A refusal with no rationale counts as final and shows the dialog that leads to settings.
		Host.answerStorage(activity, PackageManager.PERMISSION_DENIED);

		clickPositive("去授权");
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.velmevo.update", settings.getDataString());
		assertFalse(activity.isFinishing());

		// A new activity is refused the same way, and its dialog is cancelled this time.
		Host.answerStorage(activity = Host.start(), PackageManager.PERMISSION_DENIED);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Cancel handlers are posted, so the looper must idle before finishing shows.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedButAskableFinishes() {
		MainActivity activity = Host.start();
		// Rationale set after start, so the refusal comes while asking again is still allowed.
		setRationale();
		Host.answerStorage(activity, PackageManager.PERMISSION_DENIED);
		assertTrue(activity.isFinishing());
	}

	private static void setRationale() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).setShouldShowRequestPermissionRationale(Host.STORAGE_PERMISSION, true);
	}

	private static void clickPositive(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(text, button.getText().toString());
		button.performClick();
		// The click's handler is posted and runs only when the looper idles.
		ShadowLooper.idleMainLooper();
	}
}
