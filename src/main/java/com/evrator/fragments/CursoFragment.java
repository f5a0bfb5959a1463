/*
 * One course page in the course pager: it starts on the course logo, then fades the logo out and
 * either fades in the list of that course's large areas or, when no area has sub-entries, opens
 * the shelf directly. The pager calls update() on every scroll tick and update(Bundle) before a
 * programmatic jump, so the flags loading, loadedMenu and automatic decide what each call does. An
 * automatic arrival runs the logo fade, while a manual arrival only resets to the logo until the
 * user taps it. setArguments must run before onCreateView, because the logo image and the area
 * lookup both read produtoId.
 */
package com.evrator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.activities.MainActivity;
import com.evrator.data.CURSOS;
import com.evrator.data.DataController;
import com.evrator.data.GrandeArea;
import com.evrator.pdf.util.Config;
import com.evrator.utils.AnalyticsManager;

import java.util.ArrayList;

public class CursoFragment extends BaseFragment {

	/**
	 * Duration in milliseconds of the list fade-in in showGrandesAreas; the logo fade-outs pass
	 * their own 1000 or 1500 ms.
	 */
	private static final long ANIMATION_TIME = 500;

	/**
	 * Filled only by setArguments from "produtoid"; it picks the logo image and the areas, labels
	 * analytics events, and goes into every bundle sent to the shelf.
	 */
	private String produtoId;
	private String nomeProduto;

	private TextView tvTitle;
	private ListView lvGrandesAreas;
	private ImageView imageLogo;

	/**
	 * Null until loadGrandesAreas fetches it, and reset to null in onDestroyView so a recreated
	 * view fetches again.
	 */
	private ArrayList<GrandeArea> grandesAreas;

	/**
	 * Assigned only when areas are found; showGrandesAreas calls notifyDataSetChanged on it once
	 * the list has faded in.
	 */
	private MyArrayAdapter adapter;

	/**
	 * True when at least one area reports hasSub; it decides whether the logo fade ends on the
	 * list or on the shelf.
	 */
	private boolean hasSub = false;

	/**
	 * Set when an automatic update starts the logo fade, and cleared when the list finishes fading
	 * in or the shelf is opened; while it is set, update() returns without acting.
	 */
	private boolean loading = false;

	/**
	 * Becomes true once the list has been fully shown; after that, a non-automatic update() leaves
	 * the page as it is.
	 */
	private boolean loadedMenu = false;

	/**
	 * Set by update(Bundle) before the pager jumps here, so the next update() runs the fade
	 * instead of the plain logo reset; showLogo and both fade endings clear it.
	 */
	private boolean automatic = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A freshly created instance starts with no transition running and no menu shown, so its
		// first update() acts.
		loading = false;
		loadedMenu = false;
	}
	
	/**
	 * Cancels any running fade on the three views; because the fades keep their end alpha
	 * (fillAfter), clearing also releases that held state.
	 */
	public void clearAnimations() {
		tvTitle.clearAnimation();
		imageLogo.clearAnimation();
		lvGrandesAreas.clearAnimation();
	}

	/**
	 * Reports the loading flag, which doBack checks so the page is not left mid-transition.
	 */
	public boolean isLoading() {
		return loading;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are bound before setComponents and loadGrandesAreas, since both dereference
		// them.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_curso, container, false);

		tvTitle = (TextView) rootView.findViewById(R.id.curso_txTitulo);
		tvTitle.setTypeface(Config.getTypeFace(tvTitle.getContext()));
		lvGrandesAreas = (ListView) rootView.findViewById(R.id.curso_lv_grandes_areas);
		imageLogo = (ImageView) rootView.findViewById(R.id.curso_iv_logo);

		setComponents();

		loadGrandesAreas();

		return rootView;
	}

	@Override
	public void update() {
		// A null tvTitle means there is no view (not yet created or already destroyed), and the
		// pager's scroll callback can still call update() then.
		if (tvTitle != null) {
			if (!loading) {
				// SÓ PARA FAZER A TRANSAÇÃO CASO SEJA A PRIMEIRA VEZ QUE ENTROU ALI
				if (automatic || !loadedMenu) {

					// Fetches only when grandesAreas is null, so repeated updates reuse the list
					// already loaded.
					loadGrandesAreas();

					// Example: goToPage sets automatic, so update() sets loading, fades the logo
					// over 1500 ms, and the scroll ticks during the fade do nothing; a manual
					// swipe only resets to the logo.
					if (!automatic) {
						showLogo();
					} else {
						loading = true;
						hideLogo(1500);
					}

				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view references lets the null checks in update, showGrandesAreas and the
		// fade end skip work once the view is gone; clearing grandesAreas makes a new view fetch
		// again.
		tvTitle = null;
		lvGrandesAreas = null;
		imageLogo = null;
		grandesAreas = null;
	}

	private class MyArrayAdapter extends ArrayAdapter<GrandeArea> {

		ArrayList<GrandeArea> itens;

		public MyArrayAdapter(Context context, ArrayList<GrandeArea> itens) {
			super(context, R.layout.item_list_shelf, itens);
			this.itens = itens;
		}

		@Override
		public int getCount() {
			// Counts the list the fragment itself holds, so the rows follow that list after
			// notifyDataSetChanged.
			return itens.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows still carry the previous item's text, so the text and typeface are set
			// on every call.
			if (convertView == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_list_grandes_areas, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.item_list_grandes_areas_tv);
			tv.setText(itens.get(position).getNome());
			tv.setTypeface(Config.getTypeFace(tv.getContext()));

			return convertView;
		}

	}

	/**
	 * Runs at the end of the logo fade, which can finish after the view was destroyed, hence the
	 * tvTitle check.
	 */
	private void showGrandesAreas() {
		if (tvTitle != null) {

			tvTitle.clearAnimation();
			tvTitle.setVisibility(View.VISIBLE);

			imageLogo.setVisibility(View.INVISIBLE);
			imageLogo.clearAnimation();

			lvGrandesAreas.setVisibility(View.VISIBLE);
			lvGrandesAreas.clearAnimation();
			// Fades the list from 0 to 1 over ANIMATION_TIME; only when this ends do the flags
			// settle with loading false, loadedMenu true and automatic false.
			lvGrandesAreas.startAnimation(createAnimationBack(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// String.valueOf turns a null produtoId into the label "null".
					AnalyticsManager.sendEvent(mActivity, "indice", "ui", String.format("%s", String.valueOf(produtoId)),
							null);
					loading = false;
					loadedMenu = true;
					automatic = false;
					adapter.notifyDataSetChanged();

				}
			}, ANIMATION_TIME));
		}
	}

	/**
	 * Resets to the logo-only state with no animation; the title and list become INVISIBLE, so
	 * they keep their layout space.
	 */
	private void showLogo() {

		tvTitle.clearAnimation();
		tvTitle.setVisibility(View.INVISIBLE);

		lvGrandesAreas.clearAnimation();
		lvGrandesAreas.setVisibility(View.INVISIBLE);

		imageLogo.setVisibility(View.VISIBLE);
		imageLogo.clearAnimation();

		// Clearing automatic means the next scroll tick repeats this reset rather than starting a
		// fade.
		automatic = false;

	}

	/**
	 * Hides the title and list, then fades the logo from 1 to 0 over time ms; fillAfter keeps it
	 * transparent until its animation is cleared.
	 */
	private void hideLogo(long time) {

		tvTitle.clearAnimation();
		tvTitle.setVisibility(View.INVISIBLE);

		lvGrandesAreas.clearAnimation();
		lvGrandesAreas.setVisibility(View.INVISIBLE);

		imageLogo.setVisibility(View.VISIBLE);
		imageLogo.clearAnimation();
		imageLogo.startAnimation(createAnimation(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// When areas have sub-entries the list is shown; otherwise the flags are cleared
				// and the shelf opens for the whole product, with no area id.
				if (hasSub) {

					showGrandesAreas();

				} else {

					loading = false;
					automatic = false;
					Bundle b = new Bundle();
					b.putString("produtoid", produtoId);
					b.putString("nome_produto", nomeProduto);
					// The view may have been destroyed during the fade, so the logo is hidden only
					// if it still exists.
					if (imageLogo != null)
						imageLogo.setVisibility(View.INVISIBLE);
					((MainActivity) mActivity).goToFragmentRight(MainActivity.FRAGMENTS.SHELF, b);
				}

			}
		}, time));

	}

	@Override
	public void setArguments(Bundle b) {
		// b must not be null, since both keys are read from it at once.
		super.setArguments(b);
		produtoId = b.getString("produtoid");
		nomeProduto = b.getString("nome_produto");
	}

	@Override
	public void update(Bundle b) {
		// Only records the flag, which is false when the key is absent; the next update() acts on
		// it.
		automatic = b.getBoolean("automatic");
	}

	public String getProdutoId() {
		return produtoId;
	}

	private void loadGrandesAreas() {
		// Areas are fetched once per view, since onDestroyView drops them with it. A null result
		// leaves hasSub false and sets no adapter, so a logo click goes straight to the shelf.
		if (grandesAreas == null) {
			grandesAreas = DataController.getInstance().getGrandesAreas(produtoId);
			hasSub = false;
			if (grandesAreas != null) {

				// Stops at the first area that has sub-entries; for areas [no, yes, no] it stops
				// at the second with hasSub true.
				for (int i = 0; i < grandesAreas.size(); i++) {
					if (grandesAreas.get(i).hasSub()) {
						hasSub = true;
						break;
					}
				}

				adapter = new MyArrayAdapter(mActivity.getBaseContext(), grandesAreas);
				lvGrandesAreas.setAdapter(adapter);
			}
		}
	}

	private void setComponents() {

		// The logo image is chosen by product id.
		imageLogo.setImageResource(CURSOS.getImage(produtoId));

		imageLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without sub-entries the tap opens the shelf at once, skipping the fade;
				// otherwise the logo fades over 1000 ms.
				if (!hasSub) {
					Bundle b = new Bundle();
					b.putString("produtoid", produtoId);
					b.putString("nome_produto", nomeProduto);
					((MainActivity) mActivity).goToFragmentRight(MainActivity.FRAGMENTS.SHELF, b);
				} else
					hideLogo(1000);

			}

		});

		lvGrandesAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// pos indexes grandesAreas directly, because the adapter shows that same list in
				// the same order.
				String grandeId = grandesAreas.get(pos).getId();
				AnalyticsManager.sendEvent(mActivity, "indice", "ui",
						String.format("%s/ver_grande_area/%s", String.valueOf(produtoId), grandeId), null);
				Bundle b = new Bundle();
				b.putString("produtoid", produtoId);
				// The extra "grandeAreaId_id" key is the only difference from the whole-product
				// bundle, so the shelf can open on this area.
				b.putString("grandeAreaId_id", grandeId);
				b.putString("nome_produto", nomeProduto);
				((MainActivity) mActivity).goToFragmentRight(MainActivity.FRAGMENTS.SHELF, b);
			}
		});
	}

	private AlphaAnimation createAnimation(Animation.AnimationListener listener, long time) {
		// Fades from opaque to transparent.
		AlphaAnimation a = new AlphaAnimation(1f, 0f);
		a.setDuration(time);
		a.setFillAfter(true);
		a.setAnimationListener(listener);
		return a;
	}

	private AlphaAnimation createAnimationBack(Animation.AnimationListener listener, long time) {
		// Fades from transparent to opaque; the listener is optional here.
		AlphaAnimation a = new AlphaAnimation(0f, 1f);
		a.setDuration(time);
		a.setFillAfter(true);
		if (listener != null) {
			a.setAnimationListener(listener);
		}
		return a;
	}

}
