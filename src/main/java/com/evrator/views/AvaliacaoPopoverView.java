/*
 * Runs a survey inside a popover as a stack of pages shown in a non-swipeable ViewPager; the views
 * list is the adapter's data and its last entry is the newest page. Setting the book id fetches
 * the survey list and pushes a first page: a SlideListView for several themes, or a VoteView for
 * one. Callbacks from those pages push the next steps, first a VoteView, then a ConfirmVoteView,
 * then a gallery or completion view. The back button pops the top page.
 */
package com.evrator.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.medgrupo.medreader.R;

import com.daniel.lupianez.casares.PopoverView;
import com.evrator.beans.ServiceThemeList;
import com.evrator.beans.ThemeListItem;
import com.evrator.core.RestClient;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class AvaliacaoPopoverView extends PopoverView implements View.OnClickListener, VoteView.OnItemClickListener, GalleyView.OnItemClickListener, ConfirmVoteView.OnConfirmListener, SlideListView.OnItemClickListener {
    /**
     * Page stack shared with ViewPagerAdapter: index 0 is the first page and each push appends.
     * Every change must be followed by notifyDataSetChanged for the pager to see it.
     */
    private ArrayList<View> views;
    private Context context;
    private ViewPagerAdapter adapter;
    private LayoutInflater inflater;
    private String apostilaId;

    private View loadingView;
    private NonSwipeableViewPager viewPager;
    private Button btnOk;
    private Button btnBack;

    /**
     * These three constructors leave loadingView, viewPager and the buttons unset and skip
     * config(), so setApostilaId and the page callbacks rely on one of the View-taking
     * constructors.
     */
    public AvaliacaoPopoverView(Context context, int layoutId) {
        super(context, layoutId);
        this.context = context;
    }

    public AvaliacaoPopoverView(Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs, layoutId);
        this.context = context;
    }

    public AvaliacaoPopoverView(Context context, AttributeSet attrs, int defStyle, int layoutId) {
        super(context, attrs, defStyle, layoutId);
        this.context = context;
    }

    /**
     * Looks up the pager, loading indicator and buttons inside the supplied content view, which
     * must contain those ids, before config() wires them.
     */
    public AvaliacaoPopoverView(Context context, View view) {
        super(context, view);
        this.context = context;
        loadingView = view.findViewById(R.id.loading);
        viewPager = (NonSwipeableViewPager) view.findViewById(R.id.viewPager);
        btnOk = (Button) view.findViewById(R.id.bt_ok);
        btnBack = (Button) view.findViewById(R.id.bt_back);

        config();
    }

    public AvaliacaoPopoverView(Context context, AttributeSet attrs, View view) {
        super(context, attrs, view);
        this.context = context;
        loadingView = view.findViewById(R.id.loading);
        viewPager = (NonSwipeableViewPager) view.findViewById(R.id.viewPager);
        btnOk = (Button) view.findViewById(R.id.bt_ok);
        btnBack = (Button) view.findViewById(R.id.bt_back);

        config();
    }

    public AvaliacaoPopoverView(Context context, AttributeSet attrs, int defStyle, View view) {
        super(context, attrs, defStyle, view);
        this.context = context;
        loadingView = view.findViewById(R.id.loading);
        viewPager = (NonSwipeableViewPager) view.findViewById(R.id.viewPager);
        btnOk = (Button) view.findViewById(R.id.bt_ok);
        btnBack = (Button) view.findViewById(R.id.bt_back);

        config();
    }

    /**
     * Creates an empty stack and adapter and shows the loading indicator, which stays visible
     * until the request made in getContent returns.
     */
    private void config() {
        btnBack.setOnClickListener(this);

        views = new ArrayList<>();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);

        loadingView.setVisibility(VISIBLE);
    }

    public String getApostilaId() {
        return apostilaId;
    }

    /**
     * Starts the request immediately, so each call fetches again and, on success, appends another
     * first page to the stack.
     */
    public void setApostilaId(String apostilaId) {
        this.apostilaId = apostilaId;
        getContent(apostilaId);
    }

    /**
     * The adapter is notified before moving, so a page that was just pushed exists when
     * setCurrentItem targets it. The back button shows only when the target page is a VoteView; a
     * ConfirmVoteView page, for instance, hides it.
     */
    private void setActivePage(int page) {
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(page);

        View view = views.get(page);
        if (view instanceof VoteView) {
            btnBack.setVisibility(VISIBLE);
        } else {
            btnBack.setVisibility(GONE);
        }
    }

    private void showMessage(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void getContent(String bookId) {
        String deviceToken = Util.getDevice(context);
        String userCPF = MyPreferences.getCPF(context, "");
        String userToken = MyPreferences.getToken(context, "");
        // The product code is chosen by the isTablet boolean resource, so tablet and phone builds
        // send different values.
        String product = context.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE";
        String url = UrlUtils.getSurveyListInfo(deviceToken, userCPF, product, userToken, bookId);

        RestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                // The indicator is hidden on every success response, even one that adds no page.
                loadingView.setVisibility(GONE);
                View view;
                if(response != null) {

                    ServiceThemeList serviceList = new ServiceThemeList(response);
                    String sCode = serviceList.getCode();
                    // An empty code counts as 0, and other values go straight to parseInt. Code 0
                    // with more than one theme gives a SlideListView, with one non-null theme a
                    // VoteView, and otherwise a toast. Code 1 always gives a SlideListView, and
                    // code 2 shows a toast. Any other code adds nothing.
                    if ("".equals(sCode)) {
                        sCode = "0";
                    }
                    int code = Integer.parseInt(sCode);

                    if (code == 0) {

                        // Pesquisa de satisfação
                        if (serviceList.getThemes().size() > 1) {
                            // Coloca o SlideList
                            view = inflater.inflate(R.layout.view_slideview, null, false);
                            // Registering the popover as listener lets this slide list's item
                            // clicks push the later pages.
                            SlideListView slideListView = (SlideListView) view;
                            slideListView.setItems(serviceList.getThemes());
                            slideListView.setOnItemClickListener(AvaliacaoPopoverView.this);
                            views.add(view);
                            adapter.notifyDataSetChanged();

                        } else {
                            ArrayList<ThemeListItem> items = serviceList.getThemes();
                            if (items != null && items.size() > 0) {
                                ThemeListItem item = items.get(0);
                                if (item != null) {
                                    // Coloca a VoteView
                                    view = new VoteView(context);
                                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    VoteView voteView = (VoteView) view;
                                    voteView.setItem(item);
                                    voteView.setOnItemClickListener(AvaliacaoPopoverView.this);
                                    views.add(view);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Erro
                                    showMessage(context.getString(R.string.message_infos_not_found));
                                }
                            } else {
                                // Erro
                                showMessage(context.getString(R.string.message_infos_not_found));
                            }
                        }
                    } else if (code == 1) {
                        // Pesquisa de satisfação
                        // Coloca o SlideList
                        view = inflater.inflate(R.layout.view_slideview, null, false);
                        // Unlike the code 0 case, no listener is set here, so item clicks on this
                        // slide list do not reach the popover.
                        SlideListView slideListView = (SlideListView) view;
                        slideListView.setItems(serviceList.getThemes());
                        views.add(view);
                        adapter.notifyDataSetChanged();
                    } else if (code == 2) {
                        // Erro
                        showMessage(context.getString(R.string.message_infos_not_found));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable e, JSONObject errorResponse) {
                // On failure the popover is dismissed after the toast, whereas success paths that
                // add no page leave it open with no pages.
                loadingView.setVisibility(GONE);
                showMessage(context.getString(R.string.message_infos_not_found));
                dissmissPopover(true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_back:
                // Pops only when at least two pages exist, so the first page is never removed.
                // With three pages, sz is 2: the pager first moves to page 1, then index 2 is
                // removed, and the second notify lets getItemPosition report the removed view as
                // POSITION_NONE so the pager destroys it.
                if (views.size() > 1) {
                    int sz = views.size() - 1;
                    setActivePage(sz - 1);
                    views.remove(sz);
                    adapter.notifyDataSetChanged();
                }
                break;
        }

    }

    @Override
    public void onItemClick(ThemeListItem item, VoteView.VoteValue vote) {
        ConfirmVoteView confirmVoteView = new ConfirmVoteView(context);
        confirmVoteView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        confirmVoteView.setItem(item);
        confirmVoteView.setVoteValue(vote);
        confirmVoteView.setOnConfirmListener(this);
        views.add(confirmVoteView);
        setActivePage(views.size() - 1);
    }

    /**
     * The body is empty, so this callback neither pushes a page nor changes the current one.
     */
    @Override
    public void onItemClick(ThemeListItem item, int position) {

    }

    @Override
    public void onConfirm(ThemeListItem item, VoteView.VoteValue value, String obs) {
        // Picks the final page: a gallery when the item has at least one slide, otherwise a
        // completion view showing the vote. A null item always takes the completion branch. The
        // confirmation page stays beneath the new page on the stack.
        boolean hasSlides = false;

        if (item != null) {
            if (item.getSlides().size() > 0) {
                hasSlides = true;
            }
        }

        if (hasSlides) {
            View view = inflater.inflate(R.layout.view_galleryview, null, false);
            GalleyView galleyView = (GalleyView) view;
            galleyView.setItem(item);
            galleyView.setOnItemClickListener(this);
            views.add(view);
        } else {
            CompleteVoteView voteView = new CompleteVoteView(context);
            voteView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            voteView.setItem(item);
            voteView.setVoteValue(value);
            views.add(voteView);
        }
        setActivePage(views.size() - 1);
    }

    @Override
    public void onItemClick(ThemeListItem item) {
        VoteView voteView = new VoteView(context);
        voteView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        voteView.setItem(item);
        voteView.setOnItemClickListener(this);
        views.add(voteView);
        setActivePage(views.size() - 1);
    }

    /**
     * Exposes the views stack to the ViewPager, using each View object as its own page key.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            Log.d("SlidePop", "getCount = " + views.size());
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so object identity is how a page is matched
            // to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            Log.d("SlidePop", "instantiateItem: position = " + position + " - " + view);
            container.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            Log.d("SlidePop", "getItemPosition: " + object);
            // Views still in the stack keep their position. A popped view is not found, so it gets
            // POSITION_NONE, and the pager calls destroyItem for it after notifyDataSetChanged.
            return (views.contains(object) ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d("SlidePop", "destroyItem: position = " + position);
            container.removeView((View) object);
        }
    }
}
