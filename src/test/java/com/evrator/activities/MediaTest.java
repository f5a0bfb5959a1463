/*
 * Drives the media features against the local stub server: each test logs in through the login
 * form, then builds the gallery, video and popover screens directly with the intents or calls the
 * reader would use, waiting on the main looper for background work. Results are checked through
 * the views, the tracker's fields, the saved-votes preference and raw HTTP requests to the server.
 * The helpers page, clickRow and find walk a popover's ViewPager and its lists, and get reads a
 * whole reply body as text.
 */
package com.evrator.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrator.MedreaderApplication;
import com.evrator.TestSupport;
import com.evrator.activity.VideoActivity;
import com.evrator.beans.ThemeListItem;
import com.evrator.beans.Video;
import com.evrator.data.Apostila;
import com.evrator.util.UrlUtils;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.SurveyManager;
import com.evrator.utils.Util;
import com.evrator.views.AvaliacaoPopoverView;
import com.evrator.views.CompleteVoteView;
import com.evrator.views.ConfirmVoteView;
import com.evrator.views.EspecialidadeListView;
import com.evrator.views.GalleyView;
import com.evrator.views.ProductListView;
import com.evrator.views.SlideListView;
import com.evrator.views.VoteView;
import com.google.android.gms.analytics.Tracker;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.medgrupo.medreader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: photo gallery, videos, my slides, rating a class (and resending saved votes), analytics. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Before
	public void setUp() throws Exception {
		// newProcess comes first: it waits for the last test's background work and clears the
		// singletons before a fresh seeded server takes the run's port.
		TestSupport.newProcess();
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// The activity is ended before the server stops, so its fragments are released for the
		// next launch.
		TestSupport.end();
		TestSupport.stopServer();
	}

	@Test
	public void galleryLinkPagesThroughSignedPhotosWithAuthorAndComment() {
		MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		// as PDFReaderAct starts it for "#galeria=g1"
		Intent intent = new Intent(main, PhotoPagerGalleryActivity.class).putExtra("content_id", "g1");
		// Built directly rather than from the reader; the pager's adapter may still be unset right
		// after setup, hence the wait below.
		final PhotoPagerGalleryActivity gallery = Robolectric.buildActivity(PhotoPagerGalleryActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.photoPager);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null;
			}
		});
		assertEquals(3, pager.getAdapter().getCount());
		TextView author = (TextView) gallery.findViewById(R.id.text_view_title);
		TextView comment = (TextView) gallery.findViewById(R.id.text_view_subtitle);
		assertEquals("Prof. Paulo Souza", author.getText().toString());
		assertEquals("Radiografia de torax", comment.getText().toString());
		// Position 2 is the third of the three photos; the captions are read again at once, with
		// no idling, so they must change during setCurrentItem itself.
		pager.setCurrentItem(2);
		assertEquals("Profa. Marta Lima", author.getText().toString());
		assertEquals("Eletrocardiograma", comment.getText().toString());
		// the photo shown is the server's 320x240 image: it accepted the signed URL
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// photo finds the pager child whose photo view is tagged with position 2; its size
				// must be the server's image, not a placeholder.
				Drawable d = photo(pager, 2);
				return d != null && d.getIntrinsicWidth() == 320 && d.getIntrinsicHeight() == 240;
			}
		});
	}

	@Test
	public void videoLinksHandTheServersUrlToTheVideoView() {
		MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		String base = System.getProperty("medreader.baseUrl");
		// The played URI is the base URL plus a path built from the video type and id, e.g. base +
		// "/media/video/miolo-5001.mp4".
		assertEquals(base + "/media/video/miolo-5001.mp4", playedUrl(main, Video.VideoType.MIOLO, "5001"));
		assertEquals(base + "/media/video/questao-6001.mp4", playedUrl(main, Video.VideoType.QUESTAO, "6001"));
	}

	@Test
	public void mySlidesFromTheShelfOpenGalleryActivity() {
		final MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		// updateSlides at login filed the themes of the books the user may read
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SurveyManager.sizeAll(main) == 5;
			}
		});
		// MEDELETRO has no sub-specialties: its page opens the shelf itself
		View shelf = TestSupport.openShelf(main, "56", null).getView();
		View slides = shelf.findViewById(R.id.shelf_spinner_header_slides);
		assertTrue(slides.isEnabled());
		// Opens the slides popover; its pages are found below under the root view's viewPager.
		slides.performClick();
		ViewPager pager = (ViewPager) shelf.getRootView().findViewById(R.id.viewPager);
		// Each clickRow pushes the next page: product, specialty, sub-specialty, professor, then
		// the GalleyView of that theme.
		clickRow(page(pager, ProductListView.class), "MEDCURSO");
		clickRow(page(pager, EspecialidadeListView.class), "Clinica Medica");
		clickRow(page(pager, EspecialidadeListView.class), "Cardiologia");
		clickRow(page(pager, SlideListView.class), "Prof. Paulo Souza");
		GalleyView galley = (GalleyView) page(pager, GalleyView.class);
		ViewPager slidePager = (ViewPager) galley.getChildAt(0);
		TestSupport.idle(500);
		// The idle above lets the slide pager create its pages before the adapter count is
		// checked.
		assertEquals(3, slidePager.getAdapter().getCount());
		slidePager.getChildAt(0).findViewById(R.id.photoview).performClick();

		// Tapping a slide starts GalleryActivity carrying the chosen theme (9001) with all three
		// of its slides.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
		ThemeListItem item = (ThemeListItem) started.getSerializableExtra(GalleryActivity.EXTRA_ITEM);
		assertEquals(9001, (int) item.getTemaId());
		assertEquals(3, item.getSlides().size());

		// back to the products after choosing a specialty with sub-specialties: a theme of all the slides opens too
		View back = shelf.getRootView().findViewById(R.id.bt_back);
		// Steps back through the pages pushed above before taking the other path, through the
		// all-slides row of the product list.
		for (int i = 0; i < 3; i++) {
			back.performClick();
		}
		clickRow(page(pager, EspecialidadeListView.class), "Clinica Medica");
		back.performClick();
		back.performClick();
		clickRow(page(pager, ProductListView.class), main.getString(R.string.slides_todos));
		clickRow(page(pager, SlideListView.class), "Prof. Paulo Souza");
		assertNotNull(page(pager, GalleyView.class));
	}

	@Test
	public void galleryActivityShowsSlidesSavedOnlineWhenOffline() {
		final MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SurveyManager.sizeAll(main) == 5;
			}
		});
		ThemeListItem item = null;
		// The loop keeps the last theme with id 9005; if none matches, item stays null and the
		// intent carries no theme.
		for (ThemeListItem i : SurveyManager.getAll(main)) {
			if ((int) i.getTemaId() == 9005) {
				item = i;
			}
		}
		Intent intent = new Intent(main, GalleryActivity.class).putExtra(GalleryActivity.EXTRA_ITEM, item);
		final View online = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get().findViewById(R.id.photoview);
		// The screen name is set during setup, so it can be checked before the image loads; it
		// holds the theme id and slide index 0.
		assertEquals("slide_de_aula/tema/9005/slide/0", MedreaderApplication.getDefaultTracker(main).get("&cd"));
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) online).getDrawable() != null;
			}
		});
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device looks offline; the second activity must still show the
		// slide after only a 500 ms idle, from what the first one loaded online.
		shadowOf(cm).setActiveNetworkInfo(null);
		View offline = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get().findViewById(R.id.photoview);
		TestSupport.idle(500);
		assertNotNull(((ImageView) offline).getDrawable());
	}

	@Test
	public void ratingAClassSendsTheVoteAndEndsOnCompleteVoteView() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		ViewPager pager = openRating(main, "1605");
		VoteView vote = (VoteView) page(pager, VoteView.class);
		// Picks an option; the popover then moves to its ConfirmVoteView page.
		vote.findViewById(R.id.image_1_1).performClick();
		ConfirmVoteView confirm = (ConfirmVoteView) page(pager, ConfirmVoteView.class);
		((EditText) confirm.findViewById(R.id.editText)).setText("Muito boa");
		View button = confirm.findViewById(R.id.confirm_evaluate_button_confirm);
		assertTrue(button.isShown());
		button.performClick();
		ImageView chosen = (ImageView) page(pager, CompleteVoteView.class).findViewById(R.id.evaluate_completed_selected_option);
		// The completed page shows the drawable of the option chosen, checked by the resource it
		// was created from.
		assertEquals(R.drawable.ic_option_1, shadowOf(chosen.getDrawable()).getCreatedFromResId());
		final MainActivity activity = main;
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return evaluated(activity, "1605", 9004);
			}
		});
		// An empty saved-votes string means the vote was sent and nothing was kept for resending.
		assertEquals("", MyPreferences.getSavedVotes(main, ""));
	}

	@Test
	public void votesMadeWithTheServerDownAreKeptAndSentOnResume() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		// Both popovers are opened before the server stops; the 1601 popover starts at its
		// professor list, the 1605 one straight at a VoteView.
		ViewPager pager = openRating(main, "1601");
		ViewPager other = openRating(main, "1605");
		TestSupport.stopServer();
		clickRow(page(pager, SlideListView.class), "Prof. Paulo Souza");
		page(pager, VoteView.class).findViewById(R.id.image_2_2).performClick();
		ConfirmVoteView confirm = (ConfirmVoteView) page(pager, ConfirmVoteView.class);
		((EditText) confirm.findViewById(R.id.editText)).setText("Slides otimos");
		confirm.findViewById(R.id.confirm_evaluate_button_confirm).performClick();
		final MainActivity activity = main;
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// With no server the vote cannot be sent, so the app keeps it in the saved-votes
				// preference.
				return !MyPreferences.getSavedVotes(activity, "").isEmpty();
			}
		});
		// book-note-product-professor-theme-class-observation, each ending in ","
		assertEquals("1601-4-16-77-9001-501-Slides otimos,", MyPreferences.getSavedVotes(main, ""));
		// Even unsent, the vote moves the popover on to its GalleyView.
		assertNotNull(page(pager, GalleyView.class));

		// in the server's place, a gateway answers with a page that is not JSON
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), new URL(UrlUtils.getBaseUrl()).getPort()), 0);
		// A 502 with the 11-byte body "Bad Gateway"; the declared length matches the body written.
		gateway.createContext("/", ex -> { ex.sendResponseHeaders(502, 11); ex.getResponseBody().write("Bad Gateway".getBytes()); ex.close(); });
		gateway.start();
		page(other, VoteView.class).findViewById(R.id.image_1_1).performClick();
		page(other, ConfirmVoteView.class).findViewById(R.id.confirm_evaluate_button_confirm).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each saved vote ends in ",", and split drops the trailing empty string: "a,b,"
				// gives length 2, so this waits for the second vote to be kept.
				return MyPreferences.getSavedVotes(activity, "").split(",").length == 2;
			}
		});

		// The gateway must release the port before the stub server binds it again.
		gateway.stop(0);
		TestSupport.startServer();
		// A new MainActivity resends the saved votes; the wait ends once the preference is empty.
		final MainActivity resumed = TestSupport.launch().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MyPreferences.getSavedVotes(resumed, "").isEmpty();
			}
		});
		// The server must now report both themes as evaluated, so both kept votes reached it.
		assertTrue(evaluated(main, "1601", 9001));
		assertTrue(evaluated(main, "1605", 9004));
	}

	@Test
	public void analyticsGoThroughTheTrackerOfTrackerConfig() {
		MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		Tracker tracker = MedreaderApplication.getDefaultTracker(main);
		// The tracker id comes from the tracker configuration, not from code in this test.
		assertEquals("UA-00000000-0", tracker.get("&tid"));
		AnalyticsManager.sendPageView(main, "estante");
		AnalyticsManager.sendEvent(main, "estante", "ui", "meus_slides", null);
		// sendPageView sets the screen name; the event sent after it leaves "&cd" as "estante".
		assertEquals("estante", tracker.get("&cd"));
	}

	@Test
	public void mediaUrlSignatureIsCheckedByTheServer() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		String base = System.getProperty("medreader.baseUrl");
		// getMediaUrl adds the signature and expiry as query parameters to the plain media URL.
		String signed = UrlUtils.getMediaUrl(main, base + "/media/gallery/g1/1.png?v=1");
		assertTrue(get(signed).startsWith("\u0089PNG"));
		// the signature covers the path and the expiry
		assertTrue(get(signed.replace("/g1/1.png", "/g1/2.png")).contains("Assinatura invalida"));
		// The regex keeps only the expiry digits; adding 3600 moves the expiry without signing
		// again, and the server must refuse it.
		String expires = signed.replaceAll(".*&expires=([0-9]+).*", "$1");
		String later = String.valueOf(Long.parseLong(expires) + 3600);
		assertTrue(get(signed.replace("&expires=" + expires, "&expires=" + later)).contains("Assinatura invalida"));
	}

	// ------------------------------------------------------------------ helpers

	private static String playedUrl(MainActivity main, Video.VideoType type, String id) {
		// as PDFReaderAct.openVideo builds it for "#videomiolo=" / "#videoquestao="
		Video video = new Video();
		video.setType(type);
		video.setVideoId(id);
		Intent intent = new Intent(main, VideoActivity.class).putExtra("video", video)
				.putExtra("apostila", new Apostila("16", "1601"));
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		final VideoView view = (VideoView) activity.findViewById(R.id.videoView);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The video URI is set after setup, so the test waits for it rather than reading
				// it at once.
				return shadowOf(view).getVideoURIString() != null;
			}
		});
		return shadowOf(view).getVideoURIString();
	}

	/** As PDFReaderAct.showPopAvaliacao does for "#aval=<book>"; returns the popover's pager once it has a page. */
	private static ViewPager openRating(MainActivity main, String book) {
		// A full-screen RelativeLayout added over the activity's content hosts the popover, as the
		// reader's page view would.
		RelativeLayout root = new RelativeLayout(main);
		main.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout popView = (RelativeLayout) main.getLayoutInflater().inflate(R.layout.popover_avaliacao_view, root, false);
		AvaliacaoPopoverView popover = new AvaliacaoPopoverView(main, popView);
		popover.setApostilaId(book);
		// Shows the popover from a 10x10 rect at the top-left corner of the host.
		popover.showPopoverFromRectInViewGroup(root, new android.graphics.Rect(0, 0, 10, 10), 15, true);
		final ViewPager pager = (ViewPager) popView.findViewById(R.id.viewPager);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the pager's adapter has at least one page; the extra idle
				// lets that page be laid out.
				return pager.getAdapter().getCount() > 0;
			}
		});
		TestSupport.idle(500);
		return pager;
	}

	/** The newest page of the given type in a popover's pager (null if none). */
	private static View page(ViewPager pager, Class<?> type) {
		// The idle lets the pager add the page the last click asked for; the loop keeps the last
		// matching child, so the newest page of that type wins.
		TestSupport.idle(500);
		View found = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (type.isInstance(pager.getChildAt(i))) {
				found = pager.getChildAt(i);
			}
		}
		return found;
	}

	/** Taps the row of a page's list that shows the given text. */
	private static void clickRow(View page, String text) {
		// Uses the first ListView found depth-first in the page.
		ListView list = find(page, ListView.class).get(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter with no recycled view, so rows not laid out on
			// screen can be matched too.
			View row = list.getAdapter().getView(i, null, list);
			for (TextView t : find(row, TextView.class)) {
				if (text.equals(t.getText().toString())) {
					shadowOf(list).performItemClick(i);
					return;
				}
			}
		}
		// Fails the test when no row of the list shows the text.
		throw new AssertionError("no row " + text);
	}

	private static <T> List<T> find(View v, Class<T> type) {
		List<T> out = new ArrayList<T>();
		// The view itself is included, then its children depth-first in child order.
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return out;
	}

	private static Drawable photo(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View photo = pager.getChildAt(i).findViewById(R.id.photoViewItem);
			// Photos carry their pager position as an Integer tag, which this compares with the
			// position asked for.
			if (Integer.valueOf(position).equals(photo.getTag())) {
				return ((ImageView) photo).getDrawable();
			}
		}
		return null;
	}

	/** Whether the server's /survey/listinfo reports the theme of the book evaluated. */
	private static boolean evaluated(MainActivity main, String book, int theme) throws Exception {
		// Asks the server which of the book's themes are evaluated, using the device id, the test
		// CPF and the saved login token.
		JSONArray themes = new JSONObject(get(UrlUtils.getSurveyListInfo(Util.getDevice(main), TestSupport.CPF,
				"MEDREADERANDROID_PHONE", MyPreferences.getToken(main, ""), book))).getJSONArray("themes");
		for (int i = 0; i < themes.length(); i++) {
			if (themes.getJSONObject(i).getInt("ID") == theme) {
				// Reads TemaAvaliado from the first entry of the matching theme's Temas array.
				return themes.getJSONObject(i).getJSONArray("Temas").getJSONObject(0).getBoolean("TemaAvaliado");
			}
		}
		return false;
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection's getInputStream throws for error statuses, so callers only ever see
		// the bodies of successful replies.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		// ISO-8859-1 maps each byte to exactly one character, so binary bodies such as images
		// survive the decoding byte for byte.
		return new String(out.toByteArray(), "ISO-8859-1");
	}
}
