/*
 * Popover that walks a user through nested lists as a stack of pages in a non-swipeable pager. The
 * stack starts with a product list. Next comes a theme list from SurveyManager, a product's theme
 * list or its area list, then subspecialty or theme lists, and finally a gallery of one theme's
 * slides. The class listens to every page it pushes: each selection appends a new view to views
 * and jumps to it, and the back button pops the last one. When the owning fragment is a
 * ShelfFragment, selections also send analytics events and page views. Tapping a gallery slide
 * opens GalleryActivity for that theme.
 */
package com.evrator.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.medgrupo.medreader.R;

import com.daniel.lupianez.casares.PopoverView;
import com.evrator.activities.GalleryActivity;
import com.evrator.beans.Curso;
import com.evrator.beans.Especialidade;
import com.evrator.beans.ThemeListItem;
import com.evrator.fragments.ShelfFragment;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.SurveyManager;

import java.util.ArrayList;

public class SlidesPopoverView extends PopoverView implements
		ProductListView.OnItemClickListener, com.evrator.views.EspecialidadeListView.OnItemClickListener, com.evrator.views.SlideListView.OnItemClickListener, View.OnClickListener ,GalleyView.OnItemClickListener{

	private Context context;

	private LayoutInflater inflater;

	private ViewPagerAdapter adapter;

	private View loadingView;
	private NonSwipeableViewPager viewPager;
	/**
	 * Page stack shown by the pager; index 0 is the product list, and the last entry is the page
	 * on screen.
	 */
	private ArrayList<View> views;

	private Button btnOk;
	private Button btnBack;

	/**
	 * Only the constructor that takes a Fragment sets this. With any other constructor it stays
	 * null, and no analytics are sent.
	 */
	private Fragment fragment;
    private Especialidade especialidade;

	public SlidesPopoverView(Context context, int layoutResId) {
		super(context, layoutResId);
		this.context = context;
	}

	public SlidesPopoverView(Context context, AttributeSet attrs, int layoutResId) {
		super(context, attrs, layoutResId);
		this.context = context;
	}

	public SlidesPopoverView(Context context, AttributeSet attrs, int defStyleAttr, int layoutResId) {
		super(context, attrs, defStyleAttr, layoutResId);
		this.context = context;
	}

    public SlidesPopoverView(Context context, View popoverView, Fragment fragment) {
        super(context, popoverView);
        this.context = context;

        this.loadingView = popoverView.findViewById(R.id.loading);
        this.viewPager = (NonSwipeableViewPager) popoverView
                .findViewById(R.id.viewPager);
        this.btnOk = (Button) popoverView.findViewById(R.id.bt_ok);
        this.btnBack = (Button) popoverView.findViewById(R.id.bt_back);
        this.fragment = fragment;

        config();
    }

    public SlidesPopoverView(Context context, AttributeSet attrs, View popoverView) {
        super(context, attrs, popoverView);
        this.context = context;

        this.loadingView = popoverView.findViewById(R.id.loading);
        this.viewPager = (NonSwipeableViewPager) popoverView
                .findViewById(R.id.viewPager);
        this.btnOk = (Button) popoverView.findViewById(R.id.bt_ok);
        this.btnBack = (Button) popoverView.findViewById(R.id.bt_back);

        config();
    }

    public SlidesPopoverView(Context context, AttributeSet attrs, int defStyleAttr, View popoverView) {
        super(context, attrs, defStyleAttr, popoverView);
        this.context = context;

        this.loadingView = popoverView.findViewById(R.id.loading);
        this.viewPager = (NonSwipeableViewPager) popoverView
                .findViewById(R.id.viewPager);
        this.btnOk = (Button) popoverView.findViewById(R.id.bt_ok);
        this.btnBack = (Button) popoverView.findViewById(R.id.bt_back);

        config();
    }

	/**
	 * Called by the constructors that receive popoverView, after the buttons and pager have been
	 * looked up there. Seeds the stack with the product list page, whose selections arrive in
	 * onItemClick(Curso).
	 */
	private void config() {
		if (fragment instanceof ShelfFragment) {
			AnalyticsManager.sendPageView(context, "meus_slides");
		}

		btnOk.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		views = new ArrayList<>();

		this.inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View vone = inflater.inflate(R.layout.view_productlist, null, false);
		ProductListView lv = (ProductListView) vone;
		lv.setOnItemClickListener(this);
		views.add(vone);
		
		adapter = new ViewPagerAdapter();
		this.viewPager.setAdapter(this.adapter);

	}

	/**
	 * The adapter is notified before moving, so the pager already knows about a page that was just
	 * pushed. The back button is hidden only on the first page.
	 */
	private void setActivePage(int page) {
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(page);

		if (page != 0) {
			btnBack.setVisibility(VISIBLE);
		} else {
			btnBack.setVisibility(GONE);
		}
	}

	// ##################################################
	// # ProductListView.OnItemClickListener #
	// ##################################################
	
	private Curso curso;

	/**
	 * A null product means the all option, and the page lists every ThemeListItem from
	 * SurveyManager. A product with an items list pushes a theme list, but only when that list is
	 * non-empty; a product without items but with areas pushes an area list. If no page was
	 * pushed, setActivePage below gets the current top index, so the screen stays put. For
	 * example, with only the product page in views, an empty items list leaves size 1 and page 0
	 * selected.
	 */
	@Override
	public void onItemClick(Curso curso) {
		if (curso == null) {
			if (fragment instanceof ShelfFragment) {
				AnalyticsManager.sendEvent(context, "meus_slides",
						"ui", "produtos/ver_todos", null);
                
                AnalyticsManager.sendPageView(context, "meus_slides/produtos/ver_todos");
			}
			
			View view = inflater.inflate(R.layout.view_slideview, null,
					false);
			SlideListView lv = (SlideListView) view;

			ArrayList<ThemeListItem> surveys = SurveyManager.getAll(context);
			lv.setItems(surveys);
			lv.setOnItemClickListener(this);

			views.add(view);

		} else {
			if (curso.getItems() != null) {
				if (fragment instanceof ShelfFragment) {
					AnalyticsManager.sendEvent(context, "meus_slides",
							"ui", String.format("produtos/%s", String.valueOf(curso.getID())), null);

					 AnalyticsManager.sendPageView(context, "meus_slides/produtos");
				}

				if (curso.getItems().size() > 0) {
					View view = inflater.inflate(R.layout.view_slideview,
							null, false);
					SlideListView lv = (SlideListView) view;
					lv.setItems(curso.getItems());
					lv.setOnItemClickListener(this);

					views.add(view);
				}
			} else {
				if (curso.getGrandeAreas() != null) {
					
					if (fragment instanceof ShelfFragment) {
						AnalyticsManager.sendEvent(context, "meus_slides",
								"ui", String.format("produtos/%s", String.valueOf(curso.getID())), null);
						 AnalyticsManager.sendPageView(context, String.format("meus_slides/produtos/%s", String.valueOf(curso.getID())));
                        
							if (especialidade != null) {
								if (especialidade.getSubEspecialidades() != null && especialidade.getSubEspecialidades().size() > 0) {
									 AnalyticsManager.sendPageView(context, String.format("meus_slides/produtos/%s/grande_areas/%s", String.valueOf(curso.getID()), String.valueOf(especialidade.getSubEspecialidades().get(0).getID())));
								}
							}
					}

                    
                    
					View view = inflater.inflate(
							R.layout.view_especialidadelist, null, false);
					EspecialidadeListView lv = (EspecialidadeListView) view;
					lv.setEspecialidades(curso.getGrandeAreas());

					lv.setOnItemClickListener(this);

					views.add(view);
				}
			}
		}

		// Remembered for the analytics paths of later selections. It is null after the all-surveys
		// choice, and the specialty chosen under the last product is dropped.
		this.curso = curso;
		this.especialidade = null;
		setActivePage(views.size() - 1);
	}

	// ##################################################
	// # EspecialidadeListView.OnItemClickListener #
	// ##################################################

	@Override
	public void onItemClick(Especialidade especialidade) {
		// Analytics go out only for a shelf owner and only when the specialty has subspecialties;
		// the first subspecialty's ID fills the area segment of the path.
		if (fragment instanceof ShelfFragment && especialidade != null) {
			
			if (especialidade.getSubEspecialidades() != null && especialidade.getSubEspecialidades().size() > 0) {
				
				AnalyticsManager.sendEvent(context, "meus_slides",
						"ui", String.format("produtos/%s/especialidade/%s", String.valueOf(curso.getID()), String.valueOf(especialidade.getID())), String.valueOf(especialidade.getSubEspecialidades().get(0).getID()));
				
				 AnalyticsManager.sendPageView(context, String.format("meus_slides/produtos/%s/grande_area/%s/especialidade/%s", String.valueOf(curso.getID()), String.valueOf(especialidade.getSubEspecialidades().get(0).getID()), String.valueOf(especialidade.getID())));
			}
		}

		// A specialty with subspecialties pushes another area list bound to this same handler, so
		// nesting can go any number of levels. One without them pushes its item list if it has
		// one, and otherwise no page is added.
		if (especialidade.getSubEspecialidades() != null && especialidade.getSubEspecialidades().size() > 0) {
			// Lista de especialidades das sub Especialidades
			View view = inflater.inflate(R.layout.view_especialidadelist, null, false);
			EspecialidadeListView lv = (EspecialidadeListView) view;
			lv.setEspecialidades(especialidade.getSubEspecialidades());

			lv.setOnItemClickListener(this);

			views.add(view);
		} else {
			if (especialidade.getItems() != null) {
				// Itens da Especialidade
				View view = inflater.inflate(R.layout.view_slideview,
						null, false);
				SlideListView lv = (SlideListView) view;
				lv.setItems(especialidade.getItems());

				lv.setOnItemClickListener(this);

				views.add(view);
			}
		}
		
		// Kept so that a theme picked next can build its analytics path from it.
		this.especialidade = especialidade;

		setActivePage(views.size() - 1);
	}

	// ##################################################
	// # SlideListView.OnItemClickListener #
	// ##################################################

	@Override
	public void onItemClick(final ThemeListItem item) {
		// Fires analytics only when the specialty picked last had subspecialties. Themes from a
		// product's own list or from the SurveyManager list follow a cleared especialidade and
		// send none.
		if (fragment instanceof ShelfFragment && especialidade != null) {
			if (especialidade.getSubEspecialidades() != null && especialidade.getSubEspecialidades().size() > 0) {
				AnalyticsManager.sendEvent(context, "meus_slides",
						"ui", String.format("produtos/%s/especialidade/%s/tema/%s", String.valueOf(curso.getID()), String.valueOf(especialidade.getID()), String.valueOf(item.getBookID())), null);
				 AnalyticsManager.sendPageView(context, String.format("meus_slides/produtos/%s/grande_area/%s/especialidade/%s/tema/%s", String.valueOf(curso.getID()), String.valueOf(especialidade.getSubEspecialidades().get(0).getID()), String.valueOf(especialidade.getID()), String.valueOf(item.getBookID())));
				 AnalyticsManager.sendPageView(context, String.format("meus_slides/produtos/%s/grande_areas/%s/tema/%s", String.valueOf(curso.getID()), String.valueOf(especialidade.getSubEspecialidades().get(0).getID()), String.valueOf(item.getBookID())));
			}
		}

		// Gallery com o tema
		View view = inflater.inflate(R.layout.view_galleryview, null, false);
		// Every theme pick pushes a fresh gallery page for that item, and the gallery reports
		// slide taps back to this class.
		GalleyView lv = (GalleyView) view;
		lv.setItem(item);
		lv.setOnItemClickListener(this);

		views.add(view);

		setActivePage(views.size() - 1);
	}
	
	/**
	 * Opens GalleryActivity with the whole item as an extra.
	 */
	@Override
	public void onItemClick(ThemeListItem item, int selectedIndex) {
		Intent intent = new Intent(context, GalleryActivity.class);
		intent.putExtra(GalleryActivity.EXTRA_ITEM, item);
		
		context.startActivity(intent);
	}

	// ##################################################
	// # OnClickListener #
	// ##################################################

	@Override
	public void onClick(View v) {
		// OK closes the popover through the base class; back pops one page but never removes the
		// product list at index 0.
		if (v.getId() == R.id.bt_ok) {
			dissmissPopover(true);
		} else if (v.getId() == R.id.bt_back) {
			if (views.size() > 1) {
				// The pager moves to the previous page before the top view is removed. For
				// example, with three pages active is 2: page 1 is selected, views shrinks to two,
				// and the notify lets getItemPosition drop the removed view.
				int active = views.size() - 1;
				setActivePage(active - 1);
				views.remove(active);
				adapter.notifyDataSetChanged();
			}
		}

	}

	public class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			Log.d("SlidePop", "getCount = " + views.size());
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Pages are the stored views themselves and are never inflated here, so a page destroyed
		 * off screen and shown again is the same view with whatever state it holds.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			View layout = views.get(pos);
			Log.d("SlidePop", "instantiateItem: position = " + pos + " - " + layout);
			container.addView(layout);
			return layout;
		}

		@Override
		public int getItemPosition(Object object) {
			Log.d("SlidePop", "getItemPosition: " + object);
			// Views still in the stack keep their positions because pages are only added or
			// removed at the end; a popped view gets POSITION_NONE and is destroyed.
			return views.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			Log.d("SlidePop", "destroyItem: position = " + position);
			container.removeView((View) view);
		}
	}

}
