/*
 * Drives MainActivity's login screen under Robolectric against a stub server. It covers an empty
 * or unknown CPF, registering a first password, password and visitor login, forgotten and changed
 * passwords, device authorisation, payment default, offline login and auto-login. Before each
 * test, setUp starts a fresh process and a running server, and tearDown ends the process and stops
 * the server. Some tests stop the server partway through to simulate an offline start, and start
 * it again when they need it. Results are read from visible views, the latest dialog, stored
 * preferences and, for the default case, what the server recorded.
 */
package com.evrator.controllers;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evrator.TestSupport;
import com.evrator.activities.MainActivity;
import com.evrator.constants.Constants;
import com.evrator.utils.MyPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.medgrupo.medreader.R;
import stubserver.StubServer;

import static com.evrator.TestSupport.atCourseChooser;
import static com.evrator.TestSupport.click;
import static com.evrator.TestSupport.clickDialog;
import static com.evrator.TestSupport.dialogMessage;
import static com.evrator.TestSupport.shown;
import static com.evrator.TestSupport.type;
import static com.evrator.TestSupport.waitFor;
import static com.evrator.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The Login jobs of MainActivity's first screen against the replacement server (seed users in stubs/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Handle returned by startServer in setUp, kept so a test can ask the server what it recorded,
	 * such as whether a default acceptance arrived.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The process is reset before the server starts, so each test gets its own starting state.
		TestSupport.newProcess();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.end();
		TestSupport.stopServer();
	}

	/** Types the CPF, presses "entrar" and waits for the password form. */
	private static MainActivity toPasswordForm(final MainActivity a, String cpf) {
		type(a, R.id.login_cpf, cpf);
		click(a, R.id.login_entrar);
		waitFor(() -> shown(a, R.id.login_pwd));
		// Returns only after the password field is shown, so callers can type into it at once; the
		// same activity comes back so the call can wrap launch().
		return a;
	}

	/**
	 * Types the password and presses the same "entrar" button used for the CPF; the caller waits
	 * for whatever follows, a dialog or the course chooser.
	 */
	private static void enter(final MainActivity a, String password) {
		type(a, R.id.login_pwd, password);
		click(a, R.id.login_entrar);
	}

	@Test
	public void cpfCheckShowsMessageOrRegisterOrPasswordForm() {
		final MainActivity a = TestSupport.launch().get();
		// With an empty CPF, a dialog appears and the "entrar" button stays on screen.
		click(a, R.id.login_entrar);
		assertEquals("Por favor, digite seu CPF ou PASSAPORTE", dialogMessage());
		assertTrue(shown(a, R.id.login_entrar));

		// A CPF the server does not know gives an error dialog, keeps the visitor button offered
		// and shows no password field.
		type(a, R.id.login_cpf, "12345678900");
		click(a, R.id.login_entrar);
		waitForDialog("CPF ou passaporte nao encontrado.");
		assertTrue(shown(a, R.id.login_souVisitante));
		assertFalse(shown(a, R.id.login_pwd));

		// A CPF with no password yet leads to the register form, recognised by its confirmation
		// field.
		type(a, R.id.login_cpf, "55555555555");
		click(a, R.id.login_entrar);
		waitFor(() -> shown(a, R.id.login_pwd_confirm));

		// The known CPF gives the plain password form, so the confirmation field must be hidden
		// again after the register form.
		toPasswordForm(a, TestSupport.CPF);
		assertFalse(shown(a, R.id.login_pwd_confirm));
	}

	@Test
	public void passwordLoginStoresSessionAndReachesCourseChooser() {
		final MainActivity a = toPasswordForm(TestSupport.launch().get(), TestSupport.CPF);
		// A wrong password shows a dialog and leaves the user on the password form.
		enter(a, "errada");
		waitForDialog("Senha incorreta.");
		assertTrue(shown(a, R.id.login_pwd));

		enter(a, TestSupport.PASSWORD);
		waitFor(() -> atCourseChooser(a));
		// Each value stored after the successful login comes from the server's login response for
		// this user.
		assertEquals("TKa1f4c9e27b60d35", MyPreferences.getToken(a, ""));
		assertEquals("TKa2b83e0f51c94a7", MyPreferences.getToken2(a, ""));
		assertEquals(TestSupport.CPF, MyPreferences.getCPF(a, ""));
		assertEquals("ACana01", MyPreferences.getAccess(a, ""));
		assertEquals("SCa9e1d07c", MyPreferences.getSecret(a, ""));
		assertEquals("1-2-3-4-5-6-7-8-9-10-11-12-13-14-15-16-17-18-19-20-21-22-23", MyPreferences.getPermissionReader(a, ""));
		// A fresh online login leaves the offline-login counter at zero and switches auto-login
		// on.
		assertEquals("0", MyPreferences.getLoginNumber(a, ""));
		assertTrue(MyPreferences.getAutoLogin(a, false));
		// The whole login response is kept; here it is recognised by its books key.
		assertTrue(MyPreferences.getLoginData(a, "").contains("\"Apostilas\""));
		// The token that getToken returns must not appear verbatim under the raw "TOKEN" key, so
		// its stored form differs from the value getToken returns.
		assertFalse(MyPreferences.getString(a, "TOKEN", "").contains("TKa1f4c9e27b60d35"));
	}

	@Test
	public void visitorReachesCourseChooser() {
		final MainActivity a = TestSupport.launch().get();
		click(a, R.id.login_souVisitante);
		waitFor(() -> atCourseChooser(a));
		// The visitor session stores the visitor constant in place of a CPF.
		assertEquals(Constants.VISITANTE, MyPreferences.getCPF(a, ""));
		// opening a book logs the stored visitor in again in the background
		TestSupport.downloadBook(a, "16", "101", "1601");
		TestSupport.bookCell(a, "1601").findViewById(R.id.apostila_image1).performClick();
		// The background login is seen when the counter, raised by opening the book, drops back to
		// zero.
		waitFor(() -> "0".equals(MyPreferences.getLoginNumber(a, "")));
	}

	@Test
	public void registerPasswordThenEnter() {
		final MainActivity a = TestSupport.launch().get();
		type(a, R.id.login_cpf, "55555555555");
		click(a, R.id.login_entrar);
		// The register dialog comes first; both password fields then get the same new password.
		waitForDialog("Cadastre sua senha para continuar.");
		type(a, R.id.login_pwd, "nova123");
		type(a, R.id.login_pwd_confirm, "nova123");
		click(a, R.id.login_entrar);
		waitFor(() -> atCourseChooser(a));
		// This token comes from the register response and differs from the one the password login
		// stores.
		assertEquals("TKe4b91d7a26c0f58", MyPreferences.getToken(a, ""));
	}

	@Test
	public void forgotAndChangePassword() {
		final MainActivity a = toPasswordForm(TestSupport.launch().get(), TestSupport.CPF);
		// Forgot-password asks for confirmation first; the e-mail message only arrives after the
		// positive button.
		click(a, R.id.bt_forgotpwd);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitForDialog("Enviamos um e-mail com as instrucoes para cadastrar uma nova senha.");

		click(a, R.id.bt_changepwd);
		// On the change-password form, the CPF field takes the current password and both password
		// fields take the new one.
		type(a, R.id.login_cpf, TestSupport.PASSWORD);
		type(a, R.id.login_pwd, "nova456");
		type(a, R.id.login_pwd_confirm, "nova456");
		click(a, R.id.login_entrar);
		waitForDialog("Senha alterada com sucesso.");
		// The new password then logs in.
		enter(a, "nova456");
		waitFor(() -> atCourseChooser(a));
	}

	@Test
	public void newDeviceIsAuthorisedAndLoginContinues() throws Exception {
		final MainActivity a = toPasswordForm(TestSupport.launch().get(), "66666666666");
		enter(a, "fabio123");
		waitForDialog("Sua conta esta autorizada em outro dispositivo. Deseja autorizar este dispositivo?");
		// The login stops while the device question is open; the course chooser is not reached.
		assertFalse(atCourseChooser(a));
		// Cancelar, then an offline start: the question comes again
		final AlertDialog online = ShadowAlertDialog.getLatestAlertDialog();
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		TestSupport.stopServer();
		// With the server down, the new launch asks the same question again, so the pending
		// authorisation is kept on the device.
		final MainActivity b = TestSupport.launch().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != online);
		assertEquals("Sua conta esta autorizada em outro dispositivo. Deseja autorizar este dispositivo?", dialogMessage());
		// The server comes back before the positive answer, which then authorises the device and
		// lets the login go on.
		TestSupport.startServer();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> atCourseChooser(b));
	}

	@Test
	public void paymentDefaultContinuesOnlyAfterTheServerRecordsTheAcceptance() {
		final MainActivity a = toPasswordForm(TestSupport.launch().get(), "44444444444");
		enter(a, "diego2001");
		// For a suspended account, dismissing the dialog returns to the CPF form with the visitor
		// button and no password field.
		waitForDialog("Seu acesso esta suspenso. Procure a Central de Atendimento.");
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> shown(a, R.id.login_souVisitante));
		assertFalse(shown(a, R.id.login_pwd));

		// The same activity is reused for a second user whose default needs to be accepted.
		toPasswordForm(a, "33333333333");
		enter(a, "carla2000");
		waitForDialog("Ha parcelas em aberto na sua matricula. Para continuar, concorde com os termos de regularizacao.");
		// Five idle seconds show that nothing proceeds without an answer and that the server holds
		// no acceptance yet.
		TestSupport.idle(5000);
		assertFalse(atCourseChooser(a));
		assertFalse(server.inadimplenciaAceita("33333333333"));
		// Only the positive answer records the acceptance and leads on to the course chooser.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> atCourseChooser(a));
		assertTrue(server.inadimplenciaAceita("33333333333"));
	}

	/** A user in default stays out offline, and the visitor button does not carry that user's session. */
	@Test
	public void userInDefaultGetsInNeitherOfflineNorAsVisitor() throws Exception {
		final MainActivity a = toPasswordForm(TestSupport.launch().get(), "44444444444");
		enter(a, "diego2001");
		waitForDialog("Seu acesso esta suspenso. Procure a Central de Atendimento.");
		final AlertDialog online = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.stopServer();
		// The offline restart shows the suspension message again and, after five idle seconds,
		// still has not reached the course chooser, so stored data do not let this user in.
		final MainActivity b = TestSupport.launch().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != online);
		assertEquals("Seu acesso esta suspenso. Procure a Central de Atendimento.", dialogMessage());
		TestSupport.idle(5000);
		assertFalse(atCourseChooser(b));

		TestSupport.startServer();
		// The server is back before the dialog is dismissed, so the visitor login that follows
		// runs online.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> shown(b, R.id.login_souVisitante));
		click(b, R.id.login_souVisitante);
		waitFor(() -> atCourseChooser(b));
		// The visitor session must not keep the refused user's CPF.
		assertNotEquals("44444444444", MyPreferences.getCPF(b, ""));
		// the visitor's book key comes from its own token, not the refused user's
		assertEquals("visitante", MyPreferences.getToken2(b, ""));
	}

	@Test
	public void offlineLoginUsesStoredDataUnderFiftyLogins() {
		// An online login first stores the data that the offline start reuses.
		MainActivity a = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		TestSupport.stopServer();
		// At 49 the offline start succeeds and raises the counter to 50; the next offline start is
		// refused with the connection error and the password form, so 50 offline logins is the
		// limit.
		MyPreferences.saveLoginNumber(a, "49");
		final MainActivity b = TestSupport.launch().get();
		waitFor(() -> atCourseChooser(b));
		assertEquals("50", MyPreferences.getLoginNumber(a, ""));

		final MainActivity c = TestSupport.launch().get();
		waitForDialog(c.getString(R.string.med_erro_de_conexao));
		assertTrue(shown(c, R.id.login_pwd));
	}

	@Test
	public void autoLoginOnSecondStart() {
		MainActivity a = TestSupport.login("22222222222", "bruno2024");
		// closed with back and opened again in the same process: the course page lists its areas again
		a.onBackPressed();
		// Back finishes the activity, so the next launch is a second start that logs in
		// automatically.
		assertTrue(a.isFinishing());
		final MainActivity b = TestSupport.launch().get();
		waitFor(() -> atCourseChooser(b));
		TestSupport.openShelf(b, "16", "101");
		// a stored CPF whose password the server no longer has: the register form
		MyPreferences.saveCPF(b, "55555555555");
		// Auto-login with that CPF leads to the register form instead of the course chooser.
		final MainActivity c = TestSupport.launch().get();
		waitForDialog("Cadastre sua senha para continuar.");
		assertTrue(shown(c, R.id.login_pwd_confirm));
	}

	/** Without product 73 the AdaptaMed button and page go; CP_MED's stay and its button opens CP_MED. */
	@Test
	public void adaptaMedHiddenWithoutProduct73() {
		MainActivity a = TestSupport.login("22222222222", "bruno2024");
		final ViewPager pager = a.getCursos().getCursosPagerFragment().getPager();
		// For this user, the course pager settles at seven pages.
		waitFor(() -> pager.getAdapter().getCount() == 7);
		assertEquals(View.GONE, a.getCursos().getView().findViewById(R.id.cursos_bt_adaptamed).getVisibility());
		click(a, R.id.cursos_bt_cpmed);
		// Waits until the button has moved the pager off its first page, then reads that page's
		// fragment from the adapter.
		waitFor(() -> pager.getCurrentItem() != 0);
		Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		// The page opened must carry the product id that the CP_MED button targets.
		assertEquals("53", page.getArguments().getString("produtoid"));
	}
}
