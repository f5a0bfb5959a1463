/*
 * Robolectric tests of PDFReaderAct on a book downloaded from a StubServer. They cover opening,
 * including a wrong token that removes the book, paging and the toolbar, thumbnails, bookmarks,
 * markup, notes, audio notes, the annotation list, search and page links, plus plain unit checks
 * of guid generation, permission matching and link parsing. The touch helpers turn positions given
 * in PDF points into view pixels, assuming the page is fitted and centred, and dispatch them to
 * the PDFReader view. Popover helpers look for the popover as the last child of rootLayout, and
 * results are read from stored annotation records, the reader's page index and the server's
 * uploads.
 */
package com.radaee.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.daniel.lupianez.casares.PopoverView;

import com.evrator.TestSupport;
import com.evrator.activities.MainActivity;
import com.evrator.activities.PhotoPagerGalleryActivity;
import com.evrator.activity.VideoActivity;
import com.evrator.beans.Video;
import com.evrator.data.Apostila;
import com.evrator.constants.Permissions;
import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.manager.AnnotationConfigManager.ColorType;
import com.evrator.pdf.manager.AnnotationConfigManager.StateType;
import com.evrator.pdf.manager.AnnotationFileManager;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.model.Annotation;
import com.evrator.pdf.model.Item;
import com.evrator.pdf.util.AnnotationLink;
import com.evrator.pdf.util.AnnotationLink.LinkType;
import com.evrator.util.UserPreferences;
import com.evrator.utils.MyPreferences;
import com.evrator.views.AvaliacaoPopoverView;
import com.evrator.views.FaqRelativeLayout;
import com.radaee.util.PDFAES256CBCStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import br.com.medgrupo.medreader.R;
import stubserver.Books;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PDFReaderActTest {

	private static final String PRODUCT = "16";
	private static final String BOOK = "1601";

	/** Page size of the server's books (A4, PDF points), to turn PDF points into view pixels. */
	private static final float W = 595.27563f;
	private static final float H = 841.8898f;
	/** A point on the second body line of every page, and a blank point below the links. */
	private static final float TEXT_Y = 694;
	private static final float BLANK_X = 450;
	private static final float BLANK_Y = 250;

	private StubServer server;
	private MainActivity main;
	private Apostila apostila;
	private PDFReaderAct act;
	/**
	 * Taken from R.id.view on each open, so touch conversions use the current reader's size.
	 */
	private PDFReader reader;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.end();
		TestSupport.stopServer();
	}

	/** Logs in (all permissions) and downloads and installs the book from the shelf. */
	private void downloadBook() throws Exception {
		main = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		TestSupport.downloadBook(main, PRODUCT, "101", BOOK);
		apostila = TestSupport.book(BOOK);
	}

	/** Opens the book from its cover on the shelf, as ShelfFragment.openApostila starts the reader. */
	private ActivityController<PDFReaderAct> open() {
		ActivityController<PDFReaderAct> controller = TestSupport.openReader(main, BOOK);
		act = controller.get();
		reader = (PDFReader) act.findViewById(R.id.view);
		return controller;
	}

	private void touch(int action, float px, float py) {
		// The page is fitted whole and centred, and y is flipped because PDF points grow upward.
		// On a 1080×1920 view the scale is min(1.814, 2.281) = 1.814, the x offset is 0 and the y
		// offset is about 196.3, so (450, 250) maps to about (816, 1270).
		float scale = Math.min(reader.getWidth() / W, reader.getHeight() / H);
		float x = (reader.getWidth() - W * scale) / 2 + px * scale;
		float y = (reader.getHeight() - H * scale) / 2 + (H - py) * scale;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		reader.dispatchTouchEvent(event);
		// The event is recycled once dispatch returns, since the reader handles it synchronously.
		event.recycle();
	}

	/** A tap on the page at a point in PDF points. */
	private void tap(float px, float py) {
		touch(MotionEvent.ACTION_DOWN, px, py);
		touch(MotionEvent.ACTION_UP, px, py);
		TestSupport.idle(500);
	}

	private void drag(float px1, float py1, float px2, float py2) {
		touch(MotionEvent.ACTION_DOWN, px1, py1);
		// A MOVE at the midpoint and one at the end come before UP, so the reader sees motion and
		// treats it as a drag or selection, not a tap.
		touch(MotionEvent.ACTION_MOVE, (px1 + px2) / 2, (py1 + py2) / 2);
		touch(MotionEvent.ACTION_MOVE, px2, py2);
		touch(MotionEvent.ACTION_UP, px2, py2);
		TestSupport.idle(500);
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		TestSupport.idle(500);
	}

	/** The popover on screen (the last child of rootLayout), or null. */
	private View popover() {
		ViewGroup root = (ViewGroup) act.findViewById(R.id.rootLayout);
		// Fails with an exception if rootLayout has no children.
		View last = root.getChildAt(root.getChildCount() - 1);
		return last instanceof PopoverView ? last : null;
	}

	private void clickInPopover(int id) {
		popover().findViewById(id).performClick();
		TestSupport.idle(500);
	}

	private void clickRow(ListView list, int position) {
		// The row view is built from the adapter and the position is also passed as the id, so
		// handlers that use either one get the right row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestSupport.idle(500);
	}

	private int page() {
		return AnnotationConfigManager.getInstance().getPageIndex();
	}

	/** The records stored in the book's annots file for a page. */
	private ArrayList<Item> records(int pageno) {
		// Keys are page indexes as strings.
		ArrayList<Item> list = GlobalManager.getInstance().getAnnotatinoManager().load().get(String.valueOf(pageno));
		return list == null ? new ArrayList<Item>() : list;
	}

	private Annotation record(int pageno) {
		// Throws if the page has no records, so use it only after something is placed.
		return (Annotation) records(pageno).get(0);
	}

	private int color(ColorType type) {
		return AnnotationConfigManager.getInstance().getColorType(type);
	}

	/** Tool button, colour from the popover, then a drag over the second body line. */
	private void markup(int tool, int colour) {
		click(tool);
		clickInPopover(colour);
		// The drag from x 52 to x 140 runs along the second body line; a later tap at x 90, TEXT_Y
		// falls inside it.
		drag(52, TEXT_Y, 140, TEXT_Y);
	}

	/** Tool button, colour from the popover, then a tap on a blank part of the page. */
	private void icon(int tool, int colour) {
		click(tool);
		clickInPopover(colour);
		tap(BLANK_X, BLANK_Y);
	}

	private void waitForUpload(final String part) {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.upload(TestSupport.CPF, PRODUCT, BOOK, part) != null;
			}
		});
	}

	@Test
	public void openShowsFirstPageAndWrongKeyRemovesBook() throws Exception {
		downloadBook();
		ActivityController<PDFReaderAct> controller = open();
		// A positive scale shows that the page was laid out and rendered.
		assertTrue(reader.PDFGetScale() > 0);
		assertEquals(0, page());
		// the login reply grants every code; doubt and crowd stay hidden
		assertEquals(View.VISIBLE, act.findViewById(R.id.bt_highlight).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.bt_thumbnails).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.bt_doubt).getVisibility());
		controller.pause().stop().destroy();

		// Replacing both tokens makes the stored book undecryptable for this login, which is the
		// wrong-key case: the reader shows a dialog, deletes the book file and leaves the tools
		// without listeners.
		MyPreferences.saveToken(main, "outro");
		MyPreferences.saveToken2(main, "outro");
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(new File(apostila.getCompleteFilePath(main)).exists());
		TestSupport.idle(500);
		assertFalse(act.findViewById(R.id.bt_highlight).hasOnClickListeners());

		// the book stream reads a text of 21 or of 32 bytes back whole, and its last byte alone
		byte[] key = new byte[32];
		File file = new File(main.getFilesDir(), "stream");
		// Each text is encrypted with Books.encrypt and read back through PDFAES256CBCStream. 21
		// bytes ends partway through an AES block and 32 bytes fills exactly two.
		for (String text : new String[] { "Capitulo 1: Pediatria", "Capitulo 2: Cirurgia do trauma 1" }) {
			FileOutputStream out = new FileOutputStream(file);
			out.write(Books.encrypt(text.getBytes("UTF-8"), key));
			out.close();
			PDFAES256CBCStream stream = new PDFAES256CBCStream();
			assertTrue(stream.open(file.getPath(), key));
			byte[] all = new byte[stream.get_size()];
			// read must return exactly the text length, which means get_size reports the plain
			// size, without padding.
			assertEquals(text.length(), stream.read(all));
			assertEquals(text, new String(all, "UTF-8"));
			byte[] last = new byte[1];
			// Seeking to the last byte and reading one byte checks random access.
			stream.seek(text.length() - 1);
			assertEquals(1, stream.read(last));
			assertEquals(text.charAt(text.length() - 1), (char) last[0]);
		}
	}

	@Test
	public void pageThroughToggleToolbarAndStoreLastPage() throws Exception {
		downloadBook();
		ActivityController<PDFReaderAct> controller = open();
		ViewSwitcher header = (ViewSwitcher) act.findViewById(R.id.viewswitcherheader);
		// Taps on a blank point toggle the header switcher between child 1 and child 0.
		tap(BLANK_X, BLANK_Y);
		assertEquals(1, header.getDisplayedChild());
		tap(BLANK_X, BLANK_Y);
		assertEquals(0, header.getDisplayedChild());
		// Dragging from x 500 to x 100 goes to the next page, and the opposite direction goes
		// back.
		drag(500, 400, 100, 400);
		assertEquals(1, page());
		// page 1 has a FAQ entry: its panel closes to the handle, and dragging the handle down does not open it
		final FaqRelativeLayout faq = (FaqRelativeLayout) act.findViewById(R.id.relLayFaq);
		TestSupport.waitFor(() -> faq.findViewById(R.id.text_counter).isShown() && faq.getCurrentState() == FaqRelativeLayout.OpenState.CLOSED);
		View handle = act.findViewById(R.id.btHelp);
		long now = SystemClock.uptimeMillis();
		// Each pair is an action and a y value: the handle is pressed at 100 and moved down to
		// 160.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 160 }, { MotionEvent.ACTION_UP, 160 } }) {
			handle.dispatchTouchEvent(MotionEvent.obtain(now, now, e[0], 20, e[1], 0));
		}
		assertEquals(FaqRelativeLayout.OpenState.CLOSED, faq.getCurrentState());
		// The reader is sent to page index 2, and the drag back must land on index 1, which is
		// then the last page stored on destroy.
		reader.PDFGotoPage(2);
		drag(100, 400, 500, 400);
		assertEquals(1, page());
		controller.pause().stop().destroy();
		assertEquals(1, UserPreferences.getLastPage(main, BOOK));
		open();
		assertEquals(1, page());
	}

	@Test
	public void thumbnailsShowBookmarkBadgeAndTapGoesToPage() throws Exception {
		downloadBook();
		open();
		// Bookmark page 0 first, so its thumbnail shows the badge and page 1's does not.
		click(R.id.bt_marcador);
		click(R.id.bt_thumbnails);
		assertEquals(View.VISIBLE, act.findViewById(R.id.framelay).getVisibility());
		AdapterView<?> grid = (AdapterView<?>) act.findViewById(R.id.thumbgridview);
		// One cell per page of the book.
		assertEquals(6, grid.getAdapter().getCount());
		View cell0 = grid.getAdapter().getView(0, null, grid);
		View cell1 = grid.getAdapter().getView(1, null, grid);
		assertNotNull(((ImageView) cell0.findViewById(R.id.imagebutton)).getDrawable());
		assertEquals(View.VISIBLE, cell0.findViewById(R.id.bookmarkimg).getVisibility());
		assertEquals(View.GONE, cell1.findViewById(R.id.bookmarkimg).getVisibility());
		// The view passed is cell 1, but position 4 is what moves the reader to page index 4.
		grid.performItemClick(cell1, 4, 4);
		TestSupport.idle(500);
		assertEquals(4, page());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.framelay).getVisibility());
	}

	@Test
	public void bookmarkToggleStoresSendsAndListGoesToPage() throws Exception {
		downloadBook();
		open();
		click(R.id.bt_marcador);
		assertNotNull(GlobalManager.getInstance().getBookmarkManager().get(0));
		assertEquals(View.VISIBLE, act.findViewById(R.id.img_bookmark).getVisibility());
		// The first bookmark must be uploaded as the "books" part before the test goes on.
		waitForUpload("books");
		drag(500, 400, 100, 400);
		// Two toggles on page index 1 add and then remove a bookmark, so only page 0's stays for
		// the list; the local books file remains.
		click(R.id.bt_marcador);
		click(R.id.bt_marcador);
		assertNull(GlobalManager.getInstance().getBookmarkManager().get(1));
		assertTrue(new File(apostila.getFilePath(main) + "books").exists());

		click(R.id.bt_bookmarklist);
		ListView list = (ListView) popover().findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, 0);
		assertEquals(0, page());
	}

	@Test
	public void markupMadeFromSelectionThenTypeColourAndRemove() throws Exception {
		downloadBook();
		open();
		markup(R.id.bt_highlight, R.id.bt_amarelo);
		Annotation made = record(0);
		assertEquals(StateType.HIGHTLIGHT, made.getStateType());
		assertEquals(color(ColorType.YELLOW), made.getColor());
		waitForUpload("annots");

		// A tap inside the dragged span opens the markup's popover, where the type, colour or
		// removal is chosen.
		tap(90, TEXT_Y);
		clickInPopover(R.id.bt_type);
		clickInPopover(R.id.bt_sublinhado);
		assertEquals(StateType.UNDERLINE, record(0).getStateType());

		tap(90, TEXT_Y);
		clickInPopover(R.id.bt_color);
		clickInPopover(R.id.bt_change_verde);
		assertEquals(color(ColorType.GREEN), record(0).getColor());

		tap(90, TEXT_Y);
		clickInPopover(R.id.bt_remove);
		assertTrue(records(0).isEmpty());
	}

	@Test
	public void textNoteIsPlacedAndItsTextStored() throws Exception {
		downloadBook();
		open();
		icon(R.id.bt_note, R.id.bt_azul);
		assertEquals(StateType.NOTE, record(0).getStateType());
		// A second tap on the note's point opens its editor; the text is stored on bt_ok, and
		// bt_trash deletes the record.
		tap(BLANK_X, BLANK_Y);
		((EditText) popover().findViewById(R.id.edittext)).setText("revisar");
		clickInPopover(R.id.bt_ok);
		assertEquals("revisar", record(0).getText());
		tap(BLANK_X, BLANK_Y);
		clickInPopover(R.id.bt_trash);
		assertTrue(records(0).isEmpty());
	}

	@Test
	public void audioNoteRecordsToGuidFileAndMarksItForUpload() throws Exception {
		downloadBook();
		ActivityController<PDFReaderAct> controller = open();
		icon(R.id.bt_sound, R.id.bt_vermelho);
		Annotation sound = record(0);
		assertEquals(StateType.SOUND, sound.getStateType());
		tap(BLANK_X, BLANK_Y);
		// The audio file is named after the record's guid and kept in the book's folder, so each
		// note has its own file.
		String name = sound.getGuid() + ".m4a";
		String path = apostila.getFilePath(main) + name;
		// The shadow player is told the file lasts 3000 ms, which the popover shows as "0:03".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The first bt_rec starts recording and the second stops it; the file is written between
		// the two.
		clickInPopover(R.id.bt_rec);
		// the shadow recorder writes nothing: the recording is what it would have written
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[64]);
		out.close();
		clickInPopover(R.id.bt_rec);
		assertTrue(MyPreferences.audioIsPending(main, name, false));
		assertTrue(popover().findViewById(R.id.bt_play).isEnabled());
		assertEquals("0:03", ((TextView) popover().findViewById(R.id.txt_end)).getText().toString());
		// closed while it plays, the reader's playback timer stops
		clickInPopover(R.id.bt_play);
		controller.pause().stop().destroy();
		TestSupport.idle(1500);
	}

	@Test
	public void annotationListFiltersAndTapGoesToPage() throws Exception {
		downloadBook();
		open();
		// The note is placed on page index 1 and the highlight on index 0, so the list covers two
		// pages.
		drag(500, 400, 100, 400);
		icon(R.id.bt_note, R.id.bt_azul);
		drag(100, 400, 500, 400);
		markup(R.id.bt_highlight, R.id.bt_amarelo);

		click(R.id.bt_notelist);
		ListView list = (ListView) popover().findViewById(R.id.listview);
		// a header and the annotation for each page
		assertEquals(4, list.getAdapter().getCount());
		clickInPopover(R.id.bt_note);
		// With the note filter, only page 1's header and its note remain; adding the yellow colour
		// filter leaves nothing, and bt_todos brings the note back.
		assertEquals(2, list.getAdapter().getCount());
		clickInPopover(R.id.bt_amarelo);
		assertEquals(0, list.getAdapter().getCount());
		clickInPopover(R.id.bt_todos);
		assertEquals(2, list.getAdapter().getCount());
		clickInPopover(R.id.marcador_all);
		clickInPopover(R.id.bt_note);
		// Row 1 is the note under its header, so the click goes to page index 1.
		clickRow(list, 1);
		assertEquals(1, page());
	}

	@Test
	public void searchListsHitsAndTapGoesToPage() throws Exception {
		downloadBook();
		open();
		click(R.id.bt_busca);
		EditText edit = (EditText) popover().findViewById(R.id.edittext);
		// the user taps the field to type in it; Robolectric's activity reports the focus only as set
		shadowOf(act).setCurrentFocus(edit);
		// a second search at once replaces the first one's results
		edit.setText("Questoes");
		// Both searches start at once; only the second one's hits may be listed when the wait
		// ends.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		edit.setText("prognostico");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = (ListView) popover().findViewById(R.id.listview);
		final View progress = popover().findViewById(R.id.progressbar);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 6 && progress.getVisibility() == View.INVISIBLE;
			}
		});
		// After a further idle, the count is checked again to be sure no late results from the
		// first search were added.
		TestSupport.idle(500);
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getAdapter().getView(3, null, list);
		// Row 3 is labelled "Página 4" and the click goes to page index 3: labels count from 1.
		assertEquals("Página 4", ((TextView) row.findViewById(R.id.txt_page)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.txt_text)).getText().toString().contains("prognostico"));
		clickRow(list, 3);
		assertEquals(3, page());
		assertNull(popover());
	}

	@Test
	public void pageLinksGoToPagesAndOpenPopovers() throws Exception {
		downloadBook();
		open();
		// The same y holds a different link on each page, so each tap depends on the page the
		// previous tap reached.
		tap(100, 636); // #page=3
		assertEquals(2, page());
		tap(100, 636); // #page=1
		tap(100, 614); // #pagecom=1, comments start after page index 3
		assertEquals(3, page());
		tap(100, 614); // #page=1
		tap(100, 592); // #pageques=1, questions start after page index 5
		assertEquals(5, page());
		tap(100, 592); // #gab=
		assertEquals("Resposta correta: letra D", ((TextView) popover().findViewById(R.id.textview)).getText().toString());
		clickInPopover(R.id.bt_ok);
		tap(100, 614); // #pagecom=2
		assertEquals(4, page());
		tap(100, 636); // #page=1
		tap(100, 482); // #text=
		assertEquals("Nota do autor: revise este capitulo antes da prova", ((TextView) popover().findViewById(R.id.textview)).getText().toString());
	}

	@Test
	public void mediaLinksStartTheGalleryAndTheVideoAndOpenTheRating() throws Exception {
		downloadBook();
		open();
		tap(100, 570); // #galeria=
		Intent gallery = shadowOf(act).getNextStartedActivity();
		assertEquals(PhotoPagerGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertNotNull(gallery.getStringExtra("content_id"));
		tap(100, 548); // #videomiolo=
		Intent video = shadowOf(act).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(Video.VideoType.MIOLO, ((Video) video.getSerializableExtra("video")).getType());
		tap(100, 460); // #aval=
		assertTrue(popover() instanceof AvaliacaoPopoverView);
	}

	@Test
	public void videoLinkWithoutPermission13ShowsTheLock() throws Exception {
		// This login lacks reader permission 13, so the video link shows the lock message and
		// starts no activity.
		main = TestSupport.login("22222222222", "bruno2024");
		TestSupport.downloadBook(main, PRODUCT, "101", BOOK);
		open();
		tap(100, 548); // #videomiolo=
		assertEquals(act.getString(R.string.med_video_lock), TestSupport.dialogMessage());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void reopenedBookShowsAnnotationsAndBookmarks() throws Exception {
		downloadBook();
		ActivityController<PDFReaderAct> controller = open();
		markup(R.id.bt_highlight, R.id.bt_amarelo);
		icon(R.id.bt_note, R.id.bt_azul);
		tap(BLANK_X, BLANK_Y);
		((EditText) popover().findViewById(R.id.edittext)).setText("revisar");
		clickInPopover(R.id.bt_ok);
		click(R.id.bt_marcador);
		// The annotations and the bookmark are saved before the reader is destroyed; reopening
		// must show the badge, the note's text and the markup's popover.
		controller.pause().stop().destroy();

		open();
		assertEquals(View.VISIBLE, act.findViewById(R.id.img_bookmark).getVisibility());
		tap(BLANK_X, BLANK_Y);
		assertEquals("revisar", ((EditText) popover().findViewById(R.id.edittext)).getText().toString());
		clickInPopover(R.id.bt_ok);
		tap(90, TEXT_Y);
		assertNotNull(popover().findViewById(R.id.bt_type));
	}

	@Test
	public void guidTellsRectsApart() {
		float[] a = { 50.2f, 690, 140, 698 };
		float[] b = { 50.9f, 300, 80, 320 };
		// Equal rect values give equal guids even in different arrays.
		assertEquals(AnnotationFileManager.generateGuid(a), AnnotationFileManager.generateGuid(a.clone()));
		// same left edge, other rect: another guid (so two audio notes get two files)
		assertFalse(AnnotationFileManager.generateGuid(a).equals(AnnotationFileManager.generateGuid(b)));
		// An empty rect gives no guid.
		assertNull(AnnotationFileManager.generateGuid(new float[0]));
	}

	@Test
	public void readerPermissionMatchesWholeCodes() {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		// Codes match only whole: "3" fails although "13" contains it, and "14" fails although 1
		// and 4 are both granted.
		MyPreferences.savePermissionReader(ctx, "1-4-13");
		assertTrue(Permissions.hasReaderPermission(ctx, "1"));
		assertTrue(Permissions.hasReaderPermission(ctx, "13"));
		assertFalse(Permissions.hasReaderPermission(ctx, "3"));
		assertFalse(Permissions.hasReaderPermission(ctx, "14"));
		MyPreferences.savePermissionReader(ctx, "");
		assertFalse(Permissions.hasReaderPermission(ctx, "1"));
	}

	@Test
	public void annotationLinksParse() {
		AnnotationLink page = new AnnotationLink("#page=3");
		assertEquals(LinkType.PAGE, page.getType());
		assertEquals("3", page.getValue());
		// The keyword matches regardless of case, and text before the "#" is ignored.
		assertEquals(LinkType.PAGECOM, new AnnotationLink("doc#PAGECOM=2").getType());
		assertEquals("Resposta correta: letra B", new AnnotationLink("#gab=Resposta correta: letra B").getValue());
		assertEquals(LinkType.TEXT, new AnnotationLink("#text=nota").getType());
		// An empty value, a missing "#" or an unknown keyword all give NONE.
		assertEquals(LinkType.NONE, new AnnotationLink("#page=").getType());
		assertEquals(LinkType.NONE, new AnnotationLink("page=2").getType());
		assertEquals(LinkType.NONE, new AnnotationLink("#outro=2").getType());
		assertTrue(AnnotationLink.isTypeOf("#indexques=5", LinkType.INDEXQUES));
		assertFalse(AnnotationLink.isTypeOf("#indexques=5", LinkType.INDEXCOM));
		assertTrue(AnnotationLink.isTypeOf("#gab=B", LinkType.ANSWER));
		assertFalse(AnnotationLink.isTypeOf("#page=3", LinkType.TEXT));
	}
}
