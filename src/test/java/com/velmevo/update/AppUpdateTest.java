/*
 * Runs the update flow end to end against a local HttpServer that serves APK. Each test starts
 * MainActivity with storage granted and sends appUpdate over the channel. Host.run then drives the
 * main looper until a condition holds or the app calls System.exit. Results are read from the
 * popup's texts, the logged requests and the install intent that was started.
 */
package com.velmevo.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	/**
	 * Bytes vary along the file, so a resume at the wrong offset changes what assertInstalled
	 * compares.
	 */
	private static final byte[] APK = new byte[300_000];
	private static final int BTN1 = R.id.dialog_download_btn1;
	/**
	 * This holds back the second half of /stall-* responses. stop counts it down so that handler
	 * threads still waiting can end.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Server threads add to this while the test thread reads it, hence the copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private MainActivity activity;

	static {
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) (i / 7);
		}
	}

	@Before
	public void serveAndStart() throws IOException {
		// Port 0 takes a free port, which update reads back into the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		activity = Host.start();
		Host.answerStorage(activity, PackageManager.PERMISSION_GRANTED);
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	// /stall-*: the first half, the rest once released; /late-*: 404 the first time
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(path + " " + range);
		// The size check holds only for the test's first request, so a retry of the same path
		// succeeds.
		if (path.startsWith("/late-") && requests.size() == 1) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		// "bytes=150000-" loses its non-digits and gives 150000.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		// A resume from 150000 answers 206 with 300000 - 150000 = 150000 bytes; a full request
		// answers 200 with 300000.
		exchange.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.startsWith("/stall-") && range == null) {
				// from becomes 150000 here, so after release the last write sends the second half.
				out.write(APK, 0, from = APK.length / 2);
				out.flush();
				release.await();
			}
			out.write(APK, from, APK.length - from);
		} catch (InterruptedException | IOException e) {
			// the app stopped reading
		}
	}

	private boolean update(String name, BooleanSupplier until) throws InterruptedException {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
		// The result callback is ignored. The boolean is Host.run's exit flag, and with () ->
		// false it waits for exit or 20 s.
		return Host.run(() -> Host.call(activity, "appUpdate", Map.of("url", url), result -> { }), until);
	}

	private boolean click(int id, BooleanSupplier until) throws InterruptedException {
		return Host.run(() -> Host.view(id).performClick(), until);
	}

	private void assertInstalled(String name) throws IOException {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://com.velmevo.cn.fileprovider/external/" + name, intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(Host.STORAGE, name).toPath()));
	}

	@Test
	public void downloadsWithThePopupThenInstallsAndExits() throws Exception {
		// Exiting is expected right after the install intent starts.
		assertTrue(update("app-1.apk", () -> false));
		assertTrue(Host.popup().isShowing());
		assertEquals("已下载：100%", Host.text(R.id.dialog_download_content));
		assertEquals(100, ((ProgressBar) Host.view(R.id.dialog_download_progress)).getProgress());
		assertInstalled("app-1.apk");
	}

	@Test
	public void anApkAlreadyInStorageIsInstalledAtOnce() throws Exception {
		Files.write(new File(Host.STORAGE, "ready-1.apk").toPath(), APK);
		assertTrue(update("ready-1.apk", () -> false));
		assertInstalled("ready-1.apk");
		// A finished file in storage means no download at all.
		assertEquals(List.of(), requests);
	}

	@Test
	public void pauseThenGoOnResumesThePartFile() throws Exception {
		update("stall-1.apk", () -> Host.text(R.id.dialog_download_content).startsWith("已下载"));
		// With the response stalled at half, this click pauses the task.
		click(BTN1, () -> true);
		assertEquals("继续", Host.text(BTN1));
		release.countDown();

		assertTrue(click(BTN1, () -> false));
		assertInstalled("stall-1.apk");
		// The second request must carry the part file's size as its Range start.
		assertTrue(requests.toString(), requests.get(1).matches("/stall-1.apk bytes=[1-9]\\d*-"));
	}

	@Test
	public void cancelAndTheBackKeyExit() throws Exception {
		update("stall-2.apk", () -> Host.popup() != null && Host.popup().getContentView().isLaidOut());
		// The second button exits the app.
		assertTrue(click(R.id.dialog_download_btn2, () -> false));
		View content = Host.popup().getContentView();
		content.requestFocus();
		assertTrue(Host.run(() -> content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)), () -> false));
	}

	@Test
	public void aFailureShowsItsMessageAndUpgradeStartsAgain() throws Exception {
		// The first button reads this label again once the 404 has failed the download.
		update("late-1.apk", () -> Host.text(BTN1).equals("升级"));
		assertTrue(Host.text(R.id.dialog_download_content).contains("404"));

		assertTrue(click(BTN1, () -> false));
		assertInstalled("late-1.apk");
	}
}
