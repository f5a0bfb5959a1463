/*
 * Shows a product's shelf of books, optionally narrowed to one grande área, and drives
 * downloading, unpacking, installing and opening them. getContent fetches the permitted list over
 * HTTP, falling back to the offline copy in MyPreferences. loadFromPermission then groups the
 * books through DataController into itensTotal, and MyArrayAdapter draws each Item as a horizontal
 * row of slots filled by buildShelf, rebuildShelf and rebuildView. A tap on a cover opens the
 * reader through openApostila or starts a download, and local broadcasts from the download, unzip,
 * install and thumbnail steps move that book's progress bar through its DownloadInProgress entry.
 * Parameters must arrive through setArguments or the saved bundle before onCreateView, and the
 * download receiver lives from onResume to onPause.
 */
package com.evrator.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.medgrupo.medreader.R;

import com.daniel.lupianez.casares.PopoverView;
import com.daniel.lupianez.casares.PopoverView.PopoverViewDelegate;
import com.evrator.MedreaderApplication;
import com.evrator.beans.SlideStartedEvent;
import com.evrator.customComponets.MyHorizontalScroll;
import com.evrator.data.Apostila;
import com.evrator.data.ApostilaTemp;
import com.evrator.data.DataController;
import com.evrator.data.DataController.Item;
import com.evrator.data.GrandeArea;
import com.evrator.data.SubEspecialidade;
import com.evrator.download.MyDownloadManager;
import com.evrator.http.AsyncHttp;
import com.evrator.http.HttpOnPostExecute;
import com.evrator.http.ServerUrls;
import com.evrator.pdf.manager.AnnotationBroadcastReceiver;
import com.evrator.pdf.util.Config;
import com.evrator.pdf.util.InstallManager;
import com.evrator.util.FileManager;
import com.evrator.util.UrlUtils;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.Decompress;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.SurveyManager;
import com.evrator.utils.Util;
import com.evrator.views.DetailPopoverView;
import com.evrator.views.SlidesPopoverView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.orhanobut.logger.Logger;
import com.radaee.reader.PDFReaderAct;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import hugo.weaving.DebugLog;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * A fragment that is also the PopoverViewDelegate for both popovers it opens, so dismissing either
 * one refreshes the list through popoverViewWillDismiss.
 */
public class ShelfFragment extends BaseFragment
		implements PopoverViewDelegate {

	/**
	 * One entry per book this fragment tracks a download for. Broadcasts find entries by book id
	 * through find, and the click handlers cap the list's size at MAX_DOWNLOADS_SIMULTANEOS.
	 */
	private ArrayList<DownloadInProgress> downloadsInProgress;
	private AnnotationBroadcastReceiver annotationReceiver;
	/**
	 * Turned on when DataController reports no grandes áreas for the product. Rows are then
	 * rebuilt as uncategorised chunks of N_APOSTILAS by filterListWithoutCategories, and only
	 * onCreateView turns it off again.
	 */
	private boolean listWithoutCategories;
	/**
	 * Label of the first row in the year dialog; picking that row shows every year.
	 */
	private static final String TODOS_OS_ANOS = "todos";
	private String produtoId;
	private PopoverView popoverView;
	/**
	 * Full grouped result of the last successful load. The year filters only read from it and
	 * build new lists.
	 */
	private ArrayList<Item> itensTotal;
	/**
	 * Largest number of books in any Item of itensTotal, used as the slot count buildShelf creates
	 * per row. It starts at -1, so no slots exist before the first load, and it only grows across
	 * reloads.
	 */
	private int maxNumOfItensPerRow;
	private String grandeAreaId;
	private BroadcastReceiver receiver;
	/**
	 * Stays true until the first pause or a state restore, so onResume skips a second fetch right
	 * after onCreateView has already started one.
	 */
	private boolean firstLoad = true;
	private Handler mainHandler;
    private InstallManager installManager;
	/**
	 * With a limit of 1, a second cover tap is refused while any entry remains in
	 * downloadsInProgress.
	 */
	private static final int MAX_DOWNLOADS_SIMULTANEOS = 1;
    /**
     * Books per row in uncategorised mode, and books per page for the circle indicator.
     */
    private static final int N_APOSTILAS = 5;
    private TextView tvCounter;
    private String title;
    private Button btSlides;
    private ProgressBar progressBar;
    private TextView tvHeader;
    private Button btAno;
    private ViewGroup rootView;
    private ListView listView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AnalyticsManager.sendPageView(getActivity(), "estante");
        rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_shelf, container, false);
        // Reset on each view creation; loadFromPermission may turn it on, and maxNumOfItensPerRow
        // is raised from -1 as data arrives.
        listWithoutCategories = false;
        maxNumOfItensPerRow = -1;
        progressBar = (ProgressBar) rootView
				.findViewById(R.id.shelf_progressBar);
        listView = (ListView) rootView.findViewById(R.id.shelf_listView);
        downloadsInProgress = new ArrayList<DownloadInProgress>();
        btSlides = (Button) rootView.findViewById(R.id.shelf_spinner_header_slides);
        btSlides.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The slides popover needs the network, so offline users get a dialog instead.
                boolean online = Util.isOnline(getContext());
                if (!online) {
                    new AlertDialog.Builder(getContext()).setTitle("MEDREADER")
                            .setMessage("Você precisa estar conectado para acessar esta " +
                                    "funcionalidade.")
                            .setNegativeButton("Fechar", null).show();
                } else {
                    AnalyticsManager.sendEvent(mActivity, "estante", "ui", "meus_slides", null);
                    showPopoverSlides(v);
                }
            }
        });
        btAno = (Button) rootView.findViewById(R.id.shelf_spinner_header_ano);
        btAno.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	AnalyticsManager.sendEvent(mActivity, "estante", "ui", "ano", null);
                showCustomDialog();
            }
        });
        tvHeader = (TextView) rootView
                .findViewById(R.id.shelf_spinner_header);
        tvHeader.setText(title);
        tvHeader.setTypeface(Config.getTypeFace(tvHeader.getContext()));
        // A restored instance reads its parameters from the bundle and loads its content in
        // onResume.
        if (savedInstanceState != null) {
            initParams(savedInstanceState);
            firstLoad = false;
        } else {
            getContent();
        }
        tvCounter = (TextView) rootView.findViewById(R.id.text_counter);
        // updateCounter uses both tvCounter and btSlides, so it must run after both are looked up.
        updateCounter();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered for the whole started period so slideStarted can refresh the counter; onStop
        // unregisters to match.
        MedreaderApplication.getInstance().getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MedreaderApplication.getInstance().getBus().unregister(this);
    }

    private void updateCounter() {
        // Shows the badge with the count and enables the slides button only when SurveyManager
        // reports at least one entry. At zero the badge is removed and the button disabled.
        int size = SurveyManager.sizeAll(mActivity);
        if (size > 0) {
            tvCounter.setText(String.valueOf(size));
            tvCounter.setVisibility(View.VISIBLE);
            btSlides.setEnabled(true);
        } else {
            btSlides.setEnabled(false);
            tvCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Broadcast handlers post their view updates through here. The Handler is created lazily on
     * the main looper and reused afterwards.
     */
    public void executeInMain(Runnable runnable) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(runnable);
	}

    @Subscribe
    public void slideStarted(SlideStartedEvent event) {
        updateCounter();
    }

    /**
     * Opens the year picker over the whole shelf; the item click handler applies the chosen year
     * to itensTotal.
     */
    private void showCustomDialog() {
		AnalyticsManager.sendPageView(getActivity(), "ano");
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Holo_Dialog_NoActionBar) {

        };
		dialog.setContentView(R.layout.anos_dialog);
	    ListView listV = (ListView) dialog.findViewById(R.id.ano_dialog_list);
	    final ArrayList<String> list = new ArrayList<String>(
	    		DataController.getInstance().getAnos());
	    list.add(0, TODOS_OS_ANOS);
		listV.setAdapter(new MySpinnerAdapter(mActivity.getApplicationContext(), R.layout.item_spinner_shelf, list));
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(DataController.getInstance() != null){
					if(DataController.getInstance().getAnos() != null){
						if(DataController.getInstance().getAnos().size() > 0){

							String year = TODOS_OS_ANOS;
							if(position > 0){
								year = DataController.getInstance().getAnos().get(position-1);
							}
							AnalyticsManager.sendEvent(mActivity, "ano", "ui",
									String.format("%s", year), null);
						}
					}
				}
				// Position 0 shows all of itensTotal; any other position shows only that year. In
				// both cases the result is regrouped into rows of five when there are no
				// categories.
				if (position == 0) {
					// todos os anos
					if (itensTotal != null) {
						ArrayList<Item> list = itensTotal;
						if (listWithoutCategories) {
							list = filterListWithoutCategories(list);
						}
						listView.setAdapter(new MyArrayAdapter(mActivity
								.getBaseContext(), list));
					}
				} else {
					ArrayList<Item> list = filtraPorAno(DataController
							.getInstance().getAnos().get(position - 1));
					if (listWithoutCategories) {
						list = filterListWithoutCategories(list);
					}
					listView.setAdapter(new MyArrayAdapter(mActivity
							.getBaseContext(), list));
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    @DebugLog
	protected void registerAnnotationReceiver(boolean register) {
		if (annotationReceiver == null)
			annotationReceiver = new AnnotationBroadcastReceiver(mActivity, rootView);
		if (register) {
			IntentFilter intentFilter = new IntentFilter("event_show_alert");
			LocalBroadcastManager.getInstance(mActivity).registerReceiver(
					annotationReceiver, intentFilter);
		} else
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
					annotationReceiver);
	}

	/**
	 * Each call makes a fresh receiver for the download, unzip, key and thumbnail actions and
	 * registers it locally. onPause unregisters whichever receiver the field holds, so every call
	 * must be paired with a later onPause.
	 */
	protected void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("br.com.med.download.downloadfail");
		intentFilter.addAction("br.com.med.download.downloadprogress");
		intentFilter.addAction("br.com.med.download.downloadcompleted");
		intentFilter.addAction("br.com.med.download.downloadstart");
		intentFilter.addAction("br.com.med.unzip.fail");
		intentFilter.addAction("br.com.med.unzip.success");
		intentFilter.addAction("br.com.med.key.generated");
		intentFilter.addAction("br.com.med.thumb.generated");
		intentFilter.addAction("br.com.med.thumb.progress");
		// Broadcasts carry the book id in id_download. The handlers map the stages onto one bar
		// with a max of 1110: downloadstart sets 10, downloadprogress sets progressStatus + 10,
		// key.generated sets 110 and thumb.progress sets progressStatus + 110.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, final Intent intent) {
				final String downloadId = intent
						.getStringExtra("id_download");

				if (intent.getAction().compareTo(
						"br.com.med.download.downloadprogress") == 0) {

					executeInMain(new Runnable() {

						@Override
						public void run() {
							DownloadInProgress d = find(downloadId, false);
							if (d != null) {
								int progress = intent
										.getIntExtra(
												"progressStatus",
												0);

								// Offset by 10 so the bar continues from the value downloadstart
								// set; progressStatus 40 shows as 50 of 1110. lastProgress keeps
								// the value so a rebound slot can resume from it.
								progress += 10;
								d.lastProgress = progress;
								// Kept at 1110, the same max that buildView and getView give every
								// slot bar.
								d.progressBar.setMax(1110);
								d.progressBar.setProgress(progress);
							}
						}
					});
				} else if (intent.getAction().compareTo(
						"br.com.med.download.downloadstart") == 0) {


					executeInMain(new Runnable() {

						@Override
						public void run() {
							DownloadInProgress d = find(downloadId, false);
							if (d != null) {
								// lastProgress restarts at 0 while the bar itself shows 10.
								d.lastProgress = 0;
								d.progressBar.setProgress(10);
								d.progressBar.setVisibility(View.VISIBLE);
							}
						}
					});
				} else if (intent.getAction().compareTo(
						"br.com.med.download.downloadcompleted") == 0) {
					// Runs directly in onReceive rather than through executeInMain. The entry
					// stays tracked while the zip is decompressed into the book's folder.
					DownloadInProgress d = find(downloadId, false);
					if (d != null) {
						Decompress.asynkDecompress(d.apostila.getFileZipName(),
								d.apostila.getFileName(),
								d.apostila.getFilePath(context),
								d.apostila.getId(), context);
					}
				} else if (intent.getAction().compareTo(
						"br.com.med.thumb.progress") == 0) {

					executeInMain(new Runnable() {

						@Override
						public void run() {
							DownloadInProgress d = find(downloadId, false);
							if (d != null) {
								int progress = intent
										.getIntExtra(
										"progressStatus", 0);

								// Offset by 110, the value key.generated leaves on the bar;
								// progressStatus 500 shows as 610 of 1110.
								progress += 110;
								d.progressBar.setProgress(progress);
							}
						}
					});
				} else if (intent.getAction().compareTo(
						"br.com.med.thumb.generated") == 0) {

					executeInMain(new Runnable() {

						@Override
						public void run() {
							// Final step: the entry is removed (remove = true), the installer
							// reference is dropped, the downloaded zip is deleted and the cover
							// label is recomputed.
							DownloadInProgress d = find(downloadId, true);
							if (d != null) {
								installManager = null;
								Util.deleteFile(d.apostila.getFilePath(mActivity)+ d.apostila.getFileZipName());
								d.progressBar.setVisibility(View.INVISIBLE);
								setLayer(d.label, d.ivApostila, d.apostila);
							}
						}
					});
				} else if (intent.getAction().compareTo(
						"br.com.med.key.generated") == 0) {

					executeInMain(new Runnable() {

						@Override
						public void run() {
							DownloadInProgress d = find(downloadId, false);
							if (d != null) {
								d.progressBar.setProgress(110);
							}
						}
					});
				} else if (intent.getAction().compareTo(
						"br.com.med.unzip.success") == 0) {
					// The entry stays tracked. An InstallManager is created for this book and kept
					// in installManager until thumb.generated clears it.
					DownloadInProgress d = find(downloadId, false);
					if (d != null) {
						Logger.d("inst", "installing");
						installManager = new InstallManager(mActivity, d.apostila);
						installManager.installAsync(d.apostila.getId());
					}
				} else if (intent.getAction().compareTo(
						"br.com.med.unzip.fail") == 0) {
					// Removing the entry frees the download slot. Both the zip and any unpacked
					// file are deleted before the label is recomputed, so setLayer's file check
					// runs after the deletions.
					DownloadInProgress d = find(downloadId, true);
					if (d != null) {
						Util.deleteFile(d.apostila.getFilePath(context)
								+ d.apostila.getFileZipName());
						Util.deleteFile(d.apostila.getFilePath(context)
								+ d.apostila.getFileName());
						Toast.makeText(mActivity.getApplicationContext(), R.string.med_erro_no_download,
								Toast.LENGTH_SHORT).show();
						d.progressBar.setVisibility(View.INVISIBLE);
						setLayer(d.label, d.ivApostila, d.apostila);
					}
				} else {

					// Of the filtered actions, only downloadfail reaches this branch. The entry is
					// removed and its bar hidden, so another download can start.
					if (intent.getAction().compareTo(
							"br.com.med.download.downloadfail") == 0) {
						Toast.makeText(mActivity.getApplicationContext(), R.string.med_erro_no_download,
								Toast.LENGTH_SHORT).show();


					}
					DownloadInProgress d = find(downloadId, true);
					if (d != null) {
						d.progressBar.setVisibility(View.INVISIBLE);
					}
				}

			}

		};
		// Registered on the application context's LocalBroadcastManager; onPause unregisters
		// through the same one.
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext())
				.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Adapter for the year dialog rows, bound to the same list the dialog's click handler indexes.
	 */
	private static class MySpinnerAdapter extends ArrayAdapter<String> {
		private List<String> anos;

		public MySpinnerAdapter(Context context, int resource,
				List<String> anos) {
			super(context, resource, anos);
			this.anos = anos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The typeface is applied only when a row is first inflated; recycled rows keep it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_spinner_shelf,
						null);
                TextView itemView = (TextView)convertView.findViewById(R.id.med_Shelf_tvItemSpinner);
                itemView.setTypeface(Config.getTypeFace(itemView.getContext()));
			}

			TextView itemView = (TextView) convertView
					.findViewById(R.id.med_Shelf_tvItemSpinner);
			itemView.setText(anos.get(position));

			// Returns the text view found in the inflated row, and that view comes back as
			// convertView on reuse.
			return itemView;
		}
	}

	/**
	 * Builds a new list. Each Item is copied via new Item(item) and keeps only the books whose
	 * getAno equals ano exactly, and Items left with no books are dropped. An item holding 2015
	 * and 2016 books, filtered by 2016, keeps just the 2016 books. A null itensTotal gives an
	 * empty list.
	 */
	private ArrayList<Item> filtraPorAno(String ano) {
		ArrayList<Item> itensParcial = new ArrayList<Item>();

		if (itensTotal != null) {
			for (Item item : itensTotal) {
				ArrayList<Apostila> temp = item.getApostilas();

				Item itemAux = new Item(item);

				ArrayList<Apostila> newApostilas = new ArrayList<Apostila>();
				for (Apostila apos : temp) {
					if (apos.getAno().compareTo(ano) == 0) {
						newApostilas.add(apos);
					}
				}
				if (newApostilas.size() > 0) {
					itemAux.setApostilas(newApostilas);
					itensParcial.add(itemAux);
				}
			}
		}
		return itensParcial;
	}

	/**
	 * Uses only the first Item's books and cuts them into rows of N_APOSTILAS, each with id "0"
	 * and an empty title. For 12 books, three rows are built at offsets 0, 5 and 10. Rows that
	 * DataController.getApostilasFromOffset returns empty are skipped, and an empty input gives an
	 * empty list.
	 */
	private ArrayList<Item> filterListWithoutCategories(
			ArrayList<Item> list) {

		ArrayList<Item> ret = new ArrayList<Item>();
		if (list.size() > 0) {
			Item mainItem = list.get(0);
			ArrayList<Apostila> apostilas = mainItem.getApostilas();
			final int nOfApostilas = apostilas.size();
			// Float division before ceil so a partial last row counts: 12 / 5 gives 2.4, rounded
			// up to 3, where integer division would give 2.
			int nOfLines = (int) Math.ceil((float) nOfApostilas / (float) N_APOSTILAS);
			int offset = 0;
			for (int i = 0; i < nOfLines; i++) {
				Item item = new Item();
				item.setId("0");
				item.setTitle("");
				item.setApostilas(DataController.getApostilasFromOffset(
						apostilas, offset));
				if (item.getApostilas().size() > 0) {
					ret.add(item);
				}
				offset += N_APOSTILAS;
			}

		}

		return ret;
	}

	@Override
	public void onPause() {

		super.onPause();
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext())
				.unregisterReceiver(receiver);
		registerAnnotationReceiver(false);
		firstLoad = false;
	}

	/**
	 * Set when the server returns an empty permitted list. setLayer then dims every cover without
	 * a label, and taps show the no-product toast.
	 */
	private boolean arrayVazio = false;
	static {
	        // Runs once when the class loads and puts the Spongy Castle provider first in the JCA
	        // list, so it is preferred over the platform providers for the algorithms it supplies.
	        Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Handles one shelf response, either fresh from the server or from the offline copy. It parses
	 * the response into ApostilaTemp entries, caches it, groups the books into itensTotal through
	 * DataController and shows the default year. A null parse result or a JSONException shows the
	 * generic error and leaves the current list as it is, and the spinner is hidden in every case.
	 */
	private void loadFromPermission(final String result) {
		arrayVazio = false;
		try {
			ArrayList<ApostilaTemp> apostilasTemp = ApostilaTemp
					.getApostilasTemp(new JSONObject(result));
			if (apostilasTemp == null) {
				Toast.makeText(mActivity.getBaseContext(),
						R.string.med_login_generic_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				// An empty but valid list is still cached and shown; arrayVazio marks every cover
				// as unavailable.
				if(apostilasTemp.size() == 0){
					arrayVazio = true;
				}
				// The raw response is stored twice. The second copy is keyed by produtoId, so
				// getContent's error path can reload this product offline.
				MyPreferences.saveShelfData(mActivity.getApplicationContext(),
						result);
				MyPreferences.saveShelfDataOffline(
						mActivity.getApplicationContext(), result, produtoId);
				MyPreferences.saveShelfNumber(mActivity.getApplicationContext(),
						"0");
				// With a grande área chosen, books are grouped by its subespecialidades, or by the
				// area itself when it has none. Without one, they are grouped by the product's
				// grandes áreas, or flat by product, which turns on listWithoutCategories. A null
				// list from DataController leaves itensTotal as it was.
				if (grandeAreaId != null
						&& grandeAreaId.compareTo("") != 0) {
					ArrayList<SubEspecialidade> sub = DataController
							.getInstance().getSubEspecialidades(
									produtoId, grandeAreaId);
					if (sub != null){
						if(sub.size() > 0){

							itensTotal = DataController
									.getInstance()
									.updateApostilasFromSubEspecialidades(
											apostilasTemp, sub);
						}
						else{

							itensTotal = DataController.getInstance()
									.updateApostilasFromGrandeArea(
											apostilasTemp, grandeAreaId,
											produtoId);
						}
					}
				} else {
					ArrayList<GrandeArea> grandesAreas = DataController
							.getInstance().getGrandesAreas(produtoId);
					if (grandesAreas != null){
						if(grandesAreas.size() > 0){
							itensTotal = DataController
									.getInstance()
									.updateApostilasFromGrandesAreas(
											apostilasTemp, grandesAreas,
											produtoId);
						}
						else{
							itensTotal = DataController.getInstance().updateApostilasFromProduto(apostilasTemp, produtoId);
							listWithoutCategories = true;
						}
					}
				}

				// Picks the default year: the year of the first book, in reverse natural order of
				// Apostila, whose id matches a permitted entry, ignoring case. The break leaves
				// only the inner loop, but isFirstYearFound stops later matches from replacing
				// ano. With no match, ano stays an empty string.
				List<Apostila> books = DataController.getInstance()
						.getApostilas();
				Collections.sort(books, Collections.reverseOrder());
				String ano = "";
				boolean isFirstYearFound = true;
				for (Apostila apostila : books) {
					for (ApostilaTemp temp : apostilasTemp) {
						if (temp.getIdApostila().equalsIgnoreCase(
								apostila.getId())) {
							if (isFirstYearFound) {
								ano = apostila.getAno();
								isFirstYearFound = false;
								break;
							}
						}
					}
				}
				ArrayList<Item> list = filtraPorAno(ano);


				// maxNumOfItensPerRow is measured on the full itensTotal rather than the
				// year-filtered list, so each row's scroll has enough slots for any year picked
				// later in the dialog.
				if(itensTotal != null){
					for( Item item : itensTotal ){
						ArrayList<Apostila> apostilas = item.getApostilas();
						if( apostilas != null ){
							if (maxNumOfItensPerRow < apostilas.size()) {
								maxNumOfItensPerRow = apostilas
										.size();
							}
						}
					}
				}
				if (listWithoutCategories) {
					list = filterListWithoutCategories(list);
				}
				// A new adapter on each load; its rows reuse slot views through ViewHolder and
				// buildComplete.
				listView.setAdapter(new MyArrayAdapter(mActivity
						.getBaseContext(), list));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mActivity.getBaseContext(),
					R.string.med_login_generic_error, Toast.LENGTH_SHORT)
					.show();
		}
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts the asynchronous shelf request. Each callback either calls loadFromPermission or
	 * shows a connection toast, and both paths hide the spinner shown here.
	 */
	private void getContent() {
		HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

			@Override
			public void onSuccess(String result) {
				loadFromPermission(result);

			}

			@Override
			public void onGenericError() {
				// On a network failure, the last response cached for this produtoId is used; the
				// empty default means nothing was cached.
				String result = MyPreferences
						.getShelfDataOffline(mActivity.getApplicationContext(),
								"", produtoId);
				if (result != null && result.compareTo("") != 0) {
					loadFromPermission(result);
				} else {
					Toast.makeText(mActivity.getBaseContext(),
							R.string.med_erro_de_conexao, Toast.LENGTH_SHORT)
							.show();
					progressBar.setVisibility(View.INVISIBLE);
				}

			}
		};
		// A null area is sent as an empty string in the URL.
		String grandeArea = grandeAreaId;
		if (grandeAreaId == null)
			grandeArea = "";
		progressBar.setVisibility(View.VISIBLE);
		String url = ServerUrls.getUtlApostilas(mActivity
				.getApplicationContext(), MyPreferences.getCPF(mActivity
				.getBaseContext(), "%20"), MyPreferences.getToken(mActivity
				.getBaseContext(), "%20"), produtoId, grandeArea);
		new AsyncHttp(onPostExec).execute(new String[] { url });
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered on every resume and removed in onPause, so download broadcasts update views
		// only while the fragment is resumed.
		initReceiver();
		registerAnnotationReceiver(true);

		// onCreateView already loads a new shelf the first time. A restored shelf loads here, and
		// after a pause the shelf is reloaded here so downloads and permissions are picked up.
		if (!firstLoad) {
			getContent();
		}
	}

	/**
	 * Picks the greatest year string by compareTo and shows it the way loadFromPermission does.
	 * The comparison is textual, which matches numeric order for four-digit years: ["2014",
	 * "2016", "2015"] yields "2016". When no year compares above "0000", the filter runs with
	 * "0000", and a null year list leaves the list view untouched.
	 */
	private void setMaxAno() {
		ArrayList<String> anos = DataController.getInstance().getAnos();
		String ano = "0000";
		if (anos != null) {
			for (int i = 0; i < anos.size(); i++) {
				if (anos.get(i).compareTo(ano) > 0) {
					ano = anos.get(i);
				}
			}
			ArrayList<Item> list = filtraPorAno(ano);
			if (listWithoutCategories) {
				list = filterListWithoutCategories(list);
			}
			listView.setAdapter(new MyArrayAdapter(mActivity.getBaseContext(),
					list));

		}

	}

	@Override
	public void setArguments(Bundle bundle) {
		initParams(bundle);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saves the same three keys initParams reads, so a recreated fragment restores its
		// product, area and title.
		super.onSaveInstanceState(bundle);

		bundle.putString("produtoid", produtoId);
		bundle.putString("grandeAreaId_id", grandeAreaId);
		bundle.putString("nome_produto", title);

	}

	/**
	 * Shared by setArguments and state restore. It also reports two page views, and the second one
	 * formats grandeAreaId even when it is null.
	 */
	private void initParams(Bundle bundle) {
		produtoId = bundle.getString("produtoid");
		grandeAreaId = bundle.getString("grandeAreaId_id");
		title = bundle.getString("nome_produto");

		AnalyticsManager.sendPageView(getActivity(), String.format("estante/produto/%s",
				produtoId));
		AnalyticsManager.sendPageView(getActivity(), String.format(
				"estante/produto/%s/grande_area/%s",
				produtoId, grandeAreaId));
	}

	/**
	 * Each list row is one Item: its title above a horizontal scroll of book slots. Rows are
	 * recycled through ViewHolder, and every bind refreshes the slot contents.
	 */
	private class MyArrayAdapter extends ArrayAdapter<Item> {
		ArrayList<Item> itens;

		public MyArrayAdapter(Context context, ArrayList<Item> itens) {
			super(context, R.layout.item_list_shelf, itens);
			this.itens = itens;
		}

		@Override
		public int getCount() {
			return itens.size();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {


				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.item_list_shelf, null);
				holder = new ViewHolder();

				holder.text = (TextView) convertView
						.findViewById(R.id.shelf_list_tv);
                holder.text.setTypeface(Config.getTypeFace(holder.text.getContext()));

				holder.horizontalScroll = (MyHorizontalScroll) convertView
						.findViewById(R.id.shelf_list_listview);
                holder.circlePage = (CirclePageIndicator) convertView
                        .findViewById(R.id.indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// buildShelf creates slots only the first time a given scroll is seen, while
			// rebuildShelf binds them to this row's books on every call.
			holder.text.setText(itens.get(position).getTitle());
			MyHorizontalScroll mhs = holder.horizontalScroll;
			buildShelf(mhs);
			rebuildShelf(itens.get(position).getApostilas(), mhs);

            CirclePageIndicator cp = holder.circlePage;
            // Rows with more than five books get a page indicator. The ViewPager is handed only to
            // the indicator, and its count gives ((n - 1) / 5) + 1 pages: 12 books give 3 pages
            // and 6 books give 2.
            if(itens.get(position).getApostilas().size() > 5){
                cp.setVisibility(View.VISIBLE);
                final ViewPager vp = new ViewPager(getContext());
                final ArrayList<Apostila> apostilas = itens.get(position).getApostilas();
                vp.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return ((apostilas.size()-1)/5) + 1;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return false;
                    }
                });
                cp.setViewPager(vp);
                cp.setCurrentItem(0);
                mhs.setViewPager(cp);
            }else {
                // INVISIBLE rather than GONE keeps the indicator's space in the layout.
                cp.setVisibility(View.INVISIBLE);
            }


			return convertView;
		}

	}

    /**
     * Fills a scroll with maxNumOfItensPerRow empty slots once, and buildComplete stops a recycled
     * row from growing again. A row built while the count is still -1 gets no slots and is still
     * marked complete.
     */
    private void buildShelf(MyHorizontalScroll hs) {
        if (!hs.buildComplete) {
            hs.clear();
            for (int i = 0; i < maxNumOfItensPerRow; i++) {
                View v = buildView();
                hs.addView(v);
            }
            hs.buildComplete = true;
        }
    }

	/**
	 * Binds slot i to book i and hides the slots left over. With 8 slots and 3 books, slots 0 to 2
	 * are shown and rebound, and an offset of 5 hides slots 3 to 7. Slots the scroll returns as
	 * null are skipped when binding.
	 */
	private void rebuildShelf(ArrayList<Apostila> apostilas,
			MyHorizontalScroll hs) {

		int offset = hs.count() - apostilas.size();
		for (int i = 0; i < apostilas.size(); i++) {
			View v = hs.getView(i);
			if (v != null) {
				Apostila apostila = apostilas.get(i);
				v.setVisibility(View.VISIBLE);
				rebuildView(v, apostila);
			}
		}

		if (offset > 0) {
			for (int i = 0; i < offset; i++) {
				hs.getView(apostilas.size() + i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Views looked up once per inflated row and stored as the row's tag.
	 */
	private static class ViewHolder {
		public TextView text;
		public MyHorizontalScroll horizontalScroll;
        public CirclePageIndicator circlePage;
	}

	/**
	 * Ties a tracked download to the slot views currently showing that book, so broadcasts keyed
	 * by book id update the right progress bar and label. downloadId is the book id.
	 */
	private class DownloadInProgress {
		ProgressBar progressBar;
		ImageView label;
		String downloadId;
		ImageView ivApostila;

		Apostila apostila;

		/**
		 * Last value set by downloadprogress; it is copied forward when a slot is rebound so the
		 * bar does not restart.
		 */
		int lastProgress;

		public DownloadInProgress(ProgressBar progressBar, ImageView label,
								  ImageView ivApostila, Apostila apostila) {
			this.progressBar = progressBar;
			downloadId = apostila.getId();
			this.apostila = apostila;
			this.label = label;
			this.ivApostila = ivApostila;

		}

	}

	/**
	 * Linear search by book id. It returns the first match, or null when the list, the id or a
	 * match is missing. With remove = true the match is also taken out of the list, which is how
	 * finished and failed downloads release their slot.
	 */
	private DownloadInProgress find(String downloadId, boolean remove) {
		DownloadInProgress ret = null;
		if (downloadsInProgress != null && downloadId != null) {
			for (int i = 0; i < downloadsInProgress.size(); i++) {
				DownloadInProgress dp = downloadsInProgress.get(i);
				if (dp != null && dp.downloadId != null && dp.downloadId.compareTo(downloadId) == 0) {
					ret = dp;
					if (remove) {
						downloadsInProgress.remove(i);
					}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Background login refresh fired by openApostila while the counter is below 50. A successful
	 * DataController.load resets the counter to 0, a failed load shows DataController's message,
	 * and a connection error is ignored.
	 */
	private HttpOnPostExecute onLoginPostExecute = new HttpOnPostExecute() {

		@Override
		public void onSuccess(String result) {
			DataController dc = DataController.getInstance();
			boolean loaded = dc.load(result);
			if (!loaded) {
				String message = DataController.getInstance().getMessage();
				Toast.makeText(mActivity.getBaseContext(), message,
						Toast.LENGTH_SHORT).show();
			} else {
				MyPreferences.saveLoginNumber(mActivity
						.getApplicationContext(), "0");
			}
		}

		@Override
		public void onGenericError() {

		}
	};

	/**
	 * Opens a book in PDFReaderAct and counts opens in MyPreferences. Below 50, the count is
	 * incremented, a login refresh runs in the background and the reader opens at once, so a
	 * stored 49 becomes 50 and still opens immediately. From 50 on, the reader opens only after
	 * the login call succeeds and resets the count to 0.
	 */
	public void openApostila(final Apostila apostila) {
		int loginNumber = Integer.valueOf(MyPreferences.getLoginNumber(
				mActivity.getApplicationContext(), "0"));
		if (loginNumber < 50) {
			loginNumber++;
			MyPreferences.saveLoginNumber(mActivity.getApplicationContext(),
					String.valueOf(loginNumber));
			String cpf = MyPreferences.getCPF(mActivity.getBaseContext(), "%20");
			String token = MyPreferences.getToken(mActivity.getBaseContext(),
					"%20");
			String android_id = Util.getDevice(mActivity);
			// The client name depends on the isTablet resource, so tablets and phones identify
			// themselves differently in the login URL.
			new AsyncHttp(onLoginPostExecute).execute(new String[] { UrlUtils
					.getNewLoginUrl(
							android_id,
							cpf,
							token,
							((mActivity.getResources().getBoolean(
									R.bool.isTablet)) ? "MEDREADERANDROID"
									: "MEDREADERANDROID_PHONE")) });
			AnalyticsManager.sendEvent(mActivity, "estante", "ui",
					String.format("produto/%s/abrir/%s", produtoId,
							String.valueOf(apostila.getId())), null);
			Intent intent = new Intent(mActivity.getBaseContext(),
					PDFReaderAct.class);
			intent.putExtra("apostila", apostila);
			startActivity(intent);
		} else {
			HttpOnPostExecute tryPostExecute = new HttpOnPostExecute() {

				@Override
				public void onSuccess(String result) {

					progressBar.setVisibility(View.INVISIBLE);
					DataController dc = DataController.getInstance();
					boolean loaded = dc.load(result);
					if (!loaded) {
						String message = DataController.getInstance().getMessage();
						Toast.makeText(mActivity.getBaseContext(), message,
								Toast.LENGTH_SHORT).show();
					} else {
						MyPreferences.saveLoginNumber(mActivity
								.getApplicationContext(), "0");
						Intent intent = new Intent(mActivity.getBaseContext(),
								PDFReaderAct.class);
						intent.putExtra("apostila", apostila);
						startActivity(intent);
					}
				}

				@Override
				public void onGenericError() {
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_erro_de_conexao, Toast.LENGTH_LONG)
							.show();
				}
			};
			// The spinner stays visible until one of tryPostExecute's callbacks hides it.
			progressBar.setVisibility(View.VISIBLE);

			String cpf = MyPreferences.getCPF(mActivity.getBaseContext(), "%20");
			String token = MyPreferences.getToken(mActivity.getBaseContext(),
					"%20");
			String android_id = Util.getDevice(mActivity);
			new AsyncHttp(tryPostExecute).execute(new String[] { UrlUtils
					.getNewLoginUrl(
							android_id,
							cpf,
							token,
							((mActivity.getResources().getBoolean(
									R.bool.isTablet)) ? "MEDREADERANDROID"
									: "MEDREADERANDROID_PHONE")) });
		}
	}

	/**
	 * Binds a slot made by buildView to a book: title, default cover and label, any running
	 * download, click handlers, and then the cached or remote cover.
	 */
	public void rebuildView(View convertView, final Apostila apostila) {
		LinearLayout ll = (LinearLayout) convertView
				.findViewById(R.id.apostila_ll1);
		ll.setVisibility(View.VISIBLE);
		TextView tv = (TextView)convertView.findViewById(R.id.apostila_titel1);
        tv.setText(apostila.getTitulo());
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.apostila_image1);
		iv.setImageResource(R.drawable.capa_default2x);
		final ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.apostila_progress_bar);
		progressBar.setVisibility(View.INVISIBLE);

		final ImageView ivLayer = (ImageView) convertView
				.findViewById(R.id.apostila_layer);

		setLayer(ivLayer, iv, apostila);

		Log.d("MyDownloadManager",
				"showing progress bar " + apostila.getId() + " - "
						+ MyDownloadManager.getInstance().find(apostila.getId(), false) + " size = "
						+ downloadsInProgress.size());
		// When MyDownloadManager still knows this book, the old entry, which points at whatever
		// views showed the book before, is swapped for one pointing at this slot. It keeps its
		// lastProgress, so the bar resumes where it was.
		if (MyDownloadManager.getInstance().find(apostila.getId(), false) != null) {
			DownloadInProgress dp = find(apostila.getId(), true);
			final DownloadInProgress dp2 = new DownloadInProgress(progressBar,
					ivLayer, iv, apostila);
			if (dp2 != null) {
				dp2.lastProgress = dp == null ? 0 : dp.lastProgress;
				downloadsInProgress.add(dp2);
			}
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(dp2.lastProgress);
		}

		iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return showPopDetail(v, apostila.getTitulo(),
						apostila.getIdProduto(), apostila.getId(),
						apostila.getCompleteFilePath(mActivity));
			}
		});
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order: blocked book; book outside the list or empty shelf;
				// download already tracked here; file present, which opens it if reading is
				// permitted; otherwise a download starts when the device is online and under the
				// limit.
				if (apostila.isBloqueada()) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_apostila_emproducao,
							Toast.LENGTH_SHORT).show();
				} else if (apostila.isForaDaLista() || arrayVazio) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_sem_produto, Toast.LENGTH_SHORT)
							.show();

				} else if (find(apostila.getId(), false) != null) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_download_em_andamento,
							Toast.LENGTH_SHORT).show();
				} else if (Util.fileExists(apostila.getFilePath(mActivity
						.getApplicationContext()) + apostila.getFileName())) {
					if (!apostila.isPermitidoLer()) {
						Toast.makeText(mActivity.getApplicationContext(),
								R.string.med_apostila_emcronograma,
								Toast.LENGTH_LONG).show();
					} else {

						openApostila(apostila);

					}
				} else {
					if (Util.isOnline(mActivity.getBaseContext())) {
						if (downloadsInProgress.size() >= MAX_DOWNLOADS_SIMULTANEOS) {

							Toast.makeText(mActivity.getApplicationContext(),
									R.string.med_max_downloads_atingido,
									Toast.LENGTH_SHORT).show();
						} else {
							// Until downloadstart sets 10, the bar is nudged from 0 to 2 after two
							// seconds and to 5 two seconds after that.
							progressBar.setProgress(0);
							progressBar.setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									progressBar.setProgress(2);
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											progressBar.setProgress(5);

										}
									}, 2000);

								}
							}, 2000);
							// Tracked before the download starts, so broadcasts with this book's
							// id find the entry.
							downloadsInProgress.add(new DownloadInProgress(
									progressBar, ivLayer, iv, apostila));
							String url = ServerUrls.getUrlDownloadApostila(
									mActivity.getApplicationContext(),
									MyPreferences.getCPF(
											mActivity.getBaseContext(), "%20"),
									MyPreferences.getToken(
											mActivity.getBaseContext(), "%20"),
									apostila.getIdProduto(), apostila.getId());

							AnalyticsManager.sendEvent(mActivity, "estante", "url",
									String.format("baixar/%s",
											String.valueOf(apostila.getId())), null);
							// The zip goes to the book's folder under getFileZipName. The book id
							// passed last is the key MyDownloadManager.find is later queried with
							// in rebuildView and getView.
							MyDownloadManager.getInstance().start(
									mActivity.getApplicationContext(),
									apostila.getFileZipName(), apostila
											.getFilePath(mActivity
													.getApplicationContext()),
									"temp" + apostila.getId(), url,
									apostila.getId(), null);

						}

					} else {
						Toast.makeText(mActivity.getBaseContext(),
								R.string.med_erro_de_conexao, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
		// Covers are cached under the MD5 of the cover URL plus .jpg. A cached bitmap is used
		// directly; otherwise Ion writes the download to that path and decodes it. If the download
		// fails, the cache is read once more before falling back to the default cover.
		if (apostila.getCapa() != null && apostila.getCapa().compareTo("") != 0) {
			String filename = Config.md5(apostila.getCapa()) + ".jpg";
			String filePath = FileManager.getWritablePath(mActivity,
					filename);


			final Bitmap bp = FileManager.readBitmap(
					mActivity.getBaseContext(), filename);
			if (bp != null) {
				iv.setImageBitmap(bp);
				// setLayer runs again after each cover change because it sets the cover's alpha.
				setLayer(ivLayer, iv, apostila);
			} else {
				Ion.with(mActivity.getBaseContext()).load(apostila.getCapa())
				.write(new File(filePath))
				.setCallback(new FutureCallback<File>() {

					@Override
					public void onCompleted(Exception e, File file) {
						if (e == null) {
							Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							Bitmap bitmap = BitmapFactory.decodeFile(
									file.getAbsolutePath(), options);
							iv.setImageBitmap(bitmap);
							setLayer(ivLayer, iv, apostila);
						} else {
							String filename = Config.md5(apostila.getCapa()) + ".jpg";
							Bitmap bp = FileManager.readBitmap(
									mActivity.getBaseContext(), filename);
							if (bp != null) {
								iv.setImageBitmap(bp);
								setLayer(ivLayer, iv, apostila);
							}else {
								iv.setImageResource(R.drawable.capa_default2x);
							}
						}
					}
				});
			}
		}
	}

    /**
     * Inflates one empty slot for buildShelf with the default cover, the shared typeface and a
     * progress max of 1110, which matches the offsets used by the broadcast handlers. rebuildView
     * fills the slot later.
     */
    @SuppressLint("InflateParams")
	public View buildView() {



        View convertView = mActivity.getLayoutInflater().inflate(
                R.layout.apostila_layout, null);

		LinearLayout ll = (LinearLayout) convertView
				.findViewById(R.id.apostila_ll1);
		ll.setVisibility(View.VISIBLE);
		TextView tv = (TextView) convertView
				.findViewById(R.id.apostila_titel1);
        tv.setTypeface(Config.getTypeFace(tv.getContext()));
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.apostila_image1);
		iv.setImageResource(R.drawable.capa_default2x);
		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.apostila_progress_bar);
		progressBar.setMax(1110);

		return convertView;
	}


	/**
	 * Builds and binds a standalone slot in one step, combining buildView's setup with the same
	 * download, click and cover logic as rebuildView.
	 */
	@SuppressLint("InflateParams")
	public View getView(final Apostila apostila) {

		View convertView = null;
		LayoutInflater inflater = mActivity.getLayoutInflater();

		convertView = inflater.inflate(R.layout.apostila_layout, null);

		LinearLayout ll = (LinearLayout) convertView
				.findViewById(R.id.apostila_ll1);
		ll.setVisibility(View.VISIBLE);
		TextView tv = (TextView)convertView.findViewById(R.id.apostila_titel1);
        tv.setText(apostila.getTitulo());
        tv.setTypeface(Config.getTypeFace(tv.getContext()));
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.apostila_image1);
		iv.setImageResource(R.drawable.capa_default2x);
		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.apostila_progress_bar);
		progressBar.setMax(1110);

		iv.setImageResource(R.drawable.capa_default2x);
		final ImageView ivLayer = (ImageView) convertView
				.findViewById(R.id.apostila_layer);
		setLayer(ivLayer, iv, apostila);

		if (MyDownloadManager.getInstance().find(apostila.getId(), false) != null) {
			DownloadInProgress dp = find(apostila.getId(), true);
			final DownloadInProgress dp2 = new DownloadInProgress(progressBar,
					ivLayer, iv, apostila);
			// dp is the entry being replaced (none after onCreateView); its lastProgress carries over to the new view.
			dp2.lastProgress = dp == null ? 0 : dp.lastProgress;
			downloadsInProgress.add(dp2);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(dp2.lastProgress);
		}

		iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return showPopDetail(v, apostila.getTitulo(),
						apostila.getIdProduto(), apostila.getId(),
						apostila.getCompleteFilePath(mActivity));
			}
		});
		// Same decision order as the click handler in rebuildView.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (apostila.isBloqueada()) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_apostila_emproducao,
							Toast.LENGTH_SHORT).show();
				} else if (apostila.isForaDaLista() || arrayVazio) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_sem_produto, Toast.LENGTH_SHORT)
							.show();

				} else if (find(apostila.getId(), false) != null) {
					Toast.makeText(mActivity.getApplicationContext(),
							R.string.med_download_em_andamento,
							Toast.LENGTH_SHORT).show();
				} else if (Util.fileExists(apostila.getFilePath(mActivity
						.getApplicationContext()) + apostila.getFileName())) {
					if (!apostila.isPermitidoLer()) {
						Toast.makeText(mActivity.getApplicationContext(),
								R.string.med_apostila_emcronograma,
								Toast.LENGTH_LONG).show();
					} else {
						openApostila(apostila);
					}
				} else {
					if (Util.isOnline(mActivity.getBaseContext())) {
						if (downloadsInProgress.size() >= MAX_DOWNLOADS_SIMULTANEOS) {
							Toast.makeText(mActivity.getApplicationContext(),
									R.string.med_max_downloads_atingido,
									Toast.LENGTH_SHORT).show();
						} else {
							progressBar.setProgress(0);
							progressBar.setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									progressBar.setProgress(2);
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											progressBar.setProgress(5);

										}
									}, 2000);

								}
							}, 2000);
							downloadsInProgress.add(new DownloadInProgress(
									progressBar, ivLayer, iv, apostila));
							String url = ServerUrls.getUrlDownloadApostila(
									mActivity.getApplicationContext(),
									MyPreferences.getCPF(
											mActivity.getBaseContext(), "%20"),
									MyPreferences.getToken(
											mActivity.getBaseContext(), "%20"),
									apostila.getIdProduto(), apostila.getId());
							AnalyticsManager.sendEvent(mActivity, "estante", "url",
									String.format("baixar/%s",
											String.valueOf(apostila.getId())), null);
							MyDownloadManager.getInstance().start(
									mActivity.getApplicationContext(),
									apostila.getFileZipName(), apostila
											.getFilePath(mActivity
													.getApplicationContext()),
									"temp" + apostila.getId(), url,
									apostila.getId(), null);

						}
					} else {
						Toast.makeText(mActivity.getBaseContext(),
								R.string.med_erro_de_conexao, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
		if (apostila.getCapa() != null && apostila.getCapa().compareTo("") != 0) {
			String filename = Config.md5(apostila.getCapa()) + ".jpg";
			String filePath = FileManager.getWritablePath(mActivity,
					filename);


			final Bitmap bp = FileManager.readBitmap(
					mActivity.getBaseContext(), filename);


			if (bp != null) {
				iv.setImageBitmap(bp);
				setLayer(ivLayer, iv, apostila);
			} else {


				Ion.with(mActivity.getBaseContext()).load(apostila.getCapa())
						.write(new File(filePath))
						.setCallback(new FutureCallback<File>() {

							@Override
							public void onCompleted(Exception e, File file) {
								if (e == null) {
									Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap bitmap = BitmapFactory.decodeFile(
											file.getAbsolutePath(), options);
									iv.setImageBitmap(bitmap);
									setLayer(ivLayer, iv, apostila);
								} else {

									String filename = Config.md5(apostila.getCapa()) + ".jpg";
									Bitmap bp = FileManager.readBitmap(
											mActivity.getBaseContext(), filename);
									if (bp != null) {
										iv.setImageBitmap(bp);
										setLayer(ivLayer, iv, apostila);
									} else {
										iv.setImageResource(R.drawable.capa_default2x);
										setLayer(ivLayer, iv, apostila);
									}

								}
							}
						});
			}
		}

		return convertView;
	}

	/**
	 * Chooses the cover overlay and dimming from the shelf and book state. It first resets to full
	 * alpha with the label visible. An empty shelf dims the cover with no label; a blocked book
	 * uses label_naoliberada2x and dims; a book outside the list dims with no label. A book not
	 * yet permitted shows label_baixar2x dimmed when the file is missing, or label_aguardando2x at
	 * full alpha when it is present.
	 */
	private void setLayer(ImageView ivLayer, ImageView ivApostila, Apostila apostila) {
		Util.setAlpha(ivApostila, 1.f);
		ivLayer.setVisibility(View.VISIBLE);

		if(arrayVazio){
			Util.setAlpha(ivApostila, 0.5f);
			ivLayer.setVisibility(View.INVISIBLE);
		}
		else if (apostila.isBloqueada()) {
			Util.setAlpha(ivApostila, 0.5f);
			ivLayer.setImageResource(R.drawable.label_naoliberada2x);
			Util.setAlpha(ivApostila, 0.5f);
		} else if (apostila.isForaDaLista()) {
			ivLayer.setVisibility(View.INVISIBLE);
			Util.setAlpha(ivApostila, 0.5f);
		} else if (!apostila.isPermitidoLer()) {
			if (!Util.fileExists(apostila.getFilePath(mActivity
					.getApplicationContext()) + apostila.getFileName())) {
				ivLayer.setImageResource(R.drawable.label_baixar2x);
				Util.setAlpha(ivApostila, 0.5f);
			} else {
				ivLayer.setImageResource(R.drawable.label_aguardando2x);
			}
		} else {
			// Readable books already on disk get the "read" label; otherwise the "download" label.
			if (Util.fileExists(apostila.getFilePath(mActivity
					.getApplicationContext()) + apostila.getFileName())) {
				ivLayer.setImageResource(R.drawable.label_ler2x);
			} else {
				ivLayer.setImageResource(R.drawable.label_baixar2x);
				Util.setAlpha(ivApostila, 0.5f);
			}
		}
	}

	/**
	 * Opens the detail popover anchored on the tapped cover. It is 280 dp wide and 350 dp tall
	 * when the book file exists, otherwise 250 dp, converted to pixels. Returning true consumes
	 * the long click, so no regular click follows.
	 */
	private boolean showPopDetail(View v, String title, String produtoId,
			String bookId, String filepath) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		RelativeLayout popView = (RelativeLayout) inflater.inflate(
				R.layout.popover_detail_view, rootView, false);

		int[] sizes = new int[] { 280, 0 };

		if (Util.fileExists(filepath)) {
			sizes[1] = 350;
		} else {
			sizes[1] = 250;
		}

		sizes = Config.convertDpToPixel(sizes, mActivity);

		// Kept in popoverView with this fragment as delegate, so its dismissal refreshes the
		// shelf.
		popoverView = new DetailPopoverView(mActivity, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0],
				sizes[1]));

		popoverView.setDelegate(this);

		popoverView.showPopoverFromRectInViewGroup(rootView,
				PopoverView.getFrameForView(v),
				15, true);

		((DetailPopoverView) popoverView).start(title, produtoId, bookId,
				filepath, Util.fileExists(filepath));

		return true;
	}

	/**
	 * Same popover flow for slides at a fixed 300 by 350 dp; the fragment is also passed to
	 * SlidesPopoverView.
	 */
	private boolean showPopoverSlides(View v) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		RelativeLayout popView = (RelativeLayout) inflater.inflate(
				R.layout.popover_slides_view, rootView, false);

        int[] sizes = {300, 350};

        sizes = Config.convertDpToPixel(sizes, mActivity);

        popoverView = new SlidesPopoverView(mActivity, popView, this);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0],
				sizes[1]));

		popoverView.setDelegate(this);

		popoverView.showPopoverFromRectInViewGroup(rootView,
				PopoverView.getFrameForView(v),
				15, true);

        return true;
	}

	@Override
	public void popoverViewWillShow(PopoverView popoverView_) {

	}

	@Override
	public void popoverViewDidShow(PopoverView popoverView_) {

	}

	/**
	 * Rebinding every row makes setLayer re-read file presence and book flags, so changes made
	 * while the popover was open show on the shelf.
	 */
	@Override
	public void popoverViewWillDismiss(PopoverView popoverView_) {
		if (listView != null) {
			MyArrayAdapter adapter = (MyArrayAdapter) listView
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void popoverViewDidDismiss(PopoverView popoverView) {

	}

}
