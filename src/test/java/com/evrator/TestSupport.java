package com.evrator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrator.data.Apostila;
import com.evrator.data.DataController;
import com.evrator.data.GrandeArea;
import com.evrator.download.DownloadTeste;
import com.evrator.fragments.CursoFragment;
import com.evrator.fragments.CursosPagerFragment;
import com.evrator.fragments.ShelfFragment;

import com.evrator.activities.MainActivity;
import com.radaee.reader.PDFReaderAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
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

	/**
	 * Each test is a new process for the app: Robolectric keeps static fields between tests, so the
	 * app's process-wide singletons (and the fragments MainActivity.FRAGMENTS keeps) are dropped here.
	 */
	public static void newProcess() throws Exception {
		// the last test's background work (Login.Wait, AsyncHttp) ends before its objects go
		final java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		});
		idle(5000);
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		java.lang.reflect.Field frag = MainActivity.FRAGMENTS.class.getDeclaredField("frag");
		frag.setAccessible(true);
		for (MainActivity.FRAGMENTS f : MainActivity.FRAGMENTS.values()) {
			frag.set(f, null);
		}
		String[][] singletons = { { "com.evrator.download.MyDownloadManager", "downloadManager" },
				{ "com.evrator.data.DataController", "dataController" }, { "com.evrator.utils.ApostilaManager", "instance" },
				{ "com.evrator.pdf.manager.GlobalManager", "instance" },
				{ "com.evrator.pdf.manager.AnnotationConfigManager", "instance" },
				{ "com.evrator.util.FontManager", "instance" }, { "com.evrator.MedreaderApplication", "mTracker" } };
		for (String[] singleton : singletons) {
			java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private static ActivityController<MainActivity> started;

	/** Starts MainActivity, ending the one this test started before (MainActivity.FRAGMENTS keeps its fragments across instances). */
	public static ActivityController<MainActivity> launch() {
		end();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = started = Robolectric.buildActivity(MainActivity.class, launcher).setup();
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

	/** Whether the login form has left the screen (Login.Wait moved on and LayerController.removeLogin took it away). */
	public static boolean atCourseChooser(MainActivity activity) {
		return activity.findViewById(R.id.login_cpf) == null;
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

	public static boolean shown(MainActivity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	/** The message of the latest AlertDialog shown (Login.showMessage and the login's other dialogs). */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void waitForDialog(final String message) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(dialogMessage());
			}
		});
	}

	/** The Cursos buttons by course id (produtoId). */
	private static final String[] COURSE_IDS = { "16", "17", "56", "14", "62", "53", "73" };
	private static final int[] COURSE_BUTTONS = { R.id.cursos_bt_medcurso, R.id.cursos_bt_med,
			R.id.cursos_bt_medeletro, R.id.cursos_bt_intensivao, R.id.cursos_bt_rac, R.id.cursos_bt_cpmed,
			R.id.cursos_bt_adaptamed };

	/**
	 * Runs the main looper until the condition holds, also stepping the course pager's scroll (a
	 * ViewPager scrolls in its draw pass, which Robolectric does not run).
	 */
	public static void waitForPager(final MainActivity activity, final Callable<Boolean> condition) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				activity.getCursos().getCursosPagerFragment().getPager().computeScroll();
				stepAnimations(activity.getWindow().getDecorView());
				return condition.call();
			}
		});
	}

	/** Steps the tree's view animations to the looper's clock, as each drawn frame would. */
	private static void stepAnimations(View view) {
		Animation animation = view.getAnimation();
		if (animation != null && !animation.hasEnded()) {
			if (!animation.isInitialized()) {
				animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
			}
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				stepAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE/NEGATIVE) of the latest AlertDialog. */
	public static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	/** Ends the MainActivity this test started (call it in @After), so the next start can show FRAGMENTS' fragments again. */
	public static void end() {
		if (started != null && started.get().getApplication() == RuntimeEnvironment.getApplication()) {
			started.pause().stop().destroy();
		}
		started = null;
	}

	/** Taps the course's Cursos button once the chooser takes taps; returns the course's page. */
	public static CursoFragment chooseCourse(final MainActivity activity, String produtoId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCursos().isEnabled();
			}
		});
		click(activity, COURSE_BUTTONS[java.util.Arrays.asList(COURSE_IDS).indexOf(produtoId)]);
		for (android.support.v4.app.Fragment f : activity.getCursos().getCursosPagerFragment().getChildFragmentManager()
				.getFragments()) {
			if (f instanceof CursoFragment && produtoId.equals(((CursoFragment) f).getProdutoId())) {
				return (CursoFragment) f;
			}
		}
		throw new AssertionError("no page for course " + produtoId);
	}

	public static ShelfFragment shelf(MainActivity activity) {
		return (ShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("SHELF");
	}

	/**
	 * Chooses the course, then the area in the course page's list (areaId null: a course without
	 * sub-specialties, whose logo opens the shelf itself), and waits for the shelf's books.
	 */
	public static ShelfFragment openShelf(final MainActivity activity, String produtoId, String areaId) {
		final CursoFragment course = chooseCourse(activity, produtoId);
		if (areaId != null) {
			waitForPager(activity, new Callable<Boolean>() {
				public Boolean call() {
					return course.getView().findViewById(R.id.curso_lv_grandes_areas).isShown();
				}
			});
			ListView areas = (ListView) course.getView().findViewById(R.id.curso_lv_grandes_areas);
			for (int i = 0; i < areas.getAdapter().getCount(); i++) {
				if (areaId.equals(((GrandeArea) areas.getAdapter().getItem(i)).getId())) {
					shadowOf(areas).performItemClick(i);
				}
			}
		}
		waitForPager(activity, new Callable<Boolean>() {
			public Boolean call() {
				ShelfFragment shelf = shelf(activity);
				return shelf != null && shelf.isResumed() && shelf.getView() != null
						&& ((ListView) shelf.getView().findViewById(R.id.shelf_listView)).getChildCount() > 0
						&& !shelf.getView().findViewById(R.id.shelf_progressBar).isShown();
			}
		});
		return shelf(activity);
	}

	/** Picks a row of the shelf's year dialog: 0 is "todos", then each year. */
	public static void chooseYear(MainActivity activity, int position) {
		click(activity, R.id.shelf_spinner_header_ano);
		ListView years = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
				.findViewById(R.id.ano_dialog_list);
		shadowOf(years).populateItems();
		shadowOf(years).performItemClick(position);
		idle(1000);
	}

	public static Apostila book(String bookId) {
		for (Apostila a : DataController.getInstance().getApostilas()) {
			if (a.getId().equals(bookId)) {
				return a;
			}
		}
		throw new AssertionError("no book " + bookId);
	}

	/** The shelf cell (apostila_ll1) of a book, found by its title; null when not shown. */
	public static View bookCell(MainActivity activity, String bookId) {
		return findCell(shelf(activity).getView(), book(bookId).getTitulo());
	}

	private static View findCell(View v, String title) {
		if (v.getId() == R.id.apostila_ll1 && v.isShown()
				&& title.equals(((TextView) v.findViewById(R.id.apostila_titel1)).getText().toString())) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findCell(((android.view.ViewGroup) v).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the next service the app started (Robolectric does not run started services). */
	public static boolean runStartedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started == null) {
			return false;
		}
		Robolectric.buildService(DownloadTeste.class, started).create().startCommand(0, 1);
		return true;
	}

	/**
	 * From the course chooser after login(...): opens the shelf of the course and area (null for a
	 * course without sub-specialties), shows all years, taps the book's cover, runs the download
	 * service it starts and waits until the book is installed (zip gone, progress hidden).
	 */
	public static ShelfFragment downloadBook(final MainActivity activity, String produtoId, String areaId,
			final String bookId) {
		openShelf(activity, produtoId, areaId);
		chooseYear(activity, 0);
		bookCell(activity, bookId).findViewById(R.id.apostila_image1).performClick();
		if (!runStartedService()) {
			throw new AssertionError("no download started for " + bookId);
		}
		final Apostila book = book(bookId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String dir = book.getFilePath(activity);
				View cell = bookCell(activity, bookId);
				return new File(dir + book.getFileName()).exists() && !new File(dir + book.getFileZipName()).exists()
						&& cell != null && !cell.findViewById(R.id.apostila_progress_bar).isShown();
			}
		});
		return shelf(activity);
	}

	/** Taps the installed book's cover as a reader would and starts the PDFReaderAct it asks for; waits for the page. */
	public static ActivityController<PDFReaderAct> openReader(MainActivity activity, String bookId) {
		bookCell(activity, bookId).findViewById(R.id.apostila_image1).performClick();
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (!PDFReaderAct.class.getName().equals(intent.getComponent().getClassName()));
		final ActivityController<PDFReaderAct> reader = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reader.get().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
		return reader;
	}
}
