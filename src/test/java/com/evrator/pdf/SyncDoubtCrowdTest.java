/*
 * Robolectric tests that drive MainActivity and PDFReaderAct against a StubServer to check four
 * flows: annotation sync and its pending alert, doubts sent and later answered, crowd items saved
 * and uploaded, and the crowd lists. Each test gets a fresh process and a running server from
 * setUp. Tests that restart the server store the new instance in the same field, so the polling
 * callbacks read whichever server is current. The helpers fake user input by dispatching
 * MotionEvents on the reader view, or by calling the activity's click handler, and then idle the
 * looper. The tests read results back from the stored annotation records, the view tree and the
 * server's JSON replies.
 */
package com.evrator.pdf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrator.MedreaderApplication;
import com.evrator.TestSupport;
import com.evrator.activities.MainActivity;
import com.evrator.data.Apostila;
import com.evrator.fragments.CrowdMenuFragment;
import com.evrator.fragments.CrowdTypeListFragment;
import com.evrator.http.ServerUrls;
import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.manager.AnnotationFileManager;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.model.Annotation;
import com.evrator.pdf.model.AnnotationDoubt;
import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.CrowdDetail;
import com.evrator.pdf.model.Item;
import com.evrator.pdf.model.MedListCrowdService;
import com.evrator.pdf.util.InstallManager;
import com.evrator.pdf.view.MedCrowdGalleryView;
import com.evrator.pdf.view.MedCrowdListView;
import com.evrator.pdf.view.MyCrowdListView;
import com.evrator.services.CrowdUploadTaskQueue;
import com.evrator.services.CrowdUploadTaskService;
import com.evrator.util.UserPreferences;
import com.evrator.utils.Decompress;
import com.evrator.utils.MyPreferences;
import com.evrator.views.AnnotationAlertView;
import com.evrator.views.PhotoViewer;
import com.daniel.lupianez.casares.PopoverView;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReaderAct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import br.com.medgrupo.medreader.R;
import stubserver.StubServer;

import static com.evrator.TestSupport.idle;
import static com.evrator.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: annotation sync and its alert, doubts, and crowd items, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SyncDoubtCrowdTest {

	/**
	 * Passed as a string to preferences and server queries; textCrowd and Crowd.getUid take the
	 * same book as the numbers 16 and 1601, so the two must stay in step.
	 */
	private static final String BOOK = "1601";

	/**
	 * Replaced whenever a test restarts the server; anonymous Callables read this field at call
	 * time, so they see the new instance.
	 */
	private StubServer server;
	private MainActivity main;
	private Apostila apostila;
	/**
	 * Kept so a test can pause, stop and destroy the reader and then open it again with
	 * startReader.
	 */
	private ActivityController<PDFReaderAct> reader;
	private PDFReaderAct act;

	@Before
	public void setUp() throws Exception {
		// The process reset runs before the server starts, so each test begins with no login,
		// books or queue left over from an earlier test.
		TestSupport.newProcess();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// TestSupport is ended before the server is stopped.
		TestSupport.end();
		TestSupport.stopServer();
	}

	@Test
	public void pendingAnnotationsAlertOnceThenBooksAndAudioAreSentWhenTheServerAnswers() throws Exception {
		// The server is stopped only after openBook, because the login and the book download both
		// need it.
		openBook();
		TestSupport.stopServer();
		// a note placed while the server is down
		click(R.id.bt_note);
		click(R.id.bt_vermelho);
		tap();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MyPreferences.bookIsPending(main, BOOK, false);
			}
		});
		// what the microphone recorded for an audio note
		final File audio = new File(apostila.getFilePath(main), "nota.m4a");
		// Only the file's name and location matter to the upload: the server is later checked for
		// the part "audio/nota.m4a".
		Files.write(audio.toPath(), "audio".getBytes(StandardCharsets.UTF_8));
		MyPreferences.setAudioIsPending(main, audio.getName(), true);

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(main.getWindow().getDecorView(), AnnotationAlertView.class) == 1;
			}
		});
		// Ten more seconds with the alert still shown must not add a second AnnotationAlertView,
		// which the next assert checks.
		idle(10000);
		assertEquals(1, count(main.getWindow().getDecorView(), AnnotationAlertView.class));

		server = TestSupport.startServer();
		// bt_sim is looked up in MainActivity's window, where the alert sits, not in the reader's
		// window.
		main.findViewById(R.id.bt_sim).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both pending flags must clear: the book's annotations and the audio file are
				// sent separately.
				return !MyPreferences.bookIsPending(main, BOOK, false) && !MyPreferences.audioIsPending(main, audio.getName(), false);
			}
		});
		// Uploads are keyed by CPF, product "16", book and part name; a null result means that
		// part never reached the server.
		assertNotNull(server.upload(TestSupport.CPF, "16", BOOK, "annots"));
		assertNotNull(server.upload(TestSupport.CPF, "16", BOOK, "audio/nota.m4a"));
		assertEquals(0, count(main.getWindow().getDecorView(), AnnotationAlertView.class));
	}

	@Test
	public void doubtIsSentAnsweredMarkedAndFaqShowsForThePage() throws Exception {
		openBook();
		// Page index 1 is the page that has one FAQ entry, so the counter reads "1" and the FAQ
		// list has one row.
		swipeToNextPage();
		final View faq = act.findViewById(R.id.relLayFaq);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return faq.findViewById(R.id.text_counter).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("1", ((TextView) faq.findViewById(R.id.text_counter)).getText().toString());
		assertEquals(1, ((ListView) faq.findViewById(R.id.listViewFaq)).getAdapter().getCount());

		// The first bt_doubt shows an intro with checkBoxDoubt; checking it and confirming with
		// rightButton keeps the intro away, as the assertNull after the second bt_doubt proves.
		click(R.id.bt_doubt);
		act.findViewById(R.id.checkBoxDoubt).performClick();
		click(R.id.rightButton);
		click(R.id.bt_doubt);
		assertNull(act.findViewById(R.id.checkBoxDoubt));
		// Two taps at the middle of the page come before the entry field is looked up; the text is
		// then sent with bt_ok.
		tap();
		tap();
		((EditText) act.findViewById(R.id.editTextEntry)).setText("Qual a dose inicial?");
		click(R.id.bt_ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.doubts(TestSupport.CPF, BOOK).contains("Qual a dose inicial?");
			}
		});
		// The uid comes from the server's JSON ("doubt" array, first element), because answerDoubt
		// needs the server's own id; it returns true when the answer is stored.
		String uid = new JSONObject(server.doubts(TestSupport.CPF, BOOK)).getJSONArray("doubt").getJSONObject(0).getString("uid");
		assertTrue(server.answerDoubt(uid, "Prof. Paulo Souza", "Comece com a menor dose."));

		// reopened on page 4, the reader fetches the answers and marks the doubt; then back to page 1
		for (int i = 0; i < 3; i++) {
			swipe(true);
		}
		reader.pause().stop().destroy();
		startReader();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// doubtRecord reads the records stored under page key "1". The wait ends once the
				// DOUBT record exists and has taken the colour 0xFF00FF00 after the answers are
				// fetched.
				return doubtRecord() != null && doubtRecord().getColor() == 0xFF00FF00;
			}
		});
		// Three backward swipes return from index 4 to index 1, where the rendered page is
		// inspected.
		for (int i = 0; i < 3; i++) {
			swipe(false);
		}
		assertEquals("Comece com a menor dose.", new AnnotationDoubt(doubtRecord()).getAnswer());
		// the page's own link is still there, and one doubt icon
		Page page = ((Document) ReflectionHelpers.getField(act, "m_doc")).GetPage(1);
		int links = 0, icons = 0;
		// Each annotation of type 2 counts toward links and each of type 13 toward icons; the
		// asserts expect exactly one of each.
		for (int i = 0; i < page.GetAnnotCount(); i++) {
			links += page.GetAnnot(i).GetType() == 2 ? 1 : 0;
			icons += page.GetAnnot(i).GetType() == 13 ? 1 : 0;
		}
		assertEquals(1, links);
		assertEquals(1, icons);

		// two more doubts on the page, answered in one update: each icon is redrawn in its own place
		for (float x : new float[] { 0.25f, 0.75f }) {
			click(R.id.bt_doubt);
			tap(x);
			tap(x);
			((EditText) act.findViewById(R.id.editTextEntry)).setText("Duvida " + x);
			click(R.id.bt_ok);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new JSONObject(server.doubts(TestSupport.CPF, BOOK)).getJSONArray("doubt").length() == 3;
			}
		});
		JSONArray doubts = new JSONObject(server.doubts(TestSupport.CPF, BOOK)).getJSONArray("doubt");
		// The loop starts at 1 because element 0 is the doubt answered earlier; this relies on the
		// server listing doubts in the order they were sent.
		for (int i = 1; i < 3; i++) {
			assertTrue(server.answerDoubt(doubts.getJSONObject(i).getString("uid"), "Prof. Paulo Souza", "Sim."));
		}
		reader.pause().stop().destroy();
		startReader();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The loop returns true only when every record on page "1" has the answered
				// colour, which includes both new doubts.
				for (Item item : GlobalManager.getInstance().getAnnotatinoManager().load().get("1")) {
					if (((Annotation) item).getColor() != 0xFF00FF00) {
						return false;
					}
				}
				return true;
			}
		});
		page = ((Document) ReflectionHelpers.getField(act, "m_doc")).GetPage(1);
		ArrayList<String> guids = new ArrayList<String>();
		for (int i = 0; i < page.GetAnnotCount(); i++) {
			if (page.GetAnnot(i).GetType() == 13) {
				// A guid is derived from each type-13 icon's rect. Every stored record's guid must
				// be in that list, so each redrawn icon sits where its own record says.
				guids.add(AnnotationFileManager.generateGuid(page.GetAnnot(i).GetRect()));
			}
		}
		assertEquals(3, guids.size());
		for (Item item : GlobalManager.getInstance().getAnnotatinoManager().load().get("1")) {
			assertTrue(guids.contains(item.getGuid()));
		}
	}

	@Test
	public void crowdTextAndPhotoAreSavedAndUploadedThroughTheQueueService() throws Exception {
		openBook();
		// As with doubts, the first bt_crowd shows an intro; checking its checkbox and confirming
		// with rightButtonCrowd lets the second bt_crowd go straight to placing the item.
		click(R.id.bt_crowd);
		act.findViewById(R.id.checkbox).performClick();
		click(R.id.rightButtonCrowd);
		click(R.id.bt_crowd);
		tap();
		tap();
		// After two taps on the page, the fragment in frameFrag must be the crowd menu.
		assertTrue(detailFragment() instanceof CrowdMenuFragment);

		// Row 2 is a text item. On the server it comes back as type 3, which is why detail(3) is
		// checked for "Resumo do capitulo".
		chooseType(2);
		((EditText) detailFragment().getView().findViewById(R.id.edittext)).setText("Resumo do capitulo");
		detailFragment().getView().findViewById(R.id.bt_confirmar).performClick();
		idle(500);

		chooseType(0);
		// The photo button starts an activity for a result; the test plays the gallery by writing
		// a file and answering with a content URI.
		detailFragment().getView().findViewById(R.id.imageBtnPhoto).performClick();
		byte[] photo = "foto-do-quadro".getBytes(StandardCharsets.UTF_8);
		File picked = new File(main.getCacheDir(), "quadro.jpg");
		Files.write(picked.toPath(), photo);
		PickProvider.path = picked.getAbsolutePath();
		Robolectric.setupContentProvider(PickProvider.class, "picker");
		// This is the intent started by imageBtnPhoto; it is passed back unchanged so
		// receiveResult matches it to the pending request.
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
		idle(500);
		((EditText) detailFragment().getView().findViewById(R.id.edittext)).setText("Quadro");
		detailFragment().getView().findViewById(R.id.bt_confirmar).performClick();
		idle(500);
		// Row 1 is video; on the server it appears as type 2, while the photo from row 0 appears
		// as type 1.
		chooseType(1);
		((EditText) detailFragment().getView().findViewById(R.id.edittext)).setText("Aula 3");
		detailFragment().getView().findViewById(R.id.bt_confirmar).performClick();
		idle(500);
		// the photo and the video, opened again from the menu and confirmed, keep their texts
		for (int row = 1; row <= 2; row++) {
			((ListView) detailFragment().getView().findViewById(R.id.listview)).performItemClick(null, row, 0);
			idle(500);
			detailFragment().getView().findViewById(R.id.bt_confirmar).performClick();
			idle(500);
		}

		// By this point the queue must have started a service intent; runUploadService fails the
		// test if it has not.
		runUploadService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The wait needs the photo detail's url to start with "http", meaning the file
				// itself was uploaded, and the text detail (type 3) to be present.
				return detail(1) != null && detail(1).optString("url").startsWith("http") && detail(3) != null;
			}
		});
		assertEquals("Resumo do capitulo", detail(3).getString("description"));
		assertEquals("Quadro", detail(1).getString("description"));
		assertEquals("Aula 3", detail(2).getString("description"));
		// The bytes fetched from the photo's url must equal those written to quadro.jpg, which
		// shows the picked file's content was uploaded.
		assertArrayEquals(photo, read(detail(1).getString("url")));
		// a tap outside the editor closes it, and the icon's record keeps the crowd's uid
		find(act.getWindow().getDecorView(), PopoverView.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		String coord = new JSONObject(server.crowds(TestSupport.CPF, BOOK)).getJSONArray("crowds").getJSONObject(0).getString("coord");
		// Crowd.getUid is given page 0 and the coord the server stored; the result must equal the
		// text of the first record on page "0".
		assertEquals(Crowd.getUid(16, 1601, 0, coord), ((Annotation) GlobalManager.getInstance().getAnnotatinoManager().load().get("0").get(0)).getText());
	}

	@Test
	public void myCrowdListGoesToTheItemsPage() throws Exception {
		openBook();
		swipeToNextPage();
		// The preference is saved before bt_crowd, and this test skips the checkbox steps used in
		// the crowd upload test, going straight to a tap on the page.
		MyPreferences.saveCrowdPreference(main, "crowd");
		click(R.id.bt_crowd);
		tap();
		// The crowd is placed on page index 1, and the swipe back to index 0 lets the list click
		// show a page change.
		swipe(false);
		assertEquals(0, AnnotationConfigManager.getInstance().getPageIndex());

		click(R.id.bt_mycrowdlist);
		MyCrowdListView list = (MyCrowdListView) find(act.getWindow().getDecorView(), MyCrowdListView.class);
		ListView listView = (ListView) list.findViewById(R.id.listview);
		// There are two adapter rows for the single crowd placed, and row 1 is the one whose click
		// moves the reader to page index 1 and closes the list.
		assertEquals(2, listView.getAdapter().getCount());
		listView.performItemClick(null, 1, 0);
		idle(500);
		assertEquals(1, AnnotationConfigManager.getInstance().getPageIndex());
		assertNull(find(act.getWindow().getDecorView(), MyCrowdListView.class));
	}

	@Test
	public void sharedCrowdListOpensGalleryAndPhotoViewer() throws Exception {
		// another student shares a photo on page 1
		post("/crowds/send/dev/22222222222/TKb7d20a9c4e81f63/MEDREADERANDROID", "{\"productId\":16,\"bookId\":1601,\"page\":1,"
				+ "\"coord\":\"100-200-32.0-32.0\",\"details\":[{\"publica\":true,\"type\":1,\"status\":1,\"description\":\"Esquema\","
				+ "\"url\":\"" + server.baseUrl() + "/media/capa/1601.png\"}]}");
		openBook();
		swipeToNextPage();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// serviceCrowd is private to the reader. The wait lasts until it has loaded the
				// shared crowd for the page reached by the swipe.
				MedListCrowdService crowds = ReflectionHelpers.getField(act, "serviceCrowd");
				return crowds != null && crowds.getCrowds().size() > 0;
			}
		});
		click(R.id.bt_medcrowdlist);
		ListView listView = (ListView) find(act.getWindow().getDecorView(), MedCrowdListView.class).findViewById(R.id.listview);
		// There are two rows for one shared crowd; row 1 opens the gallery.
		assertEquals(2, listView.getAdapter().getCount());
		listView.performItemClick(null, 1, 0);
		idle(1000);
		final MedCrowdGalleryView gallery = (MedCrowdGalleryView) find(act.getWindow().getDecorView(), MedCrowdGalleryView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The photo view becomes visible only after the image from the server has loaded,
				// so the text and tap checks wait for it.
				return gallery.findViewById(R.id.photoview).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Esquema", ((TextView) gallery.findViewById(R.id.textview)).getText().toString());
		View photo = gallery.findViewById(R.id.photoview);
		// DOWN then UP at the same point is a tap on the photo, which must add exactly one
		// PhotoViewer to the window.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(500);
		assertEquals(1, count(act.getWindow().getDecorView(), PhotoViewer.class));
		gallery.findViewById(R.id.bt_ok).performClick();
		idle(500);
		assertNull(find(act.getWindow().getDecorView(), MedCrowdGalleryView.class));
	}

	@Test
	public void queuedCrowdsWaitWhileTheServerIsDownAndGoInOrderWhenTheQueueReopens() throws Exception {
		// No book is opened here: the crowds are built in code, and only the login is needed
		// before the server goes down.
		main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		MedreaderApplication app = MedreaderApplication.getInstance();
		TestSupport.stopServer();
		Crowd first = textCrowd(app, "10-20-32.0-32.0", "primeiro");
		// a photo whose file is gone must not hold the queue, nor stop the service the next task runs in
		CrowdDetail lost = new CrowdDetail();
		lost.setType(CrowdDetail.IMAGE);
		first.addCrowdDetail(app, lost);
		first.save(app);
		first.upload(app);
		Crowd second = textCrowd(app, "30-40-32.0-32.0", "segundo");
		// This count is checked again after the offline service run; being unchanged shows that
		// failed tasks stay in the queue.
		assertEquals(4, app.getQueue().size());
		// The service runs with the server down until it stops itself; nothing may leave the
		// queue.
		final CrowdUploadTaskService offline = runUploadService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !offline.isRunning();
			}
		});
		assertEquals(4, app.getQueue().size());

		server = TestSupport.startServer();
		// Clearing the service intents left by the offline run means that runUploadService needs a
		// newly started service. Only the queue replacement on the next line can start it.
		shadowOf(app).clearStartedServices();
		app.setQueue(new CrowdUploadTaskQueue(app));
		final CrowdUploadTaskService online = runUploadService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The assert inside the wait fails at once if the service ever stops itself while
				// still running, which is the case the lost photo must not cause.
				assertTrue(!online.isRunning() || !shadowOf(online).isStoppedBySelf());
				return new JSONObject(server.crowds(TestSupport.CPF, BOOK)).getJSONArray("crowds").length() == 2;
			}
		});
		JSONArray crowds = new JSONObject(server.crowds(TestSupport.CPF, BOOK)).getJSONArray("crowds");
		// Server order must match queue order: the first crowd, even with its lost photo, lands
		// before the second.
		assertEquals(first.getCoord(), crowds.getJSONObject(0).getString("coord"));
		assertEquals(second.getCoord(), crowds.getJSONObject(1).getString("coord"));
		// The queue must drain to empty, which includes the task for the photo with no file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MedreaderApplication.getInstance().getQueue().size() == 0;
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in, downloads and installs the book from the shelf, and opens it in the reader. */
	private void openBook() throws Exception {
		// Product "16" and "101" are passed to downloadBook along with the book id; the same book
		// is then looked up to get its file paths.
		main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		TestSupport.downloadBook(main, "16", "101", BOOK);
		apostila = TestSupport.book(BOOK);
		startReader();
	}

	/** Opens the book from its cover, as ShelfFragment.openApostila starts the reader. */
	private void startReader() {
		reader = TestSupport.openReader(main, BOOK);
		// act is replaced each time the reader is reopened, so helpers always act on the current
		// activity.
		act = reader.get();
	}

	/** The Act's own click handler; the crowd and doubt buttons are hidden. */
	private void click(int id) {
		act.onClick(act.findViewById(id));
		// The half second of idling lets work that the click posted run before the next step.
		idle(500);
	}

	/** A tap at the middle of the reader view. */
	private void tap() {
		tap(0.5f);
	}

	/** A tap halfway down the reader view, at this fraction of its width. */
	private void tap(float across) {
		View v = act.findViewById(R.id.view);
		// The width fraction sets x and y is always half the height: on a 1000×1600 view,
		// tap(0.25f) lands at (250, 800).
		float x = v.getWidth() * across, y = v.getHeight() / 2f;
		// A DOWN and UP at the same point with the same time stamp reads as a tap, not as a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	private void swipeToNextPage() {
		swipe(true);
		// Valid only from page index 0, since it asserts that one forward swipe lands on index 1.
		assertEquals(1, AnnotationConfigManager.getInstance().getPageIndex());
	}

	private void swipe(boolean next) {
		View v = act.findViewById(R.id.view);
		// A forward swipe moves from 80% to 20% of the width and a backward one the other way: on
		// a 1000 px wide view, next goes from 800 to 200.
		float y = v.getHeight() / 2f, a = v.getWidth() * 0.8f, b = v.getWidth() * 0.2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, next ? a : b, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, next ? b : a, y, 0));
		idle(500);
	}

	private Fragment detailFragment() {
		// Both the crowd menu and the type list are shown in frameFrag; callers tell them apart
		// with instanceof.
		return act.getSupportFragmentManager().findFragmentById(R.id.frameFrag);
	}

	/** bt_add, then a row of the type list (0 photo, 1 video, 2 text, 3 audio). */
	private void chooseType(int row) {
		// bt_add swaps the crowd menu for the type list, and the row click then opens that type's
		// editor in the same frame.
		click(R.id.bt_add);
		assertTrue(detailFragment() instanceof CrowdTypeListFragment);
		((ListView) detailFragment().getView().findViewById(R.id.listview)).performItemClick(null, row, 0);
		idle(500);
	}

	/** The service the queue started, driven by Robolectric's service controller. */
	private CrowdUploadTaskService runUploadService() {
		// getNextStartedService removes the intent it returns, so two calls need two started
		// services; it returns null when there is none.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		// The service is created and sent one start command (flags 0, startId 1) with the intent
		// the app used; the running instance is returned for isRunning checks.
		return Robolectric.buildService(CrowdUploadTaskService.class, started).create().startCommand(0, 1).get();
	}

	/**
	 * Builds a public text crowd, saves it and queues its upload. The Crowd is returned so a test
	 * can compare its coord with the server's order.
	 */
	private Crowd textCrowd(Context context, String coord, String text) {
		Crowd crowd = new Crowd(16, 1601, 2, coord);
		CrowdDetail detail = new CrowdDetail();
		detail.setType(CrowdDetail.TEXT);
		detail.setPublica(true);
		detail.setDescription(text);
		crowd.addCrowdDetail(context, detail);
		crowd.save(context);
		crowd.upload(context);
		return crowd;
	}

	/** The detail of a type in the user's crowd on the server, or null. */
	private JSONObject detail(int type) throws Exception {
		// Only the first crowd on the server is searched, and the first detail whose type matches
		// is returned; with no crowds, or no such type, the result is null.
		JSONArray crowds = new JSONObject(server.crowds(TestSupport.CPF, BOOK)).getJSONArray("crowds");
		if (crowds.length() == 0) {
			return null;
		}
		JSONArray details = crowds.getJSONObject(0).getJSONArray("details");
		for (int i = 0; i < details.length(); i++) {
			if (details.getJSONObject(i).getInt("type") == type) {
				return details.getJSONObject(i);
			}
		}
		return null;
	}

	private Annotation doubtRecord() {
		// A page with no records gives null from the map, so an empty list is used and the method
		// returns null.
		ArrayList<Item> items = GlobalManager.getInstance().getAnnotatinoManager().load().get("1");
		for (Item item : items == null ? new ArrayList<Item>() : items) {
			if (((Annotation) item).getStateType() == AnnotationConfigManager.StateType.DOUBT) {
				return (Annotation) item;
			}
		}
		return null;
	}

	private static byte[] read(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private void post(String path, String json) throws Exception {
		// The connection posts a JSON body; reading its input stream sends the request and gets
		// the reply, which must contain "code":0.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(json.getBytes(StandardCharsets.UTF_8));
		out.close();
		assertTrue(new String(read(c.getInputStream()), StandardCharsets.UTF_8).contains("\"code\":0"));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The loop stops when read returns -1 at end of stream, and also if a read returns 0.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static View find(View v, Class<?> type) {
		// Searches depth first, the given view included, and returns the first match in child
		// order, or null.
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int count(View v, Class<?> type) {
		// Unlike find, this visits the whole tree, so a count above 1 shows a duplicate view.
		int n = type.isInstance(v) ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += count(((ViewGroup) v).getChildAt(i), type);
			}
		}
		return n;
	}

	/** The gallery's answer to ACTION_PICK: the DATA column of the picked item. */
	public static class PickProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets the path before
		 * the provider is set up and before the result is delivered.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row holding only the path: MatrixCursor rejects a row whose length differs from
			// its column count, so the projection must have exactly one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
