/*
 * Hosts the login, course-choice and shelf screens as fragments in one container, with a
 * LayerController drawing the login and course layers above them. A fresh start shows the course
 * fragment with clicks disabled and builds the layers, plus a splash-ending listener when no CPF
 * is stored. A restore whose saved tag is SHELF rebuilds the layers hidden and applies the saved
 * snapshot. current records the screen shown and drives back navigation. onResume registers the
 * upload status receiver, resends saved votes when online, and after login registers the
 * annotation alert receiver; onPause undoes both registrations.
 */
package com.evrator.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.FrameLayout;

import br.com.medgrupo.medreader.R;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.crashlytics.android.Crashlytics;
import com.evrator.background.LayerController;
import com.evrator.controllers.Cursos;
import com.evrator.controllers.Login;
import com.evrator.core.RestClient;
import com.evrator.customComponets.MovingBackGround;
import com.evrator.fragments.BaseFragment;
import com.evrator.fragments.CursosPagerFragment;
import com.evrator.fragments.LoginFragment;
import com.evrator.fragments.ShelfFragment;
import com.evrator.pdf.manager.AnnotationBroadcastReceiver;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.orhanobut.logger.Logger;
import com.radaee.pdf.Global;

import io.fabric.sdk.android.Fabric;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	/**
	 * CHOSE_PRODUTO and SHELF cache their fragment in the enum constant, so every call returns the
	 * same instance for the life of the process; LOGIN builds a new fragment on every call.
	 */
	public enum FRAGMENTS {
		LOGIN("LOGIN"), CHOSE_PRODUTO("CHOSE_PRODUTO"), SHELF("SHELF");

		private Fragment frag;

		String tag;

		FRAGMENTS(String tag) {
			this.tag = tag;
		}

		public Fragment getFragment() {
			Fragment retFragment;
			if (tag.compareTo("LOGIN") == 0) {
				retFragment = new LoginFragment();

			} else if (tag.compareTo("CHOSE_PRODUTO") == 0) {
				if (frag == null) {
					frag = new CursosPagerFragment();
				}
				retFragment = frag;

			} else {
				if (frag == null) {
					frag = new ShelfFragment();
				}
				retFragment = frag;
			}

			return retFragment;

		}

	}

	private LayerController layerController;
	private FRAGMENTS current;

	private Fragment currentFragment;
	private Login login;
	private Cursos cursos;
	/**
	 * Set only when back is pressed outside the shelf and course screens; after that, both
	 * goToFragment methods return without doing anything.
	 */
	private boolean savedInstace = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// With current still null, no tag is written, so restoreInstance later falls back to a
		// fresh start.
		if (current != null) {
			String fragmentTag = current.tag;
			outState.putString("CurrentFragment", fragmentTag);

			if (layerController != null) {
				LayerController.LayersSnapShot lss = layerController.getLayerSnapShot();
				if (lss != null) {
					outState.putSerializable("SnapShot", lss);
				}
			}

			super.onSaveInstanceState(outState);
		}
	}

	public LayerController getLayerController() {
		return layerController;
	}

	/**
	 * Returns true only when the bundle holds the SHELF tag; a null bundle, a missing tag or
	 * another tag such as "CHOSE_PRODUTO" returns false, and onCreate then builds a fresh start.
	 */
	private boolean restoreInstance(Bundle savedInstanceState) {
		boolean retValue = true;
		if (savedInstanceState == null) {
			retValue = false;
			return retValue;
		}

		String curFrag = savedInstanceState.getString("CurrentFragment", "");
		if (curFrag.compareTo("") != 0) {
			if (curFrag.compareTo(FRAGMENTS.SHELF.tag) == 0) {

				setFragment(FRAGMENTS.SHELF);
				current = FRAGMENTS.SHELF;
				// The shelf is reached only after login, so onResume registers the annotation receiver.
				hasAlreadyLoggedIn = true;

				// The user is already past login, so both layers are created and then hidden at
				// once.
				layerController = new LayerController(this);

				login = new Login(this, "");
				cursos = new Cursos(this);
				cursos.setEnabled(true);
				layerController.addComponets(login.getView(), cursos.getView());
				layerController.hideLogin();
				layerController.hideCursos();

				// lss is null when onSaveInstanceState had no snapshot to save.
				LayerController.LayersSnapShot lss = (LayerController.LayersSnapShot) savedInstanceState.getSerializable("SnapShot");
				layerController.setLayersSnapShot(lss);
				layerController.setScrollX(0, 0);
			} else {
				retValue = false;
			}

		} else {
			retValue = false;
		}
		return retValue;

	}

    /**
     * Becomes true after login finishes or on a shelf restore; it decides whether onResume
     * registers the annotation receiver.
     */
    private boolean hasAlreadyLoggedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Cleared before restoreInstance, which may set it again.
        hasAlreadyLoggedIn = false;
		Fabric.with(this, new Crashlytics());
		Global.Init(this);
		setContentView(R.layout.activity_main);

        rootView = (FrameLayout) findViewById(R.id.mainFrame);

		if (!restoreInstance(savedInstanceState)) {

			// getFragment returns the cached CursosPagerFragment, so the instance disabled here is
			// the one setFragment adds below.
			BaseFragment fragFrame = (BaseFragment) FRAGMENTS.CHOSE_PRODUTO.getFragment();
			fragFrame.disableClick();

            // setFragment leaves current null, so until navigation sets it, back presses take the
            // default branch.
            setFragment(FRAGMENTS.CHOSE_PRODUTO);
			String cpf = MyPreferences.getCPF(getBaseContext(), "");
			// An empty stored CPF means no earlier login: the controller gets a listener that
			// toggles the keyboard and removes the splash when the scroll ends.
			if (cpf.compareTo("") == 0) {

				layerController = new LayerController(this, new MovingBackGround.ScrollEndListener() {

					@Override
					public void onScrollEnd() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								login.closeOrOpenKeyBoard();
								layerController.removeSplash();
							}
						});

					}
				});

				login = new Login(this, cpf);
				cursos = new Cursos(this);
				layerController.addComponets(login.getView(), cursos.getView());
			} else {

				layerController = new LayerController(this);
				login = new Login(this, cpf);
				cursos = new Cursos(this);
				layerController.addComponets(login.getView(), cursos.getView());
			}

		}
	}

	public Cursos getCursos() {
		return cursos;
	}

	public void setCursosPagerFragmen(CursosPagerFragment fragment) {
		cursos.setCursosPagerFragment(fragment);
	}

	public void scrollBackGround(int pageNumber, int offSet ) {
		layerController.setScrollXIniZero(pageNumber, offSet);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * Unlike the goToFragment methods, it ignores savedInstace, sets no animation and does not
	 * change current.
	 */
	private Fragment setFragment(FRAGMENTS frag) {
		Fragment fragment = frag.getFragment();
		currentFragment = fragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.activity_main_container, fragment, frag.tag);
		transaction.commit();
		return fragment;
	}

	public void goToFragmentLeft(FRAGMENTS frag) {
		goToFragmentLeft(frag, null);
	}

	/**
	 * Replaces the container with a fade-out of the old fragment, then animates the layers with
	 * animate(true).
	 */
	public void goToFragmentLeft(FRAGMENTS frag, Bundle bundle) {

		if (savedInstace) {
			return;
		}

		Fragment fragment = frag.getFragment();

		current = frag;
		currentFragment = fragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.no_animation, R.anim.fast_fade_out);

		transaction.replace(R.id.activity_main_container, fragment, frag.tag);
		transaction.commit();
		layerController.animate(true);

	}

	public void goToFragmentRight(FRAGMENTS frag, Bundle bundle) {
		Fragment fragment;

		fragment = frag.getFragment();
		goToFragmentRight(frag, fragment, bundle);

	}

	/**
	 * Course clicks stay disabled while the layers scroll; at the scroll's end they are enabled
	 * again, and on the UI thread the login layer is removed and the screen is marked as logged
	 * in.
	 */
	public void moveToChoseProductId() {
		final BaseFragment fragFrame = (BaseFragment) FRAGMENTS.CHOSE_PRODUTO.getFragment();
		this.cursos.setEnabled(false);

		layerController.moveToChoseProductId(new MovingBackGround.ScrollEndListener() {

			@Override
			public void onScrollEnd() {

				fragFrame.enableClick();
				cursos.setEnabled(true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						layerController.removeLogin();
                        current = FRAGMENTS.CHOSE_PRODUTO;
                        hasAlreadyLoggedIn = true;

                        // Registered here once, on login; from then on onResume registers the
                        // receiver again after each pause.
                        registerAnnotationReceiver(true);
					}
				});
			}
		});
	}

	public void goToFragmentRight(FRAGMENTS frag, Fragment fragment, Bundle bundle) {
		if (savedInstace) {
			return;
		}
		// Arguments are attached only when a bundle is given; otherwise the fragment keeps
		// whatever arguments it had.
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		current = frag;
		currentFragment = fragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.fast_fade_in, R.anim.no_animation);

		transaction.replace(R.id.activity_main_container, fragment, frag.tag);
		transaction.commit();

	}

	@Override
	public void onBackPressed() {
		// Shelf returns to course choice. Course choice finishes only when the pager's doBack
		// returns true. Any other state, including a null current, sets savedInstace and hands the
		// press to the system.
		if (current == FRAGMENTS.SHELF) {
			goToFragmentLeft(FRAGMENTS.CHOSE_PRODUTO);
		} else if (current == FRAGMENTS.CHOSE_PRODUTO) {
			try {
				CursosPagerFragment frag = (CursosPagerFragment) currentFragment;
				if (frag.doBack()) {
					super.onBackPressed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			savedInstace = true;
			super.onBackPressed();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        // Status broadcasts from the upload service; the receiver is registered on every resume
        // and unregistered in onPause, so the two calls stay paired.
        intentFilter.addAction("com.alexbbb.uploadservice.broadcast.status");
        registerReceiver(uploadReceiver, intentFilter);

        String votesData = MyPreferences.getSavedVotes(this, "");
        // Votes are resent only when the network is up and something is stored; they are cleared
        // only on success, so a failure keeps them for the next resume.
        if (UrlUtils.isNetworkAvailable(this) && !"".equals(votesData)) {
            Logger.d(votesData);
            voteAll(votesData);
        }

        if (hasAlreadyLoggedIn) {
            registerAnnotationReceiver(true);
        }
    }

    private FrameLayout rootView;
    private AnnotationBroadcastReceiver annotationReceiver;

    /**
     * The receiver is built once, on first use, with rootView. true registers it with
     * LocalBroadcastManager for "event_show_alert", and false unregisters it.
     */
    protected void registerAnnotationReceiver(boolean status) {
        if (annotationReceiver == null) {
            annotationReceiver = new AnnotationBroadcastReceiver(this, rootView);
        }

        if (status) {
            //Filtrando pela action de alerta de anotacoes...
            IntentFilter intentFilter = new IntentFilter("event_show_alert");
            LocalBroadcastManager.getInstance(this).registerReceiver(annotationReceiver, intentFilter);
        }
        else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(annotationReceiver);
        }
    }

    /**
     * Only logs progress, errors and completion; it changes no state.
     */
    private final BroadcastReceiver uploadReceiver = new AbstractUploadServiceReceiver() {

        @Override
        public void onProgress(int progress) {
            Log.i("AndroidUploadService", "The progress is: " + progress);
        }

        @Override
        public void onError(Exception exception) {
            Log.e("AndroidUploadService", exception.getLocalizedMessage(), exception);
        }

        @Override
        public void onCompleted(int serverResponseCode, String serverResponseMessage) {
            Log.i("AndroidUploadService", "Upload completed: " + serverResponseCode + ", " + serverResponseMessage);

        }

    };

	/**
	 * Builds the vote URL from the device id, CPF, token and app identifier, and sends it as a GET
	 * request; the failure and finish handlers take no action.
	 */
	private void voteAll(final String votesData) {
		String deviceId = Util.getDevice(this);
		String cpf = MyPreferences.getCPF(this, "");
		String token = MyPreferences.getToken(this, "");
		// The isTablet resource selects which app identifier the server receives.
		String app = (this.getResources().getBoolean(R.bool.isTablet)) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE";
		String voteUrl = UrlUtils.getVoteUrl(deviceId, cpf, token, app, votesData);
		RestClient.get(voteUrl, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				MyPreferences.clearSavedVotes(MainActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registrations in onResume; the annotation receiver is always unregistered
		// here, even before login.
		unregisterReceiver(uploadReceiver);
        registerAnnotationReceiver(false);
	}
}
