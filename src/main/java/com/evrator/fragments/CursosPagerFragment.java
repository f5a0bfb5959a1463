/*
 * Hosts the course pages in a swipeable pager. Page 0 is an empty chooser, and each later page is
 * a CursoFragment built in getFragments with its product id and display name. Every scroll tick
 * moves the activity's background by the pager offset and calls update() on the current page,
 * which is how a page starts its logo and list transition. goToPage first marks the target page
 * automatic and then switches to it, while doBack returns to the chooser unless the current page
 * is mid-transition.
 */
package com.evrator.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.medgrupo.medreader.R;

import com.evrator.activities.MainActivity;
import com.evrator.customComponets.CustomViewPager;
import com.evrator.data.CURSOS;
import com.evrator.utils.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;

public class CursosPagerFragment extends BaseFragment {

	private CustomViewPager pager;
	private MyPageAdapter pageAdapter;
	private List<BaseFragment> fragments;

	/**
	 * Remembered so that a pager created later in onCreateView starts in the last requested state.
	 */
	private boolean enabled = true;

	public static enum FRAGMENTS {
		/**
		 * fragNum must equal the page's index in the list from getFragments; for example MED(2) is
		 * the third entry, the CURSOS.MED page.
		 */
		CHOSE_PRODUTO(0), MEDCURSO(1), MED(2), MEDELETRO(3), INTENSIVAO(4), RAC(5), CP_MED(6), ADAPTAMED(7),;

		public int fragNum;

		private FRAGMENTS(int num) {
			fragNum = num;
		}
	}

	/**
	 * Page 0, the course chooser: an empty page, since the course buttons live in the Cursos layer
	 * behind the pager.
	 */
	public static class CursosFragment extends LoginFragment {
	}

	public MyPageAdapter getPageAdapter() {
		return pageAdapter;
	}

	public CustomViewPager getPager() {
		return pager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsManager.sendPageView(this.getActivity(), "indice");
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) this.mActivity).getLayerController().showCursos();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager_cursos, container, false);

		pager = (CustomViewPager) rootView.findViewById(R.id.pager_cursos_viewPager);
		// With eight pages, a limit of 8 keeps every page's fragment and view alive.
		pager.setOffscreenPageLimit(8);
		pager.setPagingEnabled(enabled);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				((MainActivity) mActivity).scrollBackGround(position, positionOffsetPixels);

				pager.setDuration(1000);

				// This runs on every scroll tick; CursoFragment's flags make repeated calls
				// harmless, since it returns early while loading or once its menu is shown.
				fragments.get(pager.getCurrentItem()).update();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		((MainActivity) mActivity).setCursosPagerFragmen(this);

		initAdapter();

		return rootView;
	}

	@Override
	public void enableClick() {
		enabled = true;
		if (pager != null)
			pager.setPagingEnabled(enabled);
		super.enableClick();
	}

	@Override
	public void disableClick() {
		enabled = false;
		if (pager != null)
			pager.setPagingEnabled(enabled);
		super.disableClick();
	}

	/**
	 * Each call creates new page fragments and attaches a fresh adapter over them.
	 */
	public void initAdapter() {

		fragments = getFragments();

		pager.removeAllViews();
		pageAdapter = new MyPageAdapter(getChildFragmentManager(), fragments);
		pager.setAdapter(pageAdapter);
	}

	/**
	 * getItem returns the prebuilt instances from the list instead of creating pages.
	 */
	private class MyPageAdapter extends FragmentPagerAdapter {

		private List<BaseFragment> fragments;

		public MyPageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}

	/**
	 * Returns true only on the chooser page, so the caller handles back there; otherwise it
	 * returns false and moves to the chooser unless the page is loading. The cast holds because
	 * every page after 0 is a CursoFragment.
	 */
	public boolean doBack() {
		if (this.pager.getCurrentItem() == 0) {
			return true;
		} else {
			if (!((CursoFragment) fragments.get(pager.getCurrentItem())).isLoading()) {
				goToPage(FRAGMENTS.CHOSE_PRODUTO);
			}
		}
		return false;
	}

	public void goToPage(final FRAGMENTS frag) {

		// Posted to the UI thread so callers on any thread can use it. update(bundle) runs before
		// the page switch, so automatic is already set when the scroll ticks call update().
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Bundle bundle = new Bundle();
				bundle.putBoolean("automatic", true);

				fragments.get(frag.fragNum).update(bundle);
				pager.goToPage(frag.fragNum);

			}
		});

	}

	/**
	 * The list order must match the fragNum values; RAC uses the display name "R.A." instead of
	 * its enum name.
	 */
	public List<BaseFragment> getFragments() {

		List<BaseFragment> ret = new ArrayList<BaseFragment>();
		ret.add(new CursosFragment());

		Bundle b = new Bundle();
		b.putString("produtoid", CURSOS.MEDCURSO.id);
		b.putString("nome_produto", CURSOS.MEDCURSO.name());

		CursoFragment f = new CursoFragment();
		f.setArguments(b);

		ret.add(f);

		Bundle b1 = new Bundle();
		b1.putString("produtoid", CURSOS.MED.id);
		b1.putString("nome_produto", CURSOS.MED.name());

		CursoFragment f1 = new CursoFragment();
		f1.setArguments(b1);

		ret.add(f1);

		Bundle b2 = new Bundle();
		b2.putString("produtoid", CURSOS.MEDELETRO.id);
		b2.putString("nome_produto", CURSOS.MEDELETRO.name());

		CursoFragment f2 = new CursoFragment();
		f2.setArguments(b2);

		ret.add(f2);

		Bundle b3 = new Bundle();
		b3.putString("produtoid", CURSOS.INTENSIVAO.id);
		b3.putString("nome_produto", CURSOS.INTENSIVAO.name());

		CursoFragment f3 = new CursoFragment();
		f3.setArguments(b3);

		ret.add(f3);

		Bundle b4 = new Bundle();
		b4.putString("produtoid", CURSOS.RAC.id);
		b4.putString("nome_produto", "R.A.");

		CursoFragment f4 = new CursoFragment();
		f4.setArguments(b4);
		ret.add(f4);

		Bundle b5 = new Bundle();
		b5.putString("produtoid", CURSOS.CP_MED.id);
		b5.putString("nome_produto", CURSOS.CP_MED.name());

		CursoFragment f5 = new CursoFragment();
		f5.setArguments(b5);

		ret.add(f5);

		Bundle b6 = new Bundle();
		b6.putString("produtoid", CURSOS.ADAPTAMED.id);
		b6.putString("nome_produto", CURSOS.ADAPTAMED.name());

		CursoFragment f6 = new CursoFragment();
		f6.setArguments(b6);

		ret.add(f6);

		return ret;
	}

	public void removeFragment(int index) {
		// Removing an entry shifts every later page down by one index before the adapter is
		// rebuilt over the same list.
		fragments.remove(index);
		pager.removeAllViews();
		pageAdapter = new MyPageAdapter(getChildFragmentManager(), fragments);
		pager.setAdapter(pageAdapter);
	}

}
