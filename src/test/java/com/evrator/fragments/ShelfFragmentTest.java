/*
 * Tests the book shelf that opens from a course and an area after a logged-in start. It covers the
 * shelf's list, year filter, status labels and cached covers, and downloading and installing
 * books. It also covers refusals for blocked or unreleased books and for parallel downloads,
 * opening a book in the reader together with the offline-login counter, and the details popover
 * with delete. Before each test, setUp starts a fresh process and a running stub server and logs
 * in the default test user; tearDown ends the process and stops the server. Helpers read a book
 * cell's label drawable, tap its cover and wait on Callable conditions, and some tests run the
 * queued download service themselves through runStartedService.
 */
package com.evrator.fragments;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrator.TestSupport;
import com.evrator.activities.MainActivity;
import com.evrator.data.Apostila;
import com.evrator.pdf.util.Config;
import com.evrator.pdf.util.InstallManager;
import com.evrator.util.FileManager;
import com.evrator.util.UserPreferences;
import com.evrator.utils.MyPreferences;
import com.evrator.views.AnnotationAlertView;
import com.evrator.views.DetailPopoverView;
import com.radaee.reader.PDFReaderAct;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import br.com.medgrupo.medreader.R;
import stubserver.Books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfFragmentTest {

	/**
	 * The activity returned by the login in setUp; tests use it throughout, except after recreate
	 * replaces it.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		TestSupport.startServer();
		activity = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
	}

	@After
	public void tearDown() {
		TestSupport.end();
		TestSupport.stopServer();
	}

	private int label(String bookId) {
		// The label is the layer image over the cover; Robolectric's shadow reports which drawable
		// resource built it, so tests compare the result with R.drawable ids.
		ImageView layer = (ImageView) TestSupport.bookCell(activity, bookId).findViewById(R.id.apostila_layer);
		return shadowOf(layer.getDrawable()).getCreatedFromResId();
	}

	private void tap(String bookId) {
		// Clicks the cover image; depending on the book's state this starts a download, opens the
		// reader or shows a toast.
		TestSupport.bookCell(activity, bookId).findViewById(R.id.apostila_image1).performClick();
	}

	private void waitFor(Callable<Boolean> condition) {
		// Lets the anonymous Callable conditions below reach the shared waiting helper under a
		// short name.
		TestSupport.waitFor(condition);
	}

	@Test
	public void courseAndAreaOpenTheShelfAndBackGoesUpOneLevel() {
		ShelfFragment shelf = TestSupport.openShelf(activity, "16", "101");
		assertEquals("MEDCURSO", ((TextView) shelf.getView().findViewById(R.id.shelf_spinner_header)).getText());
		// area 101's rows are its sub-specialties
		ListView rows = (ListView) shelf.getView().findViewById(R.id.shelf_listView);
		assertEquals("Cardiologia", ((TextView) rows.getChildAt(0).findViewById(R.id.shelf_list_tv)).getText());
		assertEquals("Pneumologia", ((TextView) rows.getChildAt(1).findViewById(R.id.shelf_list_tv)).getText());

		// The first back closes the shelf and shows the course pager on the MEDCURSO page; the
		// second back returns the pager to its first page without finishing the activity.
		activity.onBackPressed();
		TestSupport.idle(2000);
		assertNull(TestSupport.shelf(activity));
		CursosPagerFragment pager = activity.getCursos().getCursosPagerFragment();
		assertTrue(pager.isResumed());
		assertEquals(CursosPagerFragment.FRAGMENTS.MEDCURSO.fragNum, pager.getPager().getCurrentItem());

		activity.onBackPressed();
		TestSupport.idle(2000);
		assertEquals(0, pager.getPager().getCurrentItem());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shelfListsTheAreaBooksByYearWithLabelsAndCachedCovers() {
		TestSupport.openShelf(activity, "16", "101");
		ListView rows = (ListView) TestSupport.shelf(activity).getView().findViewById(R.id.shelf_listView);
		// Two rows, one for each of the area's two sub-specialties.
		assertEquals(2, rows.getAdapter().getCount());
		// the newest permitted year first: 2024 only
		assertNotNull(TestSupport.bookCell(activity, "1601"));
		assertNull(TestSupport.bookCell(activity, "1602"));

		// Choosing year index 0 widens the list to include 1602 to 1604, and each cell's label
		// reflects its state.
		TestSupport.chooseYear(activity, 0);
		assertNotNull(TestSupport.bookCell(activity, "1604"));
		assertEquals(R.drawable.label_baixar2x, label("1601"));
		assertEquals(R.drawable.label_naoliberada2x, label("1602"));
		assertEquals(R.drawable.label_baixar2x, label("1603"));

		// The cover is cached in the writable path under the MD5 of the book's cover value plus
		// ".jpg"; the wait ends once that file exists.
		final Apostila book = TestSupport.book("1601");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(FileManager.getWritablePath(activity, Config.md5(book.getCapa()) + ".jpg")).exists();
			}
		});
		// recreated on the shelf (a rotation), then back on the course page: annotation alerts still show
		activity.recreate();
		TestSupport.idle(2000);
		// recreate replaces the activity, so the new one is found through the shelf fragment's
		// host.
		MainActivity again = (MainActivity) MainActivity.FRAGMENTS.SHELF.getFragment().getActivity();
		again.onBackPressed();
		TestSupport.idle(2000);
		// The broadcast asks for annotation alerts; the view tagged "10" in the new window must be
		// an AnnotationAlertView.
		LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent("event_show_alert"));
		TestSupport.idle(1000);
		assertTrue(again.getWindow().getDecorView().findViewWithTag("10") instanceof AnnotationAlertView);
	}

	@Test
	public void downloadInstallsTheBookWithThumbnailsAndLabelsItRead() throws Exception {
		TestSupport.downloadBook(activity, "16", "101", "1601");
		Apostila book = TestSupport.book("1601");
		// Six thumbnails are expected, each named by the MD5 of the book id followed by the page
		// index, that is "16010" to "16015" hashed.
		for (int i = 0; i < 6; i++) {
			assertTrue(new File(book.getThumbnailFilePath(activity) + Config.md5("1601" + i)).exists());
		}
		assertEquals(1, UserPreferences.getDocumentInstalled(activity, "1601"));
		assertEquals(R.drawable.label_ler2x, label("1601"));
		// a download the network drops says so and frees its bar
		tap("1604");
		// The server stops after the tap but before the queued service runs, so the download fails
		// inside it; runStartedService returns true because a service was queued.
		TestSupport.stopServer();
		assertTrue(TestSupport.runStartedService());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !TestSupport.bookCell(activity, "1604").findViewById(R.id.apostila_progress_bar).isShown();
			}
		});
		assertEquals(activity.getString(R.string.med_erro_no_download), ShadowToast.getTextOfLatestToast());

		// installed again from a copy whose question-index link has no value
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDAnnotationLink link = new PDAnnotationLink();
		PDActionURI uri = new PDActionURI();
		// The question-index link is given an empty value, which is the case the install must get
		// through.
		uri.setURI("#indexques=");
		link.setAction(uri);
		link.setRectangle(new PDRectangle(50, 50, 200, 20));
		page.getAnnotations().add(link);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		pdf.save(plain);
		pdf.close();
		// The same key encrypts the copy and is passed to InstallManager, which needs it to read
		// the copy back.
		byte[] key = new byte[32];
		File copy = new File(activity.getFilesDir(), "copia");
		FileOutputStream out = new FileOutputStream(copy);
		out.write(Books.encrypt(plain.toByteArray(), key));
		out.close();
		// The flag is set to -1 first, so reading 1 afterwards shows that installSync itself
		// marked the book installed despite the empty link.
		UserPreferences.setDocumentInstalled(activity, "1601", -1);
		new InstallManager(activity, copy.getPath(), "1601", key, book).installSync();
		assertEquals(1, UserPreferences.getDocumentInstalled(activity, "1601"));
	}

	@Test
	public void blockedBookShowsItsMessageAndDownloadsNothing() {
		TestSupport.openShelf(activity, "16", "101");
		TestSupport.chooseYear(activity, 0);
		// Tapping a book that is not released only shows a toast: no service is queued and no file
		// is written.
		tap("1602");
		assertEquals(activity.getString(R.string.med_apostila_emproducao), ShadowToast.getTextOfLatestToast());
		assertFalse(TestSupport.runStartedService());
		assertFalse(new File(TestSupport.book("1602").getFilePath(activity)).exists());
	}

	@Test
	public void secondDownloadWhileOneRunsIsRefused() {
		TestSupport.openShelf(activity, "16", "101");
		TestSupport.chooseYear(activity, 0);
		// While 1601 downloads, a tap on another book hits the download limit, and a second tap on
		// 1601 reports the download already running.
		tap("1601");
		tap("1604");
		assertEquals(activity.getString(R.string.med_max_downloads_atingido), ShadowToast.getTextOfLatestToast());
		tap("1601");
		assertEquals(activity.getString(R.string.med_download_em_andamento), ShadowToast.getTextOfLatestToast());
		// back to the course page during the download and into the same area again: the bar is back
		activity.onBackPressed();
		// Leaving and re-entering the area rebuilds the cells, and 1601's bar must show again
		// because its download is still running.
		TestSupport.idle(2000);
		TestSupport.chooseCourse(activity, "16").getView().findViewById(R.id.curso_iv_logo).performClick();
		TestSupport.openShelf(activity, "16", "101");
		TestSupport.chooseYear(activity, 0);
		assertTrue(TestSupport.bookCell(activity, "1601").findViewById(R.id.apostila_progress_bar).isShown());
		// The three taps queued exactly one service: the first run returns true and the next finds
		// none.
		assertTrue(TestSupport.runStartedService());
		assertFalse(TestSupport.runStartedService());
		final File installed = new File(TestSupport.book("1601").getCompleteFilePath(activity));
		// The download is done once the complete file exists and the label has turned to read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return installed.exists() && label("1601") == R.drawable.label_ler2x;
			}
		});
	}

	@Test
	public void openingABookStartsTheReaderAndCountsTheLogin() {
		TestSupport.downloadBook(activity, "16", "101", "1601");
		tap("1601");
		// Tapping an installed book starts the reader with the book as a serializable extra and
		// raises the login counter from 0 to 1.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), started.getComponent().getClassName());
		assertEquals("1601", ((Apostila) started.getSerializableExtra("apostila")).getId());
		assertEquals("1", MyPreferences.getLoginNumber(activity, "0"));
		// the background login that follows resets the counter
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(MyPreferences.getLoginNumber(activity, "0"));
			}
		});
	}

	@Test
	public void afterFiftyOfflineOpeningsABookOpensOnlyAfterAnOnlineLogin() throws Exception {
		TestSupport.downloadBook(activity, "16", "101", "1601");
		// At 50 with the server down, the tap's login attempt fails with the connection-error
		// toast and no reader starts.
		MyPreferences.saveLoginNumber(activity, "50");
		TestSupport.stopServer();
		tap("1601");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(R.string.med_erro_de_conexao).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(activity).getNextStartedActivity());

		TestSupport.startServer();
		// Once the server is back, the tap logs in, resets the counter to 0 and starts the reader;
		// peek leaves the intent queued.
		tap("1601");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		assertEquals("0", MyPreferences.getLoginNumber(activity, "0"));
	}

	@Test
	public void bookNotYetReleasedDownloadsButDoesNotOpen() {
		TestSupport.downloadBook(activity, "16", "101", "1603");
		// The downloaded book shows the waiting label; tapping it gives the schedule toast and
		// starts no reader.
		assertEquals(R.drawable.label_aguardando2x, label("1603"));
		tap("1603");
		assertEquals(activity.getString(R.string.med_apostila_emcronograma), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void detailsShowTheTemasAndDeleteBringsBackDownload() {
		TestSupport.downloadBook(activity, "16", "101", "1601");
		// A long click opens the details popover inside the shelf's root view; its text view fills
		// in with the themes joined by commas once they arrive.
		TestSupport.bookCell(activity, "1601").findViewById(R.id.apostila_image1).performLongClick();
		final DetailPopoverView details = find((ViewGroup) TestSupport.shelf(activity).getView());
		final TextView temas = (TextView) details.findViewById(R.id.textview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Insuficiencia cardiaca,Arritmias,Valvopatias".equals(temas.getText().toString());
			}
		});

		// Delete removes the installed file and resets the installed flag to -1 at once; the label
		// returns to download only later, hence the wait.
		details.findViewById(R.id.bt_delete).performClick();
		assertFalse(new File(TestSupport.book("1601").getCompleteFilePath(activity)).exists());
		assertEquals(-1, UserPreferences.getDocumentInstalled(activity, "1601"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return label("1601") == R.drawable.label_baixar2x;
			}
		});
	}

	/**
	 * Searches only the group's direct children, not deeper views, and fails the test when no
	 * popover is among them.
	 */
	private static DetailPopoverView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof DetailPopoverView) {
				return (DetailPopoverView) child;
			}
		}
		throw new AssertionError("no details popover");
	}
}
