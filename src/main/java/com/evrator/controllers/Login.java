/*
 * Drives a login screen that takes the user from entering a CPF or passport, through password
 * entry, registration or password change, into the app. When the server cannot be reached, it
 * falls back to a cached login. One state field, set only through setState, decides which fields
 * and buttons are shown, and the entry button's click handler dispatches on that state. Each
 * request goes through AsyncHttp with a callback that parses the reply into the shared
 * DataController singleton and stores tokens and login data in MyPreferences. A successful login
 * then passes through tryEnter, the payment-default dialog and the new-device dialog before Wait
 * hands control to MainActivity. Every password the user types is hashed with Hash.sha1 before it
 * is put into a URL.
 */
package com.evrator.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.crashlytics.android.Crashlytics;
import com.evrator.MedreaderApplication;
import com.evrator.activities.MainActivity;
import com.evrator.constants.Constants;
import com.evrator.fragments.CursosPagerFragment;
import com.evrator.data.Cliente;
import com.evrator.data.DataController;
import com.evrator.http.AsyncHttp;
import com.evrator.http.HttpOnPostExecute;
import com.evrator.pdf.util.Config;
import com.evrator.services.MedgrupoService;
import com.evrator.services.ServiceResponse;
import com.evrator.util.Hash;
import com.evrator.util.UrlUtils;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.ApostilaManager;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.SurveyManager;
import com.evrator.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("InflateParams")
public class Login implements View.OnClickListener {

	/**
	 * Screen modes passed to setState. STATE_LOADING hides every input and shows only the progress
	 * bar. The other five share one layout branch and differ in which password fields, buttons and
	 * header text they show.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_CPF_ONLY = 1;
	private static final int STATE_CPF_LOADING = 2;
	private static final int STATE_LOGIN = 3;
	private static final int STATE_REGISTER = 4;
	private static final int STATE_CHANGE_PWD = 5;
	/**
	 * Number of offline logins allowed from the cached login data before a successful online login
	 * is needed again. Each online success resets the stored counter to "0".
	 */
	public static final int MAX_NUMBER_LOGINS_OFF_LINE = 50;

	
	private RelativeLayout view;

	private EditText editCpf, editPassword, editConfirmPassword;
	private TextView textheader;
	private Button btForgot, btChange;
	private ImageButton btCancelar, btVisitante, btEntrar;
	private Activity mActivity;
	private ProgressBar progress;

	private AlphaAnimation fadeInAnimation, fadeOutAnimation;

	/**
	 * Current screen mode. It starts at 0 (STATE_LOADING) until the constructor's call to resume
	 * sets a real mode. setState compares it against the new mode before overwriting it, so fades
	 * run only on real transitions.
	 */
	private int state;
	/**
	 * CPF or passport sent with every request. It is empty when the screen was opened with the
	 * "VISITANTE" marker. It is refreshed from the CPF field only in checkForPassword.
	 */
	private String currentCpf;
	/**
	 * Sale order id taken from the payment-default data in tryEnter. tryAgreeInadimplencia later
	 * sends it when the user accepts the terms.
	 */
	private long ordemDeVenda;

	public Login(Activity activity, String cpf) {
		// Asks for phone-state permission up front when it is not yet granted. The result is not
		// awaited, and construction continues either way.
		int permissionCheck = ContextCompat.checkSelfPermission(activity,
				"android.permission.READ_PHONE_STATE");

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] { "android.permission.READ_PHONE_STATE" }, 1);
		}

		mActivity = activity;

		view = (RelativeLayout) LayoutInflater.from(activity).inflate(
				R.layout.fragment_login, null);
		
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Sizes the inflated root to the full display in pixels, because it is inflated without a
		// parent and so carries no layout params of its own.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				metrics.widthPixels, metrics.heightPixels);
		view.setLayoutParams(lp);

		// The "VISITANTE" marker is turned into an empty CPF, so the screen starts with a blank
		// field instead of the visitor marker.
		if (cpf != null && cpf.compareTo("VISITANTE") == 0) {
			currentCpf = "";
		} else {
			currentCpf = cpf;
		}

		btForgot = (Button) view.findViewById(R.id.bt_forgotpwd);
		btChange = (Button) view.findViewById(R.id.bt_changepwd);
		btCancelar = (ImageButton) view.findViewById(R.id.login_cancel);
		btVisitante = (ImageButton) view.findViewById(R.id.login_souVisitante);
		btEntrar = (ImageButton) view.findViewById(R.id.login_entrar);
		textheader = (TextView) view.findViewById(R.id.text_header);

		editCpf = (EditText) view.findViewById(R.id.login_cpf);
		editCpf.setTypeface(Config.getTypeFace(activity));
		editPassword = (EditText) view.findViewById(R.id.login_pwd);
		editPassword.setTypeface(Config.getTypeFace(activity));
		editConfirmPassword = (EditText) view
				.findViewById(R.id.login_pwd_confirm);
		editConfirmPassword.setTypeface(Config.getTypeFace(activity));
		editPassword.setTransformationMethod(new PasswordTransformationMethod());
		editConfirmPassword
				.setTransformationMethod(new PasswordTransformationMethod());

		// Attached once here. setState detaches and reattaches it around every transformation
		// change, so it stays registered exactly once.
		editCpf.addTextChangedListener(watcher);
			
		progress = (ProgressBar) view.findViewById(R.id.login_progress_bar);

		btChange.setOnClickListener(this);
		btCancelar.setOnClickListener(this);
		btEntrar.setOnClickListener(this);
		btVisitante.setOnClickListener(this);
		btForgot.setOnClickListener(this);

		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(300);
		fadeInAnimation.setStartOffset(0);

		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(300);
		fadeOutAnimation.setStartOffset(0);

		AnalyticsManager.sendPageView(activity, "login");
		// Must come last: resume calls setState or doRequest, and both touch every view bound
		// above.
		resume();
	}
	
	/**
	 * Watches the CPF field so that editing the CPF after it was checked forces the CPF to be
	 * checked again. Example: currentCpf is "123" in STATE_LOGIN and the user types "1234", so the
	 * screen goes back to STATE_CPF_ONLY.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String curCpf = editCpf.getText().toString();
			// Skipped in STATE_CHANGE_PWD, where this field holds the current password and not a
			// CPF. Also skipped in STATE_CPF_ONLY, which is already the target mode.
			if(state != STATE_CHANGE_PWD && state != STATE_CPF_ONLY) {
				// An empty field never triggers the switch. Neither does text equal to currentCpf,
				// so setState can write currentCpf back into the field without looping.
				if(currentCpf != null && curCpf != null && !"".equals(curCpf) && !currentCpf.equals(curCpf)) {
					setState(STATE_CPF_ONLY);
				}
			}
			
		}
	};

	/**
	 * Checks a CPF with the server using an empty password and picks the next mode from the reply.
	 * A parsed reply leads to STATE_LOGIN. If the reply does not parse, code 1001 leads to
	 * STATE_REGISTER with the server's message, code 1006 or 3 leads to STATE_CPF_ONLY with the
	 * message, and any other code leads to STATE_LOGIN.
	 */
	private void checkForPassword() {
		// currentCpf is replaced with the field text here, so later requests use the CPF the user
		// just entered.
		currentCpf = editCpf.getText().toString();
		if (currentCpf != null && !"".equals(currentCpf.trim())) {
			currentCpf = currentCpf.trim();
			// Ir para o estado de carregamento.
			setState(STATE_LOADING);

			HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

				@Override
				public void onSuccess(String result) {
					DataController dc = DataController.getInstance();
					boolean loaded = dc.load(result);
					if (!loaded) {

						String code = DataController.getInstance().getCode();
						String message = DataController.getInstance()
								.getMessage();
						int codeInt = Integer.parseInt(code);
						if (codeInt == 1001) {
							setState(STATE_REGISTER);
							showMessage(message);
						} else if (codeInt == 1006 || codeInt == 3) {
							setState(STATE_CPF_ONLY);
							showMessage(message);
						}else{
							setState(STATE_LOGIN);
						}
					} else {
						setState(STATE_LOGIN);
					}
				}

				@Override
				public void onGenericError() {
					setState(STATE_CPF_ONLY);
					showMessage(mActivity
							.getString(R.string.msg_connection_error));
				}

			};

			String android_id = Util.getDevice(mActivity);
			// Same login URL that doRequest uses, but with an empty password, and with a client
			// identifier that depends on whether the tablet resource flag is set.
			String url = UrlUtils.getNewLoginUrl(android_id, currentCpf.trim(),
					"",
					mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID"
							: "MEDREADERANDROID_PHONE");
			Log.d("Login", url);
			new AsyncHttp(onPostExec).execute(url);
		} else {
			showMessage("Por favor, digite seu CPF ou PASSAPORTE");
		}

	}

	/**
	 * Auto-login only happens when a stored token other than the visitor default exists, the token
	 * is not empty, and the saved auto-login flag is on. In that case the token is sent as the
	 * password with device checking on. Every other combination shows the CPF entry.
	 */
	public void resume() {
		boolean autoLogin = MyPreferences.getAutoLogin(mActivity, false);
		String token = MyPreferences.getToken(mActivity, "visitante");
		if (token != null && !"visitante".equals(token)) {
			if (token.compareTo("") != 0 && autoLogin) {
				doRequest(currentCpf, token, true);
			} else {
				setState(STATE_CPF_ONLY);
			}
		} else {
			setState(STATE_CPF_ONLY);
		}
	}

	/**
	 * Sends a login and handles the reply. checkDevice picks the check-device URL over the plain
	 * login URL. reqPwd is either a hashed password or a stored token. A parsed reply stores the
	 * session and continues to tryEnter. A failed parse shows the server message. A connection
	 * error tries the cached offline login.
	 */
	private void doRequest(final String reqCpf, String reqPwd, boolean checkDevice) {
		setState(STATE_LOADING);
		HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

			@Override
			public void onSuccess(String result) {
				
				DataController dc = DataController.getInstance();
				boolean loaded = dc.load(result);
				if (!loaded) {

					// Puts the requested CPF back and clears the password, so the form is ready
					// for another try after the error dialog.
					editCpf.setText(reqCpf);
					editPassword.setText("");

					String code = DataController.getInstance().getCode();
					String message = DataController.getInstance().getMessage();

					AlertDialog.Builder builder = builderMessage(message);
					builder.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					AnalyticsManager.sendEvent(mActivity, "login", "url", "login", code);
					int codeInt = Integer.parseInt(code);
					// The mode must be set before builder.show: setState hides the keyboard and
					// rebuilds the form behind the dialog. Code 1006 goes to the offline path and
					// returns before the dialog, so that path shows its own message.
					if (codeInt == 1001) {
						setState(STATE_REGISTER);
					} else if (codeInt == 1006) {
						tryLoginOffline(mActivity.getString(R.string.med_erro_de_conexao));
						return;
					}else if (codeInt == 3) {
						setState(STATE_CPF_ONLY);
					}

					builder.show();
					// Any code other than 1001 and 3 leaves the form in STATE_LOGIN, for example a
					// wrong-password reply.
					if (codeInt != 1001 && codeInt != 3) setState(STATE_LOGIN);
				} else {
					String token =  dc.getToken();
					// The visitor's tokens too, so that no earlier user's tokens stay stored.
					MyPreferences.saveToken(mActivity, dc.getToken());
					MyPreferences.saveToken2(mActivity, dc.getToken2());
					Crashlytics.setUserIdentifier(currentCpf);
					// A visitor session stores the visitor constant as the CPF, not whatever CPF
					// was last typed.
					MyPreferences.saveCPF(mActivity, "visitante".equals(token) ? Constants.VISITANTE : currentCpf);
					MyPreferences.saveAutoLogin(mActivity,
							dc.getAutoLogin());
					MyPreferences.saveAccess(mActivity, dc.getAccess());
					MyPreferences.saveSecret(mActivity, dc.getSecret());
					MyPreferences.saveMedgrupoId(mActivity, dc.getMedgrupoId());
					
					MyPreferences.savePermissionReader(mActivity,
							dc.getReaderPermission());
					MyPreferences.savePermissionShelf(mActivity,
							dc.getShelfPermission());					
					
					// The raw reply is cached with the token text removed. tryLoginOffline later
					// reloads it into DataController when offline.
					String loginData = result.replace(dc.getToken(), "");
					
					MyPreferences.saveLoginData(mActivity, loginData);
					// A successful online login resets the offline counter, so
					// MAX_NUMBER_LOGINS_OFF_LINE offline entries are available again.
					MyPreferences.saveLoginNumber(mActivity, "0");
					
					MyPreferences.saveAlerts(mActivity, dc.getAlerts());
					
					tryEnter();
				}

				// Runs after both branches, so the keyboard is hidden whether the login worked or
				// not.
				closeOrOpenKeyBoard();
			}

			@Override
			public void onGenericError() {
				tryLoginOffline(mActivity.getString(R.string.med_erro_de_conexao));
			}
		};
		String android_id = Util.getDevice(mActivity);
		String url;
		
		if (checkDevice) {
			url = UrlUtils.getCheckDeviceLoginUrl(android_id, reqCpf, reqPwd, mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE");			
		} else {
			url = UrlUtils.getNewLoginUrl(android_id, reqCpf, reqPwd, mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE");
		}
		
		new AsyncHttp(onPostExec).execute(url);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.login_entrar:

			// The same entry button sends the CPF check, a password change, a new registration or
			// a login, depending on the current mode. It does nothing while loading.
			if (state == STATE_CPF_ONLY) {
				AnalyticsManager.sendEvent(mActivity, "login", "ui", "entrar", null);
				checkForPassword();
			} else if (state == STATE_CHANGE_PWD) {
				AnalyticsManager.sendEvent(mActivity, "login", "ui", "enviar_trocar_senha", null);
				changePassword();
			} else if (state == STATE_REGISTER) {
				AnalyticsManager.sendEvent(mActivity, "login", "ui", "cadastrar_senha", null);
				registerPassword();
			} else if (state == STATE_LOGIN) {
				AnalyticsManager.sendEvent(mActivity, "login", "ui", "autenticar",null);
				autenticate();
			}

			break;
			
		case R.id.login_souVisitante:
			AnalyticsManager.sendEvent(mActivity, "login", "ui", "visitante", null);
			// The visitor login uses a fixed CPF and password with checkDevice false, so it goes
			// through the plain login URL. Its reply is handled like any other login.
			doRequest("99999999999", "%20", false);
			break;
			
		case R.id.login_cancel:
			AnalyticsManager.sendEvent(mActivity, "login", "ui", "cancelar", null);			
			// Leaves the change-password mode. setState(STATE_LOGIN) writes currentCpf back into
			// the field, which held the current password while in that mode.
			setState(STATE_LOGIN);
			break;
			
		case R.id.bt_changepwd:
			AnalyticsManager.sendEvent(mActivity, "login", "ui", "trocar_senha", null);
			setState(STATE_CHANGE_PWD);
			break;
			
		case R.id.bt_forgotpwd:
			AnalyticsManager.sendEvent(mActivity, "login", "ui", "esqueci_a_senha", null);
			forgotPassword();
			break;
		default:
			break;
		}

	}

	/**
	 * Despite the name it only hides the soft keyboard, using the CPF field's window token.
	 * setState calls it on every mode change.
	 */
	public void closeOrOpenKeyBoard() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editCpf.getWindowToken(), 0);
	}

	public RelativeLayout getView() {
		return view;
	}

	public void setView(RelativeLayout view) {
		this.view = view;
	}

	/**
	 * Registers a password for currentCpf using the hashed text of the password field. On success
	 * it stores the session and goes straight to Wait, without the payment-default or device
	 * checks. Tokens are not stored when the server returns the visitor token. On failure or a
	 * connection error the user stays in STATE_REGISTER with a message.
	 */
	public void register() {

		HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

			@Override
			public void onSuccess(String result) {

				DataController dc = DataController.getInstance();
				boolean loaded = dc.load(result);
				if (!loaded) {
					String message = DataController.getInstance().getMessage();

					showMessage(message);
					setState(STATE_REGISTER);

				} else {
					String token = dc.getToken();
					if (!"visitante".equals(token)) {
						MyPreferences.saveToken(mActivity, dc.getToken());
						MyPreferences.saveToken2(mActivity, dc.getToken2());
					}

					// Preferencies
					MyPreferences.saveCPF(mActivity, currentCpf);
					MyPreferences.saveAutoLogin(mActivity,
							dc.getAutoLogin());
					
					MyPreferences.saveAccess(mActivity, dc.getAccess());
					MyPreferences.saveSecret(mActivity, dc.getSecret());
					MyPreferences.saveMedgrupoId(mActivity, dc.getMedgrupoId());

					String loginData = result.replace(dc.getToken(), "");					
					MyPreferences.saveLoginData(mActivity, loginData);
					
					MyPreferences.saveLoginNumber(mActivity, "0");
					
					MyPreferences.saveAlerts(mActivity, dc.getAlerts());
					// Annotation sending is set to false before the hand-off to the main screen.
					// tryLoginOffline and tryChangeDeviceMessage do the same before starting Wait.
					MedreaderApplication.getInstance().setSendingAnnotations(
							false);
					new Wait().execute("");

				}
				
				closeOrOpenKeyBoard();
			}

			@Override
			public void onGenericError() {
				setState(STATE_REGISTER);
				showMessage(mActivity
						.getString(R.string.msg_connection_error));
			}
		};

		String pwd = editPassword.getText().toString();
		pwd = Hash.sha1(pwd);
		
		String android_id = Util.getDevice(mActivity);
		
		new AsyncHttp(onPostExec).execute(UrlUtils.getRegisterPasswordUrl(
				android_id, currentCpf, pwd, mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE"));

	}

	/**
	 * Logs in with the typed password once a CPF is known. An empty CPF sends the user back to
	 * STATE_CPF_ONLY. A password that is blank after trimming only shows a message. Otherwise the
	 * untrimmed password is hashed and sent with device checking on.
	 */
	public void autenticate() {

		if (currentCpf == null || "".equals(currentCpf.trim())) {
			showMessage("Por favor, digite o CPF ou PASSAPORTE");
			setState(STATE_CPF_ONLY);
		} else {
			if("".equals(editPassword.getText().toString().trim())){
				showMessage(view.getContext().getString(R.string.med_empty_fields_pwd));
			} else {
				String pwd = editPassword.getText().toString();
				pwd = Hash.sha1(pwd);
				doRequest(currentCpf, pwd,true);
			}
			
		}
	}

	/**
	 * Asks the user to confirm before a password-reset e-mail is requested. Only "Continuar" calls
	 * requestPassword. An empty CPF returns to the CPF entry instead.
	 */
	public void forgotPassword() {

		if (currentCpf == null || "".equals(currentCpf.trim())) {
			showMessage("Por favor, digite o CPF ou PASSAPORTE");
			setState(STATE_CPF_ONLY);
		} else {
			AlertDialog.Builder builder = builderMessage("Você irá receber um e-mail para realizar o recadastramento da sua senha.");
			builder.setPositiveButton("Continuar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							requestPassword();
						}
					});
			builder.setNegativeButton("Cancelar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Validates in order: CPF present, password present, confirmation present, both equal. The
	 * first failure shows its message and the request is not sent. Example: "abc" and "abd" fail
	 * only the equality check. The reply is handled like a login in doRequest: success stores the
	 * session and calls tryEnter.
	 */
	private void registerPassword() {
		if (currentCpf == null || "".equals(currentCpf.trim())) {
			showMessage("Por favor, digite o CPF ou PASSAPORTE");
			setState(STATE_CPF_ONLY);
		} else {
			
			final String password = editPassword.getText().toString();
			
			String confirmPwd = editConfirmPassword.getText().toString();
			
			if (password == null || "".equals(password.trim())) {
				showMessage("Por favor, digite sua senha");
			} else if (confirmPwd == null || "".equals(confirmPwd.trim())) {
				showMessage("Por favor, digite a confirmação da senha");
			} else if (!password.equals(confirmPwd)) {
				showMessage("As senhas que digitou são diferentes");
			} else {
				// ir para o estado de carregando.
				setState(STATE_LOADING);

				HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

					@Override
					public void onSuccess(String result) {
						DataController dc = DataController.getInstance();
						boolean loaded = dc.load(result);
						if (!loaded) {

							// Resets the fields from currentCpf, because this path has no separate
							// requested CPF the way doRequest does.
							editCpf.setText(currentCpf);
							editPassword.setText("");

							String code = DataController.getInstance()
									.getCode();
							String message = DataController.getInstance()
									.getMessage();
							AlertDialog.Builder builder = builderMessage(message);
							builder.setNegativeButton("Ok",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {

										}
									});

							AnalyticsManager.sendEvent(mActivity, "login", "url", "cadastrar_senha", code);
							int codeInt = Integer.parseInt(code);
							if (codeInt == 1001) {
								setState(STATE_REGISTER);
							} else if (codeInt == 1006) {
								tryLoginOffline(mActivity.getString(R.string.med_erro_de_conexao));
								return;
							}else if (codeInt == 3) {
								setState(STATE_CPF_ONLY);
							}
							builder.show();
							// Codes other than 1001 and 3 leave the form in STATE_LOGIN after the
							// dialog. 1006 has already returned to the offline path.
							if (codeInt != 1001 && codeInt != 3) setState(STATE_LOGIN);
						} else {
							String token = dc.getToken();
							if (!"visitante".equals(token)) {
								MyPreferences.saveToken(mActivity, dc.getToken());
								MyPreferences.saveToken2(mActivity, dc.getToken2());
							}
							// Preferencies
							MyPreferences.saveCPF(mActivity, currentCpf);
							MyPreferences.saveAutoLogin(mActivity, dc.getAutoLogin());
							
							MyPreferences.saveAccess(mActivity, dc.getAccess());
							MyPreferences.saveSecret(mActivity, dc.getSecret());
							MyPreferences.saveMedgrupoId(mActivity, dc.getMedgrupoId());
							
							MyPreferences.savePermissionReader(mActivity, dc.getReaderPermission());
							MyPreferences.savePermissionShelf(mActivity, dc.getShelfPermission());
							
							String loginData = result.replace(dc.getToken(), "");
							MyPreferences.saveLoginData(mActivity, loginData);
							MyPreferences.saveLoginNumber(mActivity, "0");
							
							
							MyPreferences.saveAlerts(mActivity, dc.getAlerts());
							tryEnter();

						}

						closeOrOpenKeyBoard();
					}

					@Override
					public void onGenericError() {
						tryLoginOffline(mActivity.getString(R.string.med_erro_de_conexao));
					}

				};
				String pwd = Hash.sha1(password);
				String android_id = Util.getDevice(mActivity);
				new AsyncHttp(onPostExec)
						.execute(UrlUtils.getRegisterPasswordUrl(android_id,
								currentCpf, pwd, mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE"));
			}
		}
	}

	/**
	 * Changes a password. In STATE_CHANGE_PWD the CPF field is masked and labelled as the current
	 * password, so curPassword is read from editCpf while the account is identified by currentCpf.
	 * Both the old and the new password are hashed. Code 0 goes to STATE_LOGIN with the message,
	 * 1001 goes to STATE_REGISTER, and any other code shows the message and stays in
	 * change-password.
	 */
	private void changePassword() {

		if (currentCpf == null || "".equals(currentCpf.trim())) {
			showMessage("Por favor, digite o CPF ou PASSAPORTE");
			setState(STATE_CPF_ONLY);
		} else {
			String curPassword = editCpf.getText().toString();

			if (curPassword == null || "".equals(curPassword.trim())) {
				showMessage("Por favor, digite sua senha atual");
			} else {
				String password = editPassword.getText().toString();

				if (password == null || "".equals(password.trim())) {
					showMessage("Por favor, digite sua nova senha");
				} else {
					String confirmPassword = editConfirmPassword.getText()
							.toString();

					if (confirmPassword == null
							|| "".equals(confirmPassword.trim())) {
						showMessage("Por favor, confirme sua nova senha");
					} else if (!password.equals(confirmPassword)) {
						showMessage("As senhas que digitou são diferentes");
					} else {
						// ir para o estado de carregando.
						setState(STATE_LOADING);

						HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

							@Override
							public void onSuccess(String result) {
								if (result != null) {

									try {
										// The reply is parsed into a Cliente directly, not into
										// DataController, so a password change does not replace
										// the loaded session data.
										JSONObject obj = new JSONObject(result);
										Cliente cliente = new Cliente(obj);
										int resultCode = Integer
												.parseInt(cliente.getCode());

										AnalyticsManager.sendEvent(mActivity, "login", "url", "trocar_senha", cliente.getCode());
										
										if (resultCode == 0) {
											setState(STATE_LOGIN);
											showMessage(cliente.getMessage());
											return;
										} else if (resultCode == 1001) {
											setState(STATE_REGISTER);
											showMessage(cliente.getMessage());
											return;
										} else {
											showMessage(cliente.getMessage());
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Reached after a message for an unhandled code or after a
									// parse error. Either way the change-password form is shown
									// again.
									setState(STATE_CHANGE_PWD);
								} else {
									setState(STATE_CHANGE_PWD);
									showMessage(mActivity
											.getString(R.string.msg_connection_error));
								}
							}

							@Override
							public void onGenericError() {
								setState(STATE_CHANGE_PWD);
								showMessage(mActivity
										.getString(R.string.msg_connection_error));
							}

						};
						String pwd = Hash.sha1(curPassword);
						String newPwd = Hash.sha1(password);
						String android_id = Util.getDevice(mActivity);
						new AsyncHttp(onPostExec)
								.execute(UrlUtils.getChangePasswordUrl(
										android_id, currentCpf, pwd, newPwd, mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE"));
					}
				}

			}

		}

	}

	/**
	 * Requests a password-reset e-mail for currentCpf. Code 1001 switches to STATE_REGISTER with
	 * an Ok dialog and returns. Every other outcome, including parse errors and a null reply, ends
	 * in STATE_LOGIN.
	 */
	public void requestPassword() {

		setState(STATE_LOADING);

		HttpOnPostExecute onPostExec = new HttpOnPostExecute() {
			@Override
			public void onSuccess(String result) {
				if (result != null) {

					try {
						JSONObject obj = new JSONObject(result);
						Cliente cliente = new Cliente(obj);
						
						AnalyticsManager.sendEvent(mActivity, "login", "url", "esqueci_a_senha", cliente.getCode());
						
						int resultCode = Integer.parseInt(cliente.getCode());

						if (resultCode == 0) {
							showMessage(cliente.getMessage());
						} else if (resultCode == 1001) {
							setState(STATE_REGISTER);

							AlertDialog.Builder builder = builderMessage(cliente.getMessage());
							
							builder.setNegativeButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// User cancelled the dialog
										}
									});

							AlertDialog dialog = builder.create();
							dialog.show();
							return;

						} else {
							showMessage(cliente.getMessage());
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					showMessage(mActivity
							.getString(R.string.msg_connection_error));
				}

				setState(STATE_LOGIN);
			}

			@Override
			public void onGenericError() {
				showMessage(mActivity
						.getString(R.string.msg_connection_error));
				setState(STATE_LOGIN);
			}

		};
		String android_id = Util.getDevice(mActivity);
		new AsyncHttp(onPostExec).execute(UrlUtils.getForgotPasswordUrl(android_id, currentCpf, mActivity.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE"));
	}

	/**
	 * Shows a titled message with no buttons, so it is dismissed by tapping outside or pressing
	 * back.
	 */
	public void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message).setTitle("MEDREADER");
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Returns the builder unshown, so callers can add buttons before they show it.
	 */
	public AlertDialog.Builder builderMessage(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message).setTitle("MEDREADER");
		
		return builder;
	}
	
	/**
	 * Enters the app from the cached login when the stored counter is below
	 * MAX_NUMBER_LOGINS_OFF_LINE and cached data exists. Example: at counter 49 the entry is
	 * allowed and the counter becomes 50, and the next try fails the check. Otherwise the form
	 * returns to STATE_LOGIN with the given message.
	 */
	public void tryLoginOffline(String message) {
		int numLogin = Integer.valueOf(MyPreferences.getLoginNumber(mActivity, "0"));
		
		if (numLogin < MAX_NUMBER_LOGINS_OFF_LINE) {
			
			String data = MyPreferences.getLoginData(mActivity, "");
			if (data.compareTo("") != 0) {		
				DataController dc = DataController.getInstance();
				// Reloads the cached reply into the shared DataController, so the following checks
				// and the main screen see the last online session's data.
				dc.load(data);
				// A payment default or an unanswered new-device question is asked again, as online.
				if (dc.getInadimplenciaCode() != 0 || !"".equals(dc.getDeviceMessage().trim())) {
					// This branch returns without raising the counter, so an offline attempt that
					// stops at one of these dialogs is not counted.
					tryEnter();
					return;
				}
				numLogin+=1;
				MyPreferences.saveLoginNumber(mActivity, String.valueOf(numLogin));
				MedreaderApplication.getInstance().setSendingAnnotations(false);
				new Wait().execute("");
				return;
			}
		}
		
		editCpf.setText(currentCpf);
		editPassword.setText("");
		setState(STATE_LOGIN);
		showMessage(message);
	}
	
	/**
	 * Gate after a successful login. A non-zero payment-default code shows a dialog. Code 2000
	 * offers to accept the terms through tryAgreeInadimplencia, and any other non-zero code only
	 * allows closing. Refusing or closing returns to the CPF entry. Code zero moves on to the
	 * device-message step.
	 */
	public void tryEnter() {
		if (DataController.getInstance().getInadimplenciaCode() != 0) {
			if(DataController.getInstance().getInadimplenciaCode() == 2000) {
				// Stored in a field because the accept button calls tryAgreeInadimplencia later,
				// after DataController may have been reloaded.
				ordemDeVenda = DataController.getInstance().getInadimplenciaOrdemDeVenda();

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(DataController.getInstance().getInadimplenciaMessage()).setTitle("MEDREADER");
				
				builder.setPositiveButton("Concordo e quero continuar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tryAgreeInadimplencia();
					}
				});
	
				builder.setNegativeButton("Não concordo", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setState(STATE_CPF_ONLY);
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(DataController.getInstance().getInadimplenciaMessage()).setTitle("MEDREADER");
				
				builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setState(STATE_CPF_ONLY);
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} else {
			tryChangeDeviceMessage();
		}
	}

	/**
	 * Sends acceptance of the payment terms through a Retrofit service, using the token and CPF
	 * saved by the last login and the stored ordemDeVenda. Response code 0 continues to the
	 * device-message step. Any other code or a failure shows the connection error and returns to
	 * the CPF entry.
	 */
	public void tryAgreeInadimplencia() {
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(UrlUtils.getBaseUrl()).build();
		
		String token = MyPreferences.getToken(mActivity, "");
		String cpf = MyPreferences.getCPF(mActivity, "");
		String deviceId = Util.getDevice(mActivity);
		
		MedgrupoService service = restAdapter.create(MedgrupoService.class);
		service.inadimplencia(deviceId, cpf, token, ordemDeVenda, 31, new Callback<ServiceResponse>() {
			@Override
			public void success(ServiceResponse serviceResponse, Response response) {
				if (serviceResponse.getCode() == 0) {
					tryChangeDeviceMessage();
				} else {
					showMessage(mActivity.getString(R.string.msg_connection_error));
					setState(STATE_CPF_ONLY);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				showMessage(mActivity.getString(R.string.msg_connection_error));
				setState(STATE_CPF_ONLY);
			}
		});
	}

	/**
	 * If the server sent a device message, the user must authorize this device. Authorizing
	 * repeats doRequest with the stored token as the password and checkDevice false, and that
	 * login's reply goes through tryEnter again. With no device message, the server's general
	 * message is shown once, guarded by the saved read_message flag, and then Wait enters the app.
	 */
	public void tryChangeDeviceMessage() {
		if(!"".equals(DataController.getInstance().getDeviceMessage().trim())){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(DataController.getInstance().getDeviceMessage().trim()).setTitle("MEDREADER");
			
			builder.setPositiveButton("Autorizar novo dispositivo", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AnalyticsManager.sendEvent(mActivity, "login", "ui", "autorizar_dispositivo",null);
					String token = MyPreferences.getToken(mActivity, "visitante");
					// The token default "visitante" is used only when no token is stored. A device
					// message normally follows a successful login, which has already saved a
					// token.
					doRequest(currentCpf, token, false);
				}
			});
	
			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setState(STATE_CPF_ONLY);
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
		} else {
			// The message dialog does not block. Wait starts right after it is shown, whether or
			// not the user has tapped OK.
			if(!"".equals(DataController.getInstance().getMessage().trim()) && !MyPreferences.getBoolean(mActivity, "read_message", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(DataController.getInstance().getMessage().trim()).setTitle("MEDREADER");
				
				builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						MyPreferences.saveBoolean(mActivity, "read_message", true);
						dialogInterface.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			SurveyManager.updateSlides(mActivity.getApplicationContext());
			MedreaderApplication.getInstance().setSendingAnnotations(false);
			new Wait().execute("");
		}		
	}

	/**
	 * Applies a screen mode by setting the visibility, hints, text and focus of every control. The
	 * five non-loading modes share one base layout, which each mode then adjusts. Fades run only
	 * when the mode differs from the previous one, so repeated calls with the same mode do not
	 * flicker.
	 */
	private void setState(int state) {

		closeOrOpenKeyBoard();
		
		switch (state) {
		case STATE_LOADING:
			btForgot.setVisibility(View.INVISIBLE);
			btChange.setVisibility(View.INVISIBLE);
			btVisitante.setVisibility(View.INVISIBLE);
			btEntrar.setVisibility(View.INVISIBLE);
			btCancelar.setVisibility(View.INVISIBLE);
			textheader.setVisibility(View.INVISIBLE);
			editPassword.setVisibility(View.INVISIBLE);
			editCpf.setVisibility(View.INVISIBLE);
			editConfirmPassword.setVisibility(View.INVISIBLE);
			
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			break;
		case STATE_CPF_ONLY:
		case STATE_CPF_LOADING:
		case STATE_LOGIN:
		case STATE_REGISTER:
		case STATE_CHANGE_PWD:
			
			textheader.setVisibility(View.VISIBLE);
			editCpf.setHint("CPF ou PASSAPORTE");
			editCpf.setVisibility(View.VISIBLE);
			// The watcher is detached while the transformation changes and reattached right after,
			// so it remains registered exactly once.
			editCpf.removeTextChangedListener(watcher);
			editCpf.setTransformationMethod(null);
			editCpf.addTextChangedListener(watcher);
			
			// The current mode is also kept on the button as a tag. onClick itself reads the state
			// field, not the tag.
			btEntrar.setTag(Integer.valueOf(state));
			btEntrar.setBackgroundResource(R.drawable.ipbt_entrar);
			btEntrar.setVisibility(View.VISIBLE);
			// this.state still holds the previous mode here, because it is only overwritten at the
			// end of this method.
			if(this.state != state) btEntrar.startAnimation(fadeInAnimation);
			
			// Base layout: every secondary control is hidden, and the branches below bring back
			// what each mode needs.
			btVisitante.setVisibility(View.GONE);
			btCancelar.setVisibility(View.GONE);
			btForgot.setVisibility(View.GONE);
			btChange.setVisibility(View.GONE);
			

			editPassword.setHint("Senha");
			editPassword.setVisibility(View.GONE);
			editConfirmPassword.setVisibility(View.GONE);
			
			textheader.setText("Identifique-se para prosseguir");

			if (progress != null) {
				if (state == STATE_CPF_LOADING) {
					progress.setVisibility(View.VISIBLE);
					// STATE_CPF_LOADING shows the spinner together with the visitor button, while
					// the entry fields stay visible.
					btVisitante.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
				}
			}
			
			if(state == STATE_CPF_ONLY) {
				editCpf.setFocusable(true);
				editCpf.setFocusableInTouchMode(true);
				editCpf.requestFocus();
				
				btVisitante.setVisibility(View.VISIBLE);

			}else if(state == STATE_LOGIN) {
				// Putting currentCpf back triggers the watcher, which ignores it because the text
				// equals currentCpf.
				editCpf.setText(currentCpf);
				
				btEntrar.setBackgroundResource(R.drawable.ipbt_entrar);
				
				editPassword.setVisibility(View.VISIBLE);
				btForgot.setVisibility(View.VISIBLE);
				btChange.setVisibility(View.VISIBLE);
				editPassword.setText("");
				editPassword.requestFocus();
				if(this.state != state) {
					editPassword.startAnimation(fadeInAnimation);
					btForgot.startAnimation(fadeInAnimation);
				}
			}else if(state == STATE_REGISTER || state == STATE_CHANGE_PWD) {
				btEntrar.setBackgroundResource(R.drawable.ipbt_cadastrar);
				
				editPassword.setVisibility(View.VISIBLE);
				btForgot.setVisibility(View.INVISIBLE);
				btChange.setVisibility(View.INVISIBLE);
				
				editConfirmPassword.setVisibility(View.VISIBLE);
				
				editPassword.setText("");
				editConfirmPassword.setText("");
				editPassword.requestFocus();

				if(state == STATE_CHANGE_PWD) {
					textheader.setText("Trocar senha");
					// Clearing the field does not trigger a switch, because the watcher ignores
					// empty text. The field is then reused, masked, for the current password.
					editCpf.setText("");
					editCpf.setHint("Senha atual");
					editCpf.removeTextChangedListener(watcher);
					editCpf.setTransformationMethod(new PasswordTransformationMethod());
					editCpf.addTextChangedListener(watcher);
					editPassword.setHint("Nova senha");
					btCancelar.setVisibility(View.VISIBLE);
				}else if(state == STATE_REGISTER) {
					textheader.setText("Cadastre sua nova senha");
				}
				
				if(this.state != state) {
					editPassword.startAnimation(fadeInAnimation);
					editConfirmPassword.startAnimation(fadeInAnimation);
					if(state == STATE_CHANGE_PWD) {
						editCpf.startAnimation(fadeInAnimation);
					}
				}
				
			}

			break;
		}
		// Must stay last: every fade check above compares against the previous mode.
		this.state = state;
	}

	/**
	 * Background task that enters the main screen. It waits about 2000 ms, then on the UI thread
	 * hides one course button and removes its pager fragment when the contracted products list
	 * lacks 73, and then calls moveToChoseProductId on the activity. It casts the activity to
	 * MainActivity, so this screen must be hosted by one.
	 */
	public class Wait extends AsyncTask<String, String, String> {
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			long time = System.currentTimeMillis();

			// Spins until two seconds have passed since the task started, on the task's background
			// thread.
			while (System.currentTimeMillis() - time < 2000) {
			}

			onProgressUpdate();

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!ApostilaManager.getInstance().getProdutosContratados().contains(73)) {
						ImageButton adaptaMed = (ImageButton) ((MainActivity)mActivity).getCursos().getView().findViewById(R.id.cursos_bt_adaptamed);
						adaptaMed.setVisibility(View.GONE);
						((MainActivity)mActivity).getCursos().getCursosPagerFragment().removeFragment(CursosPagerFragment.FRAGMENTS.ADAPTAMED.fragNum);
					}
				}
			});

			((MainActivity)mActivity).moveToChoseProductId();

			return null;
		}
			
		@Override
		protected void onProgressUpdate(String... progress) {
			// Only defers to the base AsyncTask implementation, so the direct call in
			// doInBackground has no visible effect.
			super.onProgressUpdate(progress);
		}
	}

}
