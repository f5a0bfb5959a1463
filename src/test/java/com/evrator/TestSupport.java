package com.evrator;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evrator.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import br.com.medgrupo.medreader.R;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the replacement server on 127.0.0.1 (one port for the whole run, since UrlUtils reads
 * its address once), the launcher activity, and waiting for the app's background work.
 */
public class TestSupport {

	public static final String CPF = "11111111111";
	public static final String PASSWORD = "senha123";

	private static int port;
	private static StubServer server;

	/** Starts a fresh server (seed state) on the run's port and points the app at it. */
	public static StubServer startServer() throws IOException {
		stopServer();
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("medreader.baseUrl", "http://127.0.0.1:" + port);
		}
		server = StubServer.start(port);
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static ActivityController<MainActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		idle(15000);
		return controller;
	}

	/** Runs the main looper for the given app time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, letting background threads work (20 s at most). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	public static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Whether the login form has left the screen (Login.Wait moved on to the course chooser). */
	public static boolean atCourseChooser(MainActivity activity) {
		View cpf = activity.findViewById(R.id.login_cpf);
		return cpf == null || !cpf.isShown();
	}

	/** Logs in through the login form's own buttons and waits for the course chooser. */
	public static MainActivity login(String cpf, String password) {
		final MainActivity activity = launch().get();
		type(activity, R.id.login_cpf, cpf);
		click(activity, R.id.login_entrar);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.login_pwd).isShown();
			}
		});
		type(activity, R.id.login_pwd, password);
		click(activity, R.id.login_entrar);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return atCourseChooser(activity);
			}
		});
		return activity;
	}

	/** waitFor, tried up to the given number of times: for work that competes for the CPU (installing a book). */
	public static void waitFor(Callable<Boolean> condition, int tries) {
		for (int i = 1; ; i++) {
			try {
				waitFor(condition);
				return;
			} catch (AssertionError e) {
				if (i >= tries) {
					throw e;
				}
			}
		}
	}
}
