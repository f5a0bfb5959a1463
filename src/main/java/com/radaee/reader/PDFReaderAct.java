/*
 * Opens an encrypted PDF book and shows it in PDFReader. The key is derived from stored user
 * values, and the app's own annotation records are drawn onto the pages. Toolbar buttons put a
 * state type and colour into the shared AnnotationConfigManager. The reader then calls back
 * through OnSelectEnd, OnAnnotCreated, OnAnnotClicked and OnPageChanged, and this class stores,
 * restyles or opens popovers for annotations. Records come from GlobalManager's annotation manager
 * as lists keyed by page number strings, and pagesLoaded keeps each page from being filled twice.
 * The popoverView field tracks the open popover, whose dismiss callback saves note, doubt and
 * crowd edits and stops audio. Opening runs on a worker thread that hands view work back through
 * runOnUiThread, and search runs on its own thread that posts hits to the list.
 */
package com.radaee.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.medgrupo.medreader.R;

import com.daniel.lupianez.casares.PopoverView;
import com.evrator.MedreaderApplication;
import com.evrator.activities.PhotoPagerGalleryActivity;
import com.evrator.activity.VideoActivity;
import com.evrator.beans.Doubt;
import com.evrator.beans.DoubtService;
import com.evrator.beans.Video;
import com.evrator.constants.Permissions;
import com.evrator.data.Apostila;
import com.evrator.fragments.CrowdAudioFragment;
import com.evrator.fragments.CrowdDetailFragment;
import com.evrator.fragments.CrowdMenuFragment;
import com.evrator.fragments.CrowdPhotoFragment;
import com.evrator.fragments.CrowdTextFragment;
import com.evrator.fragments.CrowdTypeListFragment;
import com.evrator.fragments.CrowdVideoFragment;
import com.evrator.pdf.manager.AnnotationBroadcastReceiver;
import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.manager.AnnotationConfigManager.ColorType;
import com.evrator.pdf.manager.AnnotationConfigManager.StateType;
import com.evrator.pdf.manager.AnnotationFileManager;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.model.Annotation;
import com.evrator.pdf.model.AnnotationCrowd;
import com.evrator.pdf.model.AnnotationDoubt;
import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.CrowdDetail;
import com.evrator.pdf.model.FindResultItem;
import com.evrator.pdf.model.Item;
import com.evrator.pdf.model.MedListCrowdService;
import com.evrator.pdf.util.AnnotationLink;
import com.evrator.pdf.util.Config;
import com.evrator.pdf.util.DoubtJob;
import com.evrator.pdf.util.DoubtManager;
import com.evrator.pdf.view.AnnotationListView;
import com.evrator.pdf.view.BookmarkListView;
import com.evrator.pdf.view.MedCrowdGalleryView;
import com.evrator.pdf.view.MedCrowdListView;
import com.evrator.pdf.view.MyCrowdListView;
import com.evrator.pdf.view.ThumbGridView;
import com.evrator.services.MedgrupoService;
import com.evrator.util.FileManager;
import com.evrator.util.UrlUtils;
import com.evrator.util.UserPreferences;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.evrator.views.AvaliacaoPopoverView;
import com.evrator.views.FaqRelativeLayout;
import com.evrator.views.PhotoViewer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.PDFAES256CBCStream;
import com.radaee.view.PDFVPage;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PDFReaderAct extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, PDFReader.PDFReaderListener, PopoverView.PopoverViewDelegate, ThumbGridView.ThumbGridViewListener, AnnotationListView.AnnotationListListener, BookmarkListView.BookmarkListListener, CrowdPhotoFragment.CrowdPhotoFragmentInterface, CrowdVideoFragment.CrowdVideoFragmentInterface, CrowdTypeListFragment.CrowdTypeListFragmentListener, CrowdMenuFragment.CrowdMenuFragmentListener, MyCrowdListView.MyCrowdListViewInterface, MedCrowdListView.MedCrowdListViewInterface, MedCrowdGalleryView.OnItemClickListener, PhotoViewer.OnPhotoViewerDismissListener{

	/**
	 * Request codes given to startActivityForResult by onSelectPhoto and onSelectVideo.
	 * onActivityResult uses them twice: to pick the MediaStore column to query and to set the
	 * crowd detail's type.
	 */
	private static final int RESULT_SELECTED_IMAGE = 90;
	private static final int RESULT_SELECTED_VIDEO = 91;
	/**
	 * Toolbar buttons. onCreate sets their visibility from reader permission codes, and
	 * resetButtonsExcept keeps at most one of the annotation tool buttons among them selected.
	 */
	private Button bt_highlight;
	private Button bt_ts;
	private Button bt_t2;
	private Button bt_note;
	private Button bt_sound;
	private Button bt_marcador;
	private Button bt_busca;
	private Button bt_thumbnails;
	private Button bt_doubt;
	private Button bt_crowd;
	private Button bt_notelist;
	private Button bt_mycrowdlist;
	private Button bt_medcrowdlist;
	private Button bt_bookmarklist;	
	/**
	 * Stored record of the annotation last tapped. popoverViewWillDismiss reads its state type to
	 * decide what to persist or stop, then clears it.
	 */
	private Annotation mSelectedAnnotation;
	/**
	 * Crowd detail picked in the crowd menu or passed to onSelectPhoto/onSelectVideo.
	 * onActivityResult fills it with the picked file, or creates and appends a new detail when it
	 * is null.
	 */
	private CrowdDetail selectedCrowdDetail;
	/**
	 * Crowd wrapper for the crowd popover, set by showPopCrowd. When that popover closes, its
	 * crowd uid becomes the text of the selected record.
	 */
	private AnnotationCrowd currentAnnotationCrowd;
	
	/**
	 * Static, so a recorder or player belongs to the class rather than to one activity instance.
	 * onDestroy and popover dismissal stop and release them and set them back to null.
	 */
	private static MediaRecorder mediaRecorder;	
	private static MediaPlayer mediaPlayer;
	
	/**
	 * Book id, set in open. It keys the last-page preference, the thumbnail file names and the
	 * per-document base indexes used by page links.
	 */
	private String documentName;
	/**
	 * True from the start of MediaRecorder until recordAudio stops it. recordAudio(String) uses it
	 * to choose between stopping and starting.
	 */
	private boolean isRecording;
	/**
	 * The .m4a file for the sound annotation whose popover is open, built from the book directory
	 * and the annotation's hash key. It is cleared when that popover closes.
	 */
	private String mAudioFilePath;
	private Button bt_play;
	private Button bt_rec;
	/**
	 * Start time in epoch milliseconds. mUpdateTimeRealTask subtracts it to show the recording
	 * time, and playAudio also resets it.
	 */
	private long mStartTime=0;
	/**
	 * Main-thread handler on which the two timer runnables repost themselves once per second.
	 */
	private Handler mHandler = new Handler();
	private TextView mTimeTotalTextView;
	private TextView mTimeElapsedTextView;	
	private RelativeLayout m_layout = null;
	private PDFReader m_reader = null;
	/**
	 * Replaced in open() by the document it decrypts. onDestroy closes whichever instance is here.
	 */
	private Document m_doc = new Document();
	/**
	 * Page numbers, as strings, whose stored annotations have already been added to the PDF page.
	 * Every loader checks and inserts the key before drawing so a page is filled once; only the
	 * keys are read.
	 */
	private HashMap<String, String> pagesLoaded = new HashMap<String, String>();
	private Apostila apostila;
	private FrameLayout loadingLayout;
	private LayoutInflater inflater;	
	private Animation fadeout;
	private Animation fadein;
	private RelativeLayout header;	
	private RelativeLayout footer;
	private FrameLayout gridLayout;
	private ThumbGridView gridView;
	private ViewSwitcher headerSwitcher;
	private ViewSwitcher footerSwitcher;
	private PopoverView popoverView;
	private Context context;
	private AnnotationBroadcastReceiver annotationReceiver;
	/**
	 * This activity, passed as the click listener and reader listener from inside the worker
	 * thread and the posted runnables in open.
	 */
	private PDFReaderAct listener;
	/**
	 * Page count read after the document opens. It bounds the neighbour preloading in
	 * OnPageChanged, the window in loadInitAnnotations and the search loop.
	 */
	private int numberOfPages;
	/**
	 * The PDF annotation last tapped and the page view it lies on. The colour, type and removal
	 * actions work on them, and popoverViewWillDismiss clears both unless a sub-popover is being
	 * swapped in.
	 */
	private Page.Annotation m_annot;
	private PDFVPage m_annot_vpage;
	/**
	 * Flipped by each stopAnnotationInput and startAnnotationInput call, so its value depends on
	 * how many calls came before. onAct and onRemove set it back to false.
	 */
	private boolean m_set = false;
	/**
	 * The current search thread. Posted hits and the progress-bar update compare themselves to it,
	 * so output from a search that was replaced or cleared is dropped.
	 */
	private Thread findThread = null; 
	/**
	 * Search hits shared by FindResultAdapter and by the reader through PDFSetResultItem. Adds
	 * happen in runnables posted to the list view; clears happen from click handlers.
	 */
	private ArrayList<FindResultItem> findResults;
	private ListView findListView = null;
	private ProgressBar findProgressBar = null;
	private FindResultAdapter findAdapter = null;
	/**
	 * Text of the current search. The adapter bolds its first occurrence in each snippet, and it
	 * is set to null when results are cleared.
	 */
	private String queryString = null;
	/**
	 * FAQ panel, hidden when the permission code checked for it is missing. loadFAQ fills it for
	 * each page under the same check.
	 */
	private FaqRelativeLayout faqRelLay;

	/**
	 * Slide-up animation for the bookmark ribbon, built on first use so the ribbon's height can be
	 * read.
	 */
	private TranslateAnimation translateAnimation;
	private ImageButton bookmarkImageButton;
	/**
	 * Crowd list from the last loadCrowds response, handed to the crowd list popover. It is null
	 * after a failed request.
	 */
	private MedListCrowdService serviceCrowd;
	/**
	 * Full-screen photo viewer added over m_layout on first use. onDimiss drops the reference.
	 */
	private PhotoViewer photoViewer;

	/**
	 * Set to 1 just before an open popover is replaced by the colour or type picker. The dismiss
	 * of the replaced popover then skips the save-and-clear work and sets it back to 0.
	 */
	private int popoverCounter = 0;

	// SpongyCastle is registered as the preferred security provider
	static {
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Sends two page views, one general and one with this book's id. The annotation receiver is
	 * then registered, so it runs only between onResume and onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		
		AnalyticsManager.sendPageView(getApplicationContext(), "apostila");
		AnalyticsManager.sendPageView(getApplicationContext(), String.format("apostila/%s", apostila.getId()));		
		
		registerAnnotationReceiver(true);
	}
	@Override
	public void onPause() {
		super.onPause();
		registerAnnotationReceiver(false);
	}
	/**
	 * Creates the receiver lazily with the root layout, then registers it for the local
	 * "event_show_alert" action or unregisters it. onResume and onPause pair the two calls.
	 */
	protected void registerAnnotationReceiver(boolean register) {
		if(annotationReceiver == null) {
			annotationReceiver = new AnnotationBroadcastReceiver(this, m_layout);
		}
		if(register){
			IntentFilter intentFilter = new IntentFilter("event_show_alert");
			LocalBroadcastManager.getInstance(this).registerReceiver(annotationReceiver,intentFilter);	
		} else {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(annotationReceiver);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays on API
		// 17 and above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	    }
		Intent intent = getIntent();
		// The book normally arrives as a serialized extra. When it is missing, Global is
		// initialised here and a fixed JSON record is parsed into an Apostila; a JSONException is
		// only printed.
		apostila	= (Apostila) intent.getSerializableExtra("apostila");
		if(apostila == null){
			Global.Init(this);
			String apostilaStr = "{\"Ano\":2014,\"Capa\":\"http://static.publisher.example/_files/CapasInstitucional/medpad/7761.jpg\",\"ID\":7768,\"IdGrandeArea\":11,\"IdProduto\":16,\"IdSubEspecialidade\":0,\"ProdutosAdicionais\":\"\",\"Titulo\":\"INTCIR\"}";
			try {
				JSONObject json = new JSONObject(apostilaStr);
				apostila = new Apostila(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Chooses a scratch directory. With mounted external storage it uses "rdtmp" there,
		// created if missing, or the storage root if a non-directory file holds that name.
		// Otherwise it uses the storage root, or "rdtmp" under internal files when there is no
		// storage directory.
		File files = this.getFilesDir();
		File sdDir = Environment.getExternalStorageDirectory();
		String tmp_path;			
		if( Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED  ) ){
			tmp_path = sdDir.toString() + "/rdtmp";
			File f = new File(tmp_path);
			if(!f.exists()){
				f.mkdir();
			} else if(!f.isDirectory()){
				tmp_path = sdDir.getAbsolutePath();
			}
		} else {
			if(sdDir != null){
				tmp_path = sdDir.getAbsolutePath();
			} else {
				tmp_path = files.getAbsolutePath() + "/rdtmp";
			}
		}
		// Scratch files from an earlier session are removed before the directory is made again.
		Global.RemoveTmp();
		File f = new File(tmp_path);
		f.mkdir();
		// Inflated without a parent because it becomes the content view. open() and the annotation
		// receiver find their views through it.
		m_layout = ( RelativeLayout ) LayoutInflater.from(this).inflate(R.layout.reader, null);
		setContentView(m_layout);
		
		context = this;	
		listener = PDFReaderAct.this;		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		bt_highlight	= (Button) findViewById(R.id.bt_highlight);
		bt_ts			= (Button) findViewById(R.id.bt_ts);
		bt_t2 			= (Button) findViewById(R.id.bt_t2);
		bt_note			= (Button) findViewById(R.id.bt_note);
		bt_marcador 	= (Button) findViewById(R.id.bt_marcador);
		bt_busca		= (Button) findViewById(R.id.bt_busca);		
		bt_thumbnails	= (Button) findViewById(R.id.bt_thumbnails);		
		bt_sound 		= (Button) findViewById(R.id.bt_sound);	
		bt_doubt 		= (Button) findViewById(R.id.bt_doubt);			
		bt_crowd 		= (Button) findViewById(R.id.bt_crowd);
		bt_mycrowdlist  = (Button) findViewById(R.id.bt_mycrowdlist);
		bt_medcrowdlist = (Button) findViewById(R.id.bt_medcrowdlist);
		bt_notelist		= (Button) findViewById(R.id.bt_notelist);
		bt_bookmarklist = (Button) findViewById(R.id.bt_bookmarklist);
		// Devices without a microphone get the sound button hidden.
		boolean mic = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);				
		if(!mic){
			bt_sound.setVisibility(View.GONE);			
		}
		
		// Each tool button is shown only when the user holds the reader permission code checked
		// beside it.
		bt_highlight.setVisibility(Permissions.hasReaderPermission(this, "1")?View.VISIBLE:View.GONE);
		bt_ts.setVisibility(Permissions.hasReaderPermission(this, "3")?View.VISIBLE:View.GONE);
		bt_t2.setVisibility(Permissions.hasReaderPermission(this, "2")?View.VISIBLE:View.GONE);
		bt_note.setVisibility(Permissions.hasReaderPermission(this, "4")?View.VISIBLE:View.GONE);
		bt_marcador.setVisibility(Permissions.hasReaderPermission(this, "7")?View.VISIBLE:View.GONE);
		bt_busca.setVisibility(Permissions.hasReaderPermission(this, "8")?View.VISIBLE:View.GONE);
		bt_thumbnails.setVisibility(Permissions.hasReaderPermission(this, "9")?View.VISIBLE:View.GONE);
		bt_sound.setVisibility(Permissions.hasReaderPermission(this, "5")?View.VISIBLE:View.GONE);
		bt_doubt.setVisibility(Permissions.hasReaderPermission(this, "6")?View.VISIBLE:View.GONE);
		bt_crowd.setVisibility(Permissions.hasReaderPermission(this, "20")?View.VISIBLE:View.GONE);
		bt_mycrowdlist.setVisibility(Permissions.hasReaderPermission(this, "22")?View.VISIBLE:View.GONE);
		bt_medcrowdlist.setVisibility(Permissions.hasReaderPermission(this, "23")?View.VISIBLE:View.GONE);
		bt_notelist.setVisibility(Permissions.hasReaderPermission(this, "10")?View.VISIBLE:View.GONE);
		bt_bookmarklist.setVisibility(Permissions.hasReaderPermission(this, "11")?View.VISIBLE:View.GONE);
		
		faqRelLay = (FaqRelativeLayout) findViewById(R.id.relLayFaq);
		if(!Permissions.hasReaderPermission(this, "14")){
			faqRelLay.setVisibility(View.GONE);
		}
		
		// GlobalManager is given the book before open() starts, because open and the annotation
		// loaders read its annotation and bookmark managers.
		GlobalManager.getInstance().init(context, apostila);
		
		// After the permission pass, the crowd, crowd list and doubt buttons are hidden
		// unconditionally, so those tools cannot be started from the toolbar.
		bt_crowd.setVisibility(View.GONE);
		bt_medcrowdlist.setVisibility(View.GONE);
		bt_mycrowdlist.setVisibility(View.GONE);
		bt_doubt.setVisibility(View.GONE);

		// Decrypting and opening the book runs off the main thread, and open() posts its view work
		// back to the UI thread.
		new Thread(new Runnable() {
            public void run() {
               open();
            }
        }).start();
	}
	/**
	 * Teardown order: the last page is saved, search and timers stop, the player is released, a
	 * running recording is finalised, the reader and document close, and the shared managers
	 * reset.
	 */
	@Override
	protected void onDestroy() {
		// Saved first, while AnnotationConfigManager still holds the page index; reset() further
		// down discards it.
		UserPreferences.setLastPage(this, documentName, AnnotationConfigManager.getInstance().getPageIndex());
		fadeout = null;
		fadein  = null;
		if(findThread != null){
			findThread.interrupt();
			findThread = null;
		}
		mHandler.removeCallbacks(mUpdateTimePlayerTask);
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// With isRecording true, recordAudio takes its stop branch, which stops and releases the
		// recorder so the file is completed.
		if(mediaRecorder != null && isRecording){
			recordAudio(mAudioFilePath);
		}
		apostila = null;		
		if(m_reader != null)
			m_reader.PDFClose();
		if(m_doc != null)
			m_doc.Close();
		Global.RemoveTmp();
		AnnotationConfigManager.reset();
		GlobalManager.getInstance().reset();
		super.onDestroy();
	}
	/**
	 * Handles media picked for a crowd detail. The file path is read from MediaStore and the file
	 * is copied into app storage under the detail's own file name. The detail is marked image or
	 * video with status NONE and the crowd's uid, then handed to the matching fragment in
	 * frameFrag.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			if(requestCode == RESULT_SELECTED_IMAGE || requestCode == RESULT_SELECTED_VIDEO){
	            Uri selectedImage = data.getData();
	            String picturePath = null;
	            String[] filePathColumn = null;	           
	            
	            if(requestCode == RESULT_SELECTED_IMAGE){
	            	filePathColumn = new String[] { MediaStore.Images.Media.DATA };
	            } else if(requestCode == RESULT_SELECTED_VIDEO){
	            	filePathColumn = new String[] { MediaStore.Video.Media.DATA };
	            }
	 
	            // The first row's DATA column gives the picked file's path on the device.
	            Cursor cursor = getContentResolver().query(selectedImage,
	                    filePathColumn, null, null, null);
	            cursor.moveToFirst();
	 
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            picturePath = cursor.getString(columnIndex);
	            cursor.close();
	            
	            // Runs only while a popover is open for a selected record with a guid and CROWD
	            // state, whose crowd has a uid.
	            if(popoverView != null){
		            
		            if(currentAnnotationCrowd != null && currentAnnotationCrowd.getCrowd() != null && mSelectedAnnotation.getGuid() != null){
	            		if(mSelectedAnnotation.getStateType() == StateType.CROWD){
	            			Crowd crowd = currentAnnotationCrowd.getCrowd();
	            			if(crowd != null && crowd.getUid() != null){
	            				ArrayList<CrowdDetail> details = crowd.getDetails();
	    		            	// A crowd without a detail list gets an empty one, so a new detail
	    		            	// can be appended below.
	    		            	if(details == null){
	    		            		crowd.setDetails(new ArrayList<CrowdDetail>());
	    		            	}
	    		            	CrowdDetail crowdDetail = selectedCrowdDetail;
	    		            	// With no detail chosen in the menu, a new one is created and
	    		            	// appended to the crowd.
	    		            	if(crowdDetail == null) {
		    		            	crowdDetail = new CrowdDetail();
		    		            	crowd.getDetails().add(crowdDetail);
	    		            	}
	    		            	FileManager.extension(picturePath);
	    		            	// The destination is named by the detail's file name, not the
	    		            	// picked file's name.
	    		            	String dstPath = FileManager.getWritablePath(context, crowdDetail.getFileName());
	    		            	boolean copyOK = FileManager.copyFile(picturePath, dstPath);
	    		            	// If the copy fails, the detail keeps its previous type and status
	    		            	// and no fragment is updated.
	    		            	if(copyOK){	    		            		
	    		            		int detailType = 0;
	    		            		if(requestCode == RESULT_SELECTED_IMAGE){
	    		            			detailType = CrowdDetail.IMAGE;
	    		            		} else if(requestCode == RESULT_SELECTED_VIDEO){
	    		            			detailType = CrowdDetail.VIDEO;
	    		            		}
	    		            		crowdDetail.setType(detailType);
	    		            		crowdDetail.setStatus(CrowdDetail.NONE);
	    		            		crowdDetail.setCrowdUid(crowd.getUid());

	    		            		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameFrag);
	    		            		if(fragment != null){
	    		            			mSelectedAnnotation.getPageIndex();
	    		            			// A fragment is updated only when its kind matches the
	    		            			// request, so a picked image never reaches the video
	    		            			// fragment.
	    		            			if(requestCode == RESULT_SELECTED_IMAGE && fragment instanceof CrowdPhotoFragment){		    		            					
	    		            				CrowdPhotoFragment f = (CrowdPhotoFragment) fragment;
	    		            				f.setDetail(crowdDetail);		    		            					
	    		            			} else if(requestCode == RESULT_SELECTED_VIDEO && fragment instanceof CrowdVideoFragment){		    		            					
	    		            				CrowdVideoFragment f = (CrowdVideoFragment)fragment;
	    		            				f.setDetail(crowdDetail);
	    		            			}		    		            				
	    		            		}	    		            	
	    		            	}
	            			}	            			
	            		}
		            }	            	
	            }
			}
		}			
    }
	/**
	 * Runs on the worker thread started in onCreate. It derives a key and opens the encrypted file
	 * through PDFAES256CBCStream, trying a second key if that fails. On success it preloads
	 * annotations, wires the buttons and posts the reader setup to the UI thread.
	 */
	public void open(){
		String filePath = apostila.getFilePath(this) + apostila.getFileName();
		String password_normal_user = MyPreferences.getToken(context, "visitante");
    	String password_docked_user = MyPreferences.getToken2(context, "visitante");
    	String cpf = MyPreferences.getCPF(context, ""); 
    	String udid = Util.getDevice(context);	
    	// Both key inputs join token, CPF, product id, book id and device id in that order and
    	// differ only in the token. A change to any of these values gives a different key.
    	String aesKey  = password_normal_user+cpf+apostila.getIdProduto()+apostila.getId()+udid;			
		String aesKey2 = password_docked_user+cpf+apostila.getIdProduto()+apostila.getId()+udid;				
		// The document key is derived with PBKDF2 (SHA-256, token as salt); the second token is tried if the first fails
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
		generator.init(aesKey.getBytes(), password_normal_user.getBytes(), 5000);
		// 8*32 = 256 bits, the 32-byte key length used by AES-256, derived with 5000 PBKDF2
		// iterations.
		KeyParameter key = (KeyParameter) generator.generateDerivedMacParameters(8*32);
		// The reader view is looked up before the apostila check, so m_reader is set even when the
		// branch below is skipped.
		m_reader = (PDFReader) m_layout.findViewById(R.id.view);
    	if(apostila != null){ 
    		documentName = apostila.getId();
    		m_doc = new Document();
    		m_doc.setName(apostila.getId());
    		PDFAES256CBCStream m_stream = new PDFAES256CBCStream();
    		// The stream decrypts as the document reads it; OpenStream returns 0 when the document
    		// opened.
    		m_stream.open(filePath, key.getKey());
     		int ret = m_doc.OpenStream(m_stream, null);
     		boolean isOk = false;
     		if(ret == 0){
     			isOk = true;
     			m_doc.SetCache(Global.tmp_path + "/temp.dat");
     		}
     		// The second attempt uses the other token both in the key material and as the salt.
     		if(!isOk){
     			generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
     			generator.init(aesKey2.getBytes(), password_docked_user.getBytes(), 5000);
     			key = (KeyParameter) generator.generateDerivedMacParameters(8*32);
     			m_stream = new PDFAES256CBCStream();
    			m_stream.open(filePath, key.getKey());
     			ret = m_doc.OpenStream(m_stream, null);
         		switch( ret ){
         		case 0:
         			m_doc.SetCache( Global.tmp_path + "/temp.dat" );
         			break;
         		// Codes -10, -3, -2 and -1 remove the book through Config.remove and show an error
         		// dialog whose button finishes the activity. The loading overlay is hidden so the
         		// dialog can be seen, and any other non-zero code finishes at once.
         		case -10:
         		case -3:
         		case -2:
         		case -1:
         			Config.remove(this, apostila);
         			runOnUiThread(new Runnable() {
         				public void run() {
         					new AlertDialog.Builder(context)
        					.setTitle("MEDREADER")
        					.setMessage("Desculpe, mas não foi possível abrir esta apostila. Por favor, tente novamente.")
        					.setIcon(android.R.drawable.ic_dialog_alert)
        					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int whichButton) {
            						finish();
            					}
        					})
        					.show();
        					loadingLayout = (FrameLayout) findViewById(R.id.loading);
        					if(loadingLayout != null){
        						loadingLayout.setVisibility(View.GONE);
        					}
         				}
         			});
         			return;
         		default:
         			finish();
         			return;
         		}	
     		}  		
			// Stored annotations for up to three pages around the saved page are added before the
			// reader first renders.
			numberOfPages = m_doc.GetPageCount();
			loadInitAnnotations();
    	    
     		bt_highlight.setOnClickListener(listener);
     		bt_ts.setOnClickListener(listener);
     		bt_t2.setOnClickListener(listener);
     		bt_note.setOnClickListener(listener);
     		bt_marcador.setOnClickListener(listener);
     		bt_busca.setOnClickListener(listener);
     		bt_thumbnails.setOnClickListener(listener);  
     		bt_sound.setOnClickListener(listener);
     		bt_doubt.setOnClickListener(listener);
     		bt_crowd.setOnClickListener(listener);
     		bt_notelist.setOnClickListener(listener);
     		bt_bookmarklist.setOnClickListener(listener);
     		bt_mycrowdlist.setOnClickListener(listener);
     		bt_medcrowdlist.setOnClickListener(listener);
     		
     		// The shared managers learn the document name and page count that later saves and
     		// lists depend on.
     		AnnotationConfigManager.getInstance().setDocumentName(documentName);
     		GlobalManager.getInstance().getAnnotatinoManager().setNumberOfPages(m_doc.GetPageCount());
     		loadingLayout = (FrameLayout) findViewById(R.id.loading);
     		gridLayout = (FrameLayout) findViewById(R.id.framelay);	
     		gridView =  (ThumbGridView) gridLayout.findViewById(R.id.thumbgridview); 	
     		gridView.setListener(listener);
     		headerSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcherheader);
     		footerSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcherfooter);
     		header = (RelativeLayout) findViewById(R.id.header_leitor_id);
     		footer = (RelativeLayout) findViewById(R.id.footer_leitor_id);  
     		bookmarkImageButton = (ImageButton) findViewById(R.id.img_bookmark);
     		bookmarkImageButton.setOnClickListener(listener);
     		fadeout = AnimationUtils.loadAnimation(context, R.anim.fade_out);
     		fadein  = AnimationUtils.loadAnimation(context, R.anim.fade_in);    
     		
     	    // PDFOpen and all view work run on the main thread. findResults is created here and
     	    // handed to the reader, so the adapter and the reader share one list.
     	    runOnUiThread(new Runnable() {
                public void run() {
    				m_reader.PDFOpen(m_doc, false, listener);
    				findResults = new ArrayList<FindResultItem>();
    				m_reader.PDFSetResultItem(findResults);
    				
     				gridView.setDocument(m_doc);
     				// A negative stored page counts as 0. Only for page 0 are bookmark, FAQ and
     				// crowd data loaded here; a later page is reached through PDFGotoPage, whose
     				// OnPageChanged callback loads them when it arrives.
     				int pageno = UserPreferences.getLastPage(context, documentName);
    	     		if(pageno < 0){
    	     			pageno = 0;
    	     		}
    	     		if(pageno > 0){
    	     			m_reader.PDFGotoPage(pageno);
    	     		} else {
    	     			loadBookmark(pageno);
    	     			loadFAQ(pageno);
    	     			loadCrowds(pageno);
    	     		}   	
    	     		// Answers to doubts are fetched once per open, and updateDoubts applies them.
    	     		loadAnswers();
    	     		loadingLayout.setVisibility(View.GONE);
                }
     	    });

    	}
	}
	/**
	 * Search hit tap: position indexes findResults. The hit page's stored annotations are drawn
	 * before the jump, then the search popover closes.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FindResultItem item = findResults.get(position);
		if(item != null){
			int pageno = item.getPageIndex();
			loadAnnotations(pageno);
			m_reader.PDFGotoPage(pageno);
		}		
		if(popoverView != null){
			popoverView.dissmissPopover(true);
		}
	}
	/**
	 * btn_act handler; onRemove below also removes the selected PDF annotation through the reader.
	 * Both clear m_set.
	 */
	private void onAct() { 
		m_set = false;
	}
	private void onRemove(){
		m_reader.PDFRemoveAnnot();
		m_set = false;
	}
	/**
	 * Dispatches clicks from the toolbar and from every popover by view id. Tool buttons end any
	 * current input, set a state type with ColorType.NONE and open a colour popover. Picking a
	 * colour sets it and calls startAnnotationInput, which arms the reader for that state type.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.bt_ok:
				if(popoverView != null){
					popoverView.dissmissPopover(true);
				}			
				break;
			// In the doubt help popover, leftButton starts input in red and rightButton only
			// closes the popover.
			case R.id.leftButton:
				AnnotationConfigManager.getInstance().setColorType(ColorType.RED);
				startAnnotationInput();					
				break;
			case R.id.rightButton:
				if(popoverView != null){
					popoverView.dissmissPopover(true);
				}
				break;
			case R.id.bt_rec:
				recordAudio(mAudioFilePath);
				break;
			case R.id.bt_play:
				playAudio(mAudioFilePath);
				break;
			// The crowd help checkbox stores a non-empty preference, which makes bt_crowd skip the
			// help popover next time; unchecking stores "" and brings it back.
			case R.id.checkbox:
				CheckBox cb = (CheckBox) v;
				if(cb.isChecked()){
					MyPreferences.saveCrowdPreference(this, "crowd");
				} else {
					MyPreferences.saveCrowdPreference(this, "");
				}
				break;
			case R.id.btn_remove:
				onRemove();
				break;
			case R.id.btn_act:
				onAct();
				break;
			case R.id.btn_save:
				m_reader.PDFSave();
				break;
			// Recolours the tapped markup with the value AnnotationConfigManager holds for the
			// chosen colour.
			case R.id.bt_change_amarelo:
				int color = AnnotationConfigManager.getInstance().getColorType(ColorType.YELLOW);
				updateAnnotationColor(color);
				break;
			case R.id.bt_change_vermelho:
				color = AnnotationConfigManager.getInstance().getColorType(ColorType.RED);
				updateAnnotationColor(color);
				break;
			case R.id.bt_change_verde:
				color = AnnotationConfigManager.getInstance().getColorType(ColorType.GREEN);
				updateAnnotationColor(color);
				break;
			case R.id.bt_change_azul:
				color = AnnotationConfigManager.getInstance().getColorType(ColorType.BLUE);
				updateAnnotationColor(color);
				break;
			case R.id.bt_type:
				showPopAnnotationTypes();
				break;
			// The colour picker takes its position from the open options popover, so it is only
			// built while one is open.
			case R.id.bt_color:
				if(popoverView != null) {
					showPopAnnotationColors();
				}
				break;
			case R.id.bt_remove:
			case R.id.bt_trash:
				// Removal applies only when a PDF annotation was tapped; the popover closes either
				// way.
				if(m_annot != null){
					m_reader.PDFRemoveAnnot();
					// The removed record is not stored again when its popover closes.
					if(mSelectedAnnotation != null && mSelectedAnnotation.getStateType() != StateType.SOUND){
						mSelectedAnnotation = null;
					}
				}
				if(popoverView != null){
					popoverView.dissmissPopover(true);
				}
				break;
			case R.id.bt_marcar:
				updateAnnotationType(StateType.HIGHTLIGHT);
				break;
			case R.id.bt_sublinhado:
				updateAnnotationType(StateType.UNDERLINE);
				break;
			case R.id.bt_riscado:
				updateAnnotationType(StateType.STRIKEOUT);
				break;
			// While the doubt preference is "", the help popover appears first and its left button
			// starts input. Once the checkbox stored a value, doubt input starts at once in red.
			case R.id.bt_doubt:				
				String doubt = MyPreferences.getDoubtPreference(this, "");
				if("".equals(doubt)){
					stopAnnotationInput();	
					AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
					AnnotationConfigManager.getInstance().setStateType(StateType.DOUBT);	
					showPopDoubtHelp(v);
					bt_doubt.setSelected(true);			
					resetButtonsExcept(R.id.bt_doubt);		
				} else {
					stopAnnotationInput();	
					bt_doubt.setSelected(true);			
					resetButtonsExcept(R.id.bt_doubt);		
					AnnotationConfigManager.getInstance().setStateType(StateType.DOUBT);
					AnnotationConfigManager.getInstance().setColorType(ColorType.RED);		
					startAnnotationInput();
				}				
				break;
			// The five tool buttons share one pattern: end current input, set the state type with
			// no colour, show the colour popover from the pressed button, and keep only that
			// button selected.
			case R.id.bt_sound:						
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("anotar_audio/%s", apostila.getId()), null);
				stopAnnotationInput();
				AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
				AnnotationConfigManager.getInstance().setStateType(StateType.SOUND);
				showPopColors(v);
				bt_sound.setSelected(true);			
				resetButtonsExcept(R.id.bt_sound);
				break;
			case R.id.bt_note:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("anotar_texto/%s", apostila.getId()), null);	
				stopAnnotationInput();
				AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
				AnnotationConfigManager.getInstance().setStateType(StateType.NOTE);
				showPopColors(v);
				bt_note.setSelected(true);			
				resetButtonsExcept(R.id.bt_note);
				break;	
			case R.id.bt_ts:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("sublinhar/%s", apostila.getId()), null);
				stopAnnotationInput();
				AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
				AnnotationConfigManager.getInstance().setStateType(StateType.UNDERLINE);
				showPopColors(v);
				bt_ts.setSelected(true);			
				resetButtonsExcept(R.id.bt_ts);
				break;				
			case R.id.bt_t2:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("riscar/%s", apostila.getId()), null);
				stopAnnotationInput();
				AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
				AnnotationConfigManager.getInstance().setStateType(StateType.STRIKEOUT);
				showPopColors(v);
				bt_t2.setSelected(true);			
				resetButtonsExcept(R.id.bt_t2);
				break;
			case R.id.bt_highlight:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("marcar/%s", apostila.getId()), null);
				stopAnnotationInput();
				AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
				AnnotationConfigManager.getInstance().setStateType(StateType.HIGHTLIGHT);
				showPopColors(v);
				bt_highlight.setSelected(true);			
				resetButtonsExcept(R.id.bt_highlight);
				break;	
			// Colour popover buttons store the colour before startAnnotationInput, which reads the
			// state type set by the tool button.
			case R.id.bt_vermelho:
				AnnotationConfigManager.getInstance().setColorType(ColorType.RED);				
				startAnnotationInput();	
				break;
			case R.id.bt_verde:
				AnnotationConfigManager.getInstance().setColorType(ColorType.GREEN);
				startAnnotationInput();	
				break;
			case R.id.bt_azul:
				AnnotationConfigManager.getInstance().setColorType(ColorType.BLUE);
				startAnnotationInput();	
				break;
			case R.id.bt_amarelo:				
				AnnotationConfigManager.getInstance().setColorType(ColorType.YELLOW);
				startAnnotationInput();	
				break;
				
			// Crowd popover header: back pops one fragment, and add opens the detail-type list;
			// both need the popover open.
			case R.id.bt_back:	
				if(popoverView != null) {
					backCrowdDetail();
				}
				break;
			case R.id.leftButtonCrowd:
				AnnotationConfigManager.getInstance().setColorType(ColorType.RED);
				startAnnotationInput();	
				break;
			case R.id.rightButtonCrowd:
				if(popoverView != null){
					popoverView.dissmissPopover(true);
				}
				break;
			case R.id.bt_add:	
				if(popoverView != null) {
					addCrowdDetail();
				}
				break;
			// Doubt help checkbox: a non-empty value skips the help popover on later taps, and ""
			// restores it.
			case R.id.checkBoxDoubt:
				CheckBox cbDoubt = (CheckBox) v;
				if(cbDoubt.isChecked()){
					MyPreferences.saveDoubtPreference(this, "doubt");
				} else {
					MyPreferences.saveDoubtPreference(this, "");			
				}
				break;
			case R.id.img_bookmark:
				// The ribbon slides up by its own height over 300 ms and is set invisible when the
				// animation ends. With fillAfter false it returns to its place already hidden. The
				// height is read once, when the animation is first built. Only the ribbon changes;
				// the stored bookmark is kept.
				if (translateAnimation == null) {
					
					translateAnimation = new TranslateAnimation(0, 0, 0, -bookmarkImageButton.getHeight());
					translateAnimation.setDuration(300);
					translateAnimation.setFillAfter(false);
					
					translateAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							bookmarkImageButton.setVisibility(View.INVISIBLE);
						}
					});
				}		
				
				bookmarkImageButton.startAnimation(translateAnimation);
				break;
			// Toggles the thumbnail grid. The grid is refreshed around the current page when it
			// becomes visible, and the button's selected state follows the grid.
			case R.id.bt_thumbnails:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("thumbnails/%s", apostila.getId()), null);
				AnalyticsManager.sendPageView(getApplicationContext(), String.format("apostila/%s/thumbnail", apostila.getId()));
				int pageno = AnnotationConfigManager.getInstance().getPageIndex();
				gridLayout.setVisibility(gridLayout.getVisibility() == View.VISIBLE?View.INVISIBLE:View.VISIBLE);				
				bt_thumbnails.setSelected(gridLayout.getVisibility() == View.VISIBLE?true:false);
				if(gridLayout.getVisibility() == View.VISIBLE){
					gridView.refresh(pageno);
				} 
				break;
			case R.id.bt_busca:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("buscar/%s", apostila.getId()), null);
				showPopFind(v);
				break;
			// Adds or removes the current page's bookmark and updates the ribbon.
			case R.id.bt_marcador:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("bookmark/%s", apostila.getId()), null);
				toggleBookmark();
				break;
			case R.id.bt_crowd:
				// Same two-step start as bt_doubt, keyed by the crowd preference.
				String crowdpref = MyPreferences.getCrowdPreference(this, "");
				if("".equals(crowdpref)){
					stopAnnotationInput();	
					AnnotationConfigManager.getInstance().setColorType(ColorType.NONE);
					AnnotationConfigManager.getInstance().setStateType(StateType.CROWD);	
					showPopCrowdHelp(v);
					bt_crowd.setSelected(true);			
					resetButtonsExcept(R.id.bt_crowd);		
				} else {
					stopAnnotationInput();	
					bt_crowd.setSelected(true);			
					resetButtonsExcept(R.id.bt_crowd);		
					AnnotationConfigManager.getInstance().setStateType(StateType.CROWD);
					AnnotationConfigManager.getInstance().setColorType(ColorType.RED);		
					startAnnotationInput();
				}				
				break;
			// The list popovers anchor to their buttons; picking an item jumps to its page through
			// the listener callbacks further down.
			case R.id.bt_notelist:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("ver_marcadores/%s", apostila.getId()), null);
				showPopAnnotationList(v);
				break;
			case R.id.bt_bookmarklist:
				AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("ver_bookmarks/%s", apostila.getId()), null);
				showPopBookmarkList(v);
				break;
			case R.id.bt_mycrowdlist:
				showPopMyCrowdList(v);
				break;
			case R.id.bt_medcrowdlist:
				showPopMedCrowdList(v);
				break;
		}
	}
	/**
	 * Reader callback for a new page: updates the ribbon, hides the toolbars, and preloads stored
	 * annotations for the neighbours within 0..numberOfPages-1. FAQ and crowd data for the page
	 * are then fetched. For example, page 0 of 10 preloads only page 1 and page 9 only page 8.
	 */
	public void OnPageChanged(int pageno) {
		Log.i("Act", "onpagechanged " + pageno);
		loadBookmark(pageno);
		hideToolbar();	
		if(pageno - 1 >= 0){
			loadAnnotations(pageno - 1);
		}
		if(pageno + 1 < numberOfPages){
			loadAnnotations(pageno + 1);
		}		
		loadFAQ(pageno);
		loadCrowds(pageno);
	}
	/**
	 * A tap on the page shows the toolbars if hidden, else hides them.
	 */
	public void OnPageClicked(float x, float y) {
		toggleToolbar();
	}
	/**
	 * Once the reader creates an annotation, input mode ends and the tool buttons are deselected.
	 */
	public void OnAnnotCreated(PDFVPage vpage, Page.Annotation annot) {
		stopAnnotationInput();
	}
	/**
	 * A tap on a PDF annotation is first looked up as a stored record on the current page. When
	 * one matches, the popover for its kind opens if the permission allows. Otherwise the
	 * annotation is treated as a link and its URI decides the action.
	 */
	public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {		
		if(annot != null){
			Log.i("act", "clicked");
			m_annot_vpage = vpage;
			m_annot = annot;			
			int pageno = AnnotationConfigManager.getInstance().getPageIndex();
			String hashkey = null;
			Annotation idannot = null;
			Annotation clicked_annot = null;			
			// type 13 is a bitmap (note/sound/doubt/crowd) annotation, 9..12 are text markups
			if(annot != null && annot.GetType() == 13){
				// The hash key is derived from the geometry: the rect for icons, the markup rects
				// for markups. Any other type leaves it null and the lookup runs with a null key.
				hashkey = AnnotationFileManager.generateGuid(annot.GetRect());
			} else if(annot != null && annot.GetType() > 8 && annot.GetType() < 13){
				hashkey = AnnotationFileManager.generateGuid(annot.GetMarkupRects());
			}
			idannot = (Annotation) GlobalManager.getInstance().getAnnotatinoManager().get(hashkey, pageno);
			if(idannot != null){
				mSelectedAnnotation = idannot;
				clicked_annot = idannot;
			}			
			if(clicked_annot != null){
				// The PDF rect becomes a screen rect so the popover can point at the annotation.
				float annotRect[] = annot.GetRect();
				Rect newRect = rectWithRect(vpage, annotRect);			
				if(annot != null && annot.GetType() == 13){
					if(clicked_annot.getStateType() == StateType.SOUND){
						if(Permissions.hasReaderPermission(this, "16")) {
							// A sound icon's audio sits in the book directory, named by the hash
							// key plus ".m4a".
							mAudioFilePath = GlobalManager.getInstance().getApostila().getFilePath(this) + hashkey + ".m4a";
							showPopAudio(newRect);
						}
					} else if(clicked_annot.getStateType() == StateType.DOUBT){
						if(Permissions.hasReaderPermission(this, "17")){
							showPopDoubt(newRect);
						}
					} else if(clicked_annot.getStateType() == StateType.CROWD){
						if(Permissions.hasReaderPermission(this, "21")){
							showPopCrowd(newRect);
						}					
					} else if(clicked_annot.getStateType() == StateType.NOTE){
						if(Permissions.hasReaderPermission(this, "15")){
							showPopNote(newRect);
						}
					}
				} else if(annot != null && annot.GetType() > 8  && annot.GetType() < 13){
					// Holding any one of these codes opens the options popover, and
					// showPopAnnotationOptions then hides the buttons whose codes are missing.
					if(Permissions.hasReaderPermission(this, "1") ||
							Permissions.hasReaderPermission(this, "3") ||
							Permissions.hasReaderPermission(this, "2") ||
							Permissions.hasReaderPermission(this, "18") ||
							Permissions.hasReaderPermission(this, "19")){
						showPopAnnotationOptions(newRect);
					}
				}
			} 
			else 
			{
				final String url = annot.GetURI();
				if(url != null){				
					// AnnotationLink parses the URI into a link type and a string value.
					AnnotationLink annotLink = new AnnotationLink(url);
					int annotInt;					
					
					switch(annotLink.getType()){
					case PAGE:
						// PAGE values count from 1, hence the -1: value 5 opens page index 4.
						annotInt = Integer.parseInt(annotLink.getValue());
						loadAnnotations(annotInt-1);
						m_reader.PDFGotoPage(annotInt-1);
						break;
					case PAGECOM:
						// PAGECOM and PAGEQUES values are offset by a base index stored per
						// document. With base 40 and value 3, index 40 + 3 - 1 = 42 is loaded and
						// opened.
						int baseIndexcom = UserPreferences.getBaseIndexcom(this, documentName);
						annotInt = Integer.parseInt(annotLink.getValue()) + baseIndexcom - 1;
						loadAnnotations(annotInt);
						m_reader.PDFGotoPage(annotInt);
						break;
					case PAGEQUES:
						int baseIndexques = UserPreferences.getBaseIndexques(this, documentName);
						annotInt = Integer.parseInt(annotLink.getValue()) + baseIndexques - 1;
						loadAnnotations(annotInt);
						m_reader.PDFGotoPage(annotInt);
						break;
					case GALLERY:
						// The link value is passed to the gallery activity as its content id.
						Intent intent = new Intent(this, PhotoPagerGalleryActivity.class);
						intent.putExtra("content_id", annotLink.getValue());
						startActivity(intent);
						break;
					case INDEXCOM:
						// Index, rotate, scroll and unknown link types only cancel the reader's
						// current action.
						m_reader.PDFCancel();
						break;
					case INDEXQUES:
						m_reader.PDFCancel();
						break;
					case MAINVIDEO:
						// Both video types need permission code 13 and a connection, and the two
						// branches differ only in the VideoType set.
						if(Permissions.hasReaderPermission(this, "13")) {
							if(!Util.isOnline(getApplicationContext())){
								new AlertDialog.Builder(context)
								.setTitle("MEDREADER")
								.setMessage("Você precisa estar conectado para acessar esta funcionalidade.")
								.setNegativeButton("Fechar", null)
								.show();
							} else {
								AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("%s/video/%s", apostila.getId(), annotLink.getValue()), null);
								Video videom = new Video();
								videom.setType(Video.VideoType.MIOLO);
								videom.setVideoId(annotLink.getValue());
								openVideo(videom);
							}						
						} else {
							new AlertDialog.Builder(context)
							.setTitle("MEDREADER")
							.setMessage(getString(R.string.med_video_lock))
							.setNegativeButton("Fechar", null)
							.show();
						}
						break;
					case QUESTIONVIDEO:
						if(Permissions.hasReaderPermission(this, "13")) {
							if(!Util.isOnline(getApplicationContext())){
								new AlertDialog.Builder(context)
								.setTitle("MEDREADER")
								.setMessage("Você precisa estar conectado para acessar esta funcionalidade.")
								.setNegativeButton("Fechar", null)
								.show();
							} else {
								AnalyticsManager.sendEvent(this, "apostila", "ui", String.format("%s/video/%s", apostila.getId(), annotLink.getValue()), null);
								Video videoq = new Video();
								videoq.setType(Video.VideoType.QUESTAO);
								videoq.setVideoId(annotLink.getValue());
								openVideo(videoq);
							}						
						} else {
							new AlertDialog.Builder(context)
							.setTitle("MEDREADER")
							.setMessage(getString(R.string.med_video_lock))
							.setNegativeButton("Fechar", null)
							.show();
						}
						break;
					case ROTATE:
						m_reader.PDFCancel();
						break;
					case ANSWER:
						// Answer, text and evaluation links anchor their popovers at the link's
						// rect and pass on the link value.
						if(Permissions.hasReaderPermission(this, "12")) {
							float annotRect[] = annot.GetRect();		
							Rect newRect = rectWithRect(vpage, annotRect);
							showPopAnswer(newRect, annotLink.getValue());
						}
						break;
					case TEXT:
						float annotRect2[] = annot.GetRect();		
						Rect newRect2 = rectWithRect(vpage, annotRect2);
						showPopText(newRect2, annotLink.getValue());
						break;
					case AVALIACAO:
						float annotRect3[] = annot.GetRect();		
						Rect newRect3 = rectWithRect(vpage, annotRect3);
						showPopAvaliacao(newRect3, annotLink.getValue());
						break;
					case SCROLLDOWN:
						m_reader.PDFCancel();
						break;
					default:
						m_reader.PDFCancel();
						break;
					}
				}
			} 
		}
	}
	/**
	 * The reader callbacks from here down to OnOpen3D require no action from this activity.
	 */
	public void OnOpenURI(String uri) {
		
	}
	public void OnOpenMovie(String path) {
		
	}
	public void OnOpenSound(int[] paras, String path) {
		
	}
	public void OnOpenAttachment(String path) {
		
	}
	public void OnOpen3D( String path ){
		
	}
	public void OnSelectEnd(String text) {
		
		// The current state type is mapped to a markup code and applied to the selection, and
		// input mode ends. The toast appears when the code is -1 or the reader returns false.
		int markupType = getStateTypeValue(AnnotationConfigManager.getInstance().getStateType());		
		if(markupType > -1){
			boolean ret = m_reader.PDFSetSelMarkup(markupType);
			stopAnnotationInput();	
			if(ret){
				return;
			}
		}
		Toast.makeText(this, "add annotation failed!", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Page modification and display callbacks have empty bodies.
	 */
	public void OnPageModified(int pageno) {
		
	}
	public void OnPageDisplayed(PDFVPage page) {

	}
	/**
	 * Divides by density over the 160-dpi baseline: 100 px on a 320-dpi screen gives 50 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }
	@Override
	public void popoverViewWillShow(PopoverView view) {
		
	}
	@Override
	public void popoverViewDidShow(PopoverView view) {
		
	}
	@Override
	public void popoverViewWillDismiss(PopoverView view) {
		// Runs whenever a popover closes, first emptying the fragment stack. Unless popoverCounter
		// marks a swap to a sub-popover, annotation input ends, the selected record is saved or
		// stopped according to its state type, and the tapped annotation is forgotten. The
		// keyboard is hidden in both cases.
		clearFragmentStack();		
		
		if(popoverCounter <= 0){
			findListView = null;
			m_reader.PDFEndAnnot();
			// Buttons are deselected only when no colour was picked, meaning the tool popover
			// closed without starting input.
			if(AnnotationConfigManager.getInstance().getColorType() == ColorType.NONE) {
				resetButtonsExcept(-1);
			}	
			
			if(mSelectedAnnotation != null){
				// Sound: playback and any recording stop. The closed popover's views are dropped,
				// and the timer runnables stop reposting once their text view is null.
				if(mSelectedAnnotation.getStateType() == StateType.SOUND){
					if(mediaPlayer != null){
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					if(mediaRecorder != null && isRecording){
						recordAudio(mAudioFilePath);
					}
					bt_play = null;
					bt_rec = null;
					mSelectedAnnotation = null;
					mAudioFilePath = null;
					mTimeElapsedTextView = null;
					mTimeTotalTextView = null;
				} else if(mSelectedAnnotation.getStateType() == StateType.NOTE){
					// Note: the edit text's content becomes the record text and the record is
					// stored again for its page.
					RelativeLayout relLayout = (RelativeLayout) popoverView.getPopoverView();
					if(relLayout != null){
						EditText editText = (EditText) relLayout.findViewById(R.id.edittext);
						if(editText != null){
							String text = editText.getText().toString();							
							mSelectedAnnotation.setText(text);
						}		
					}	
					int pageno = mSelectedAnnotation.getPageIndex();
					GlobalManager.getInstance().getAnnotatinoManager().add(mSelectedAnnotation, pageno);
					mSelectedAnnotation = null;
				} else if(mSelectedAnnotation.getStateType() == StateType.CROWD){
					if(mSelectedAnnotation != null){
						// Crowd: the record text is set to the crowd uid, which links the icon to
						// its crowd data.
						mSelectedAnnotation.setText(currentAnnotationCrowd.getCrowdUid());
						int pageno = mSelectedAnnotation.getPageIndex();
						GlobalManager.getInstance().getAnnotatinoManager().add(mSelectedAnnotation, pageno);
					}
					mSelectedAnnotation = null;
				} else if(mSelectedAnnotation.getStateType() == StateType.DOUBT){
					Log.i("class", mSelectedAnnotation.getClass().toString());
					RelativeLayout relLayout = (RelativeLayout) popoverView.getPopoverView();
					if(relLayout != null){
						// Doubt: only a record without a question is completed. It gets a creation
						// label "(user - dd/MM/yyyy)", or "(dd/MM/yyyy)" without a user name, plus
						// the typed text and a server uid. It is then stored locally and queued as
						// a DoubtJob in the background.
						AnnotationDoubt annotDoubt = new AnnotationDoubt(mSelectedAnnotation);
						if(!annotDoubt.hasDoubt()){
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							String todayStr = sdf.format(new Date());
							String username = MyPreferences.getUserName(this, "");
							String createdIn;
							if(!"".equals(username)){
								createdIn = String.format("(%s - %s)", username, todayStr);
							} else {
								createdIn = String.format("(%s)", todayStr);
							}	
							annotDoubt.setCreated(createdIn);
							EditText editText = (EditText) relLayout.findViewById(R.id.editTextEntry);
							if(editText != null){
								String text = editText.getText().toString();							
								annotDoubt.setDoubt(text);
							}		
							
							long itime = System.currentTimeMillis() / 1000;
							float[] frame = mSelectedAnnotation.getRect();
							// Joins product id, book id, page index, the x and y of the icon rect
							// cut to ints, and the epoch second with dashes. Product 2, book 50,
							// page 3 and a rect at (120.7, 455.2) give "2-50-3-120-455-T", T being
							// the epoch second.
							String serverUid = String.format("%s-%s-%d-%d-%d-%s", apostila.getIdProduto(), apostila.getId(), mSelectedAnnotation.getPageIndex(), (int)frame[0], (int)frame[1], String.valueOf(itime));
							annotDoubt.setServerUid(serverUid);
							mSelectedAnnotation.setText(annotDoubt.getAnnotationText());
							int pageno = mSelectedAnnotation.getPageIndex();
							GlobalManager.getInstance().getAnnotatinoManager().add(mSelectedAnnotation, pageno);
							
							Doubt doubt = new Doubt();
							doubt.setCreated(annotDoubt.getCreated());
							doubt.setDoubt(annotDoubt.getDoubt());
							doubt.setPageno(pageno);
							doubt.setUid(annotDoubt.getServerUid());
							
							DoubtJob annotationJob = new DoubtJob(false, doubt);
							MedreaderApplication.getInstance().getJobManager().addJobInBackground(annotationJob);
						}
					}
					mSelectedAnnotation = null;					
				}
			}
			m_annot_vpage = null;
			m_annot = null;
		} else {
			// A sub-popover swap: the counter returns to 0 so the next dismiss does the full work.
			popoverCounter = 0;
		}		
		// Hides the soft keyboard opened by the note, doubt or search popover.
		View viewFocused = this.getCurrentFocus();
		if(viewFocused != null){
			InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewFocused.getWindowToken(),0);
		}
	}
	@Override
	public void popoverViewDidDismiss(PopoverView view) {
		// Cleared so the "popoverView != null" checks see no open popover.
		popoverView = null;
	}
	/**
	 * Pops each back-stack entry synchronously, with the count read before popping, so no crowd
	 * fragment remains when its popover goes away.
	 */
	private void clearFragmentStack(){
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		for(int i = 0; i < count; ++i) {
		    fm.popBackStackImmediate();
		}
	}
	/**
	 * Recolours the tapped markup. Its record, found by markup-rect guid on the current page, gets
	 * the colour and is stored again. The PDF annotation's colour is set, the reader re-renders
	 * and the popover closes.
	 */
	private void updateAnnotationColor(int color){
		if(m_annot != null){
			int pageno = AnnotationConfigManager.getInstance().getPageIndex();	
			String hashkey = null;
			if(m_annot != null && m_annot.GetType() > 8  && m_annot.GetType() < 13){
				hashkey = AnnotationFileManager.generateGuid(m_annot.GetMarkupRects());
			}
			Annotation idannot = (Annotation) GlobalManager.getInstance().getAnnotatinoManager().get(hashkey, pageno);
			idannot.setColor(color);
			GlobalManager.getInstance().getAnnotatinoManager().add(idannot, pageno);
			// highlights are filled, the other markups are stroked
			if(m_annot.GetType() == 9){
				m_annot.SetFillColor(color);
			} else {
				m_annot.SetStrokeColor(color);
			}
			m_reader.PDFRender();
			if(popoverView != null){
				popoverView.dissmissPopover(true);
			}			
		}
	}
	/**
	 * Changes the kind of the tapped markup. The record keeps its character range and colour,
	 * takes the new state type and is stored again. The old PDF annotation is then removed and a
	 * new markup of the new kind is added over the same range on that page.
	 */
	private void updateAnnotationType(StateType stateType){		
		if(m_annot != null){			
			int pageno = AnnotationConfigManager.getInstance().getPageIndex();	
			String hashkey = null;			
			if(m_annot != null && m_annot.GetType() > 8  && m_annot.GetType() < 13){
				hashkey = AnnotationFileManager.generateGuid(m_annot.GetMarkupRects());
			}		
			Annotation idannot = (Annotation) GlobalManager.getInstance().getAnnotatinoManager().get(hashkey, pageno);
			int cindex1 = idannot.getCindex1();
			int cindex2 = idannot.getCindex2();			
			int type = getStateTypeValue(stateType);
			int color = idannot.getColor();
			idannot.setStateType(stateType);
			GlobalManager.getInstance().getAnnotatinoManager().add(idannot, pageno);
			// m_annot is cleared because its PDF annotation no longer exists; m_annot_vpage is
			// still needed below to reach the page.
			m_annot.RemoveFromPage();
			m_annot = null;			
			switch(stateType){
				case HIGHTLIGHT:				
					Page page = m_annot_vpage.GetPage();
					page.ObjsStart();
					page.AddAnnotMarkup(cindex1, cindex2, type, pageno, color, true);
					page.Close();				
					break;
				case STRIKEOUT:
				case UNDERLINE:
					page = m_annot_vpage.GetPage();
					page.ObjsStart();
					page.AddAnnotMarkup(cindex1, cindex2, type, pageno, color, true);
					page.Close();			
					break;
				
				default:
					break;
			}	
			m_reader.PDFRender();
			if(popoverView != null){
				popoverView.dissmissPopover(true);
			}			
		}
	}
	/**
	 * Adds a bookmark for the current page, with the page number as a string for its guid, or
	 * removes the existing one. The button and ribbon then show the new state.
	 */
	private void toggleBookmark(){
		int pageno = AnnotationConfigManager.getInstance().getPageIndex();
		Item item = GlobalManager.getInstance().getBookmarkManager().get(pageno);
		if(item == null){
			Item new_item = new Item();
			new_item.setGuid(String.valueOf(pageno));
			GlobalManager.getInstance().getBookmarkManager().set(new_item, pageno);
			bt_marcador.setSelected(true);
		} else {
			GlobalManager.getInstance().getBookmarkManager().remove(pageno);
			bt_marcador.setSelected(false);
		}
		loadBookmark(pageno);
	}
	private void toggleToolbar(){
		if(isToolbarHidden()) {
			showToolbar();
		} else {			
			hideToolbar();
		}		
	}
	/**
	 * Child 0 of the header switcher is the visible toolbar, so any other child means hidden.
	 */
	private boolean isToolbarHidden(){
		return headerSwitcher.getDisplayedChild() != 0;
	}
	/**
	 * Header and footer switch together to stay in step, and an open thumbnail grid hides too.
	 */
	private void hideToolbar(){							
		if(headerSwitcher.getDisplayedChild() == 0){
			footerSwitcher.showNext();
			headerSwitcher.showNext();			
		}		
		if(gridLayout.getVisibility() == View.VISIBLE){
			gridLayout.setVisibility(View.INVISIBLE);
		}
	}
	private void showToolbar(){
		if(headerSwitcher.getDisplayedChild() != 0){
			footerSwitcher.showPrevious();
			headerSwitcher.showPrevious();
		}

	}
	/**
	 * Requests answers for this book's doubts; the response is merged by updateDoubts.
	 */
	private void loadAnswers(){
		DoubtManager.getAnswerList(this, apostila.getIdProduto(), apostila.getId(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				updateDoubts(new DoubtService(response));
			}
		});
	}
	private void showFAQ() {
		
	}
	
	/**
	 * Loads the FAQ panel for the page only when the same permission code that controls its
	 * visibility is held.
	 */
	private void loadFAQ(int pageno) {
		if(Permissions.hasReaderPermission(this, "14")){
			faqRelLay.loadFaq(apostila.getIdProduto(), apostila.getId(), pageno);
		}
	}
	/**
	 * The ribbon is shown exactly when the bookmark manager holds an item for the page.
	 */
	private void loadBookmark(int pageno){
		Item item = GlobalManager.getInstance().getBookmarkManager().get(pageno);
		if(item == null){
			bookmarkImageButton.setVisibility(View.INVISIBLE);
		} else {
			bookmarkImageButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Draws stored annotations for a window of up to three pages around the saved page. The window
	 * starts one page before it (or at 0) and is shifted back to end at numberOfPages. Saved page
	 * 9 of 10 gives 8..11, clipped to 7..9.
	 */
	private void loadInitAnnotations(){
		int pageno = UserPreferences.getLastPage(context, documentName);
 		if(pageno < 0){
 			pageno = 0;
 		}
 		int[] range  = new int[2];
 		range[0] = pageno;
 		range[1] = range[0] + 3;
 		if(pageno > 0){
 			range[0] = pageno - 1;
 			range[1] = range[0] + 3;
 		}
 		if(range[1] > numberOfPages){
 			range[1] = numberOfPages;
 			range[0] = Math.max(0, range[1] - 3);
 		}
 		// With fewer than three pages the unused slots stay 0; pagesLoaded then skips page 0 after
 		// its first pass.
 		int[] pagesno = new int[3];
 		int counter = 0;
 		// The window spans three pages at most, matching the size of pagesno.
 		for(int i = range[0]; i < range[1]; i++){
 			pagesno[counter] = i;
 			counter++;
 		}
 		loadAnnotations(pagesno);
	}
	/**
	 * Draws stored annotations on every page of the document not yet marked in pagesLoaded.
	 */
	private void loadAnnotations() {
		HashMap<String, ArrayList<Item>> annotations = GlobalManager.getInstance().getAnnotatinoManager().load();
		if(annotations != null){
			for(int pageno = 0; pageno < m_doc.GetPageCount(); pageno++){				
				if(!pagesLoaded.containsKey(String.valueOf(pageno))){
					pagesLoaded.put(String.valueOf(pageno), "1");
					Page page = m_doc.GetPage(pageno);
					if(page != null){			
						page.ObjsStart();
						ArrayList<Item> list  = annotations.get(String.valueOf(pageno));
						if(list != null){
							for(int i = 0; i < list.size(); i++){
								Annotation annotation = (Annotation) list.get(i);	
								if(annotation != null){
									// Markups are rebuilt from their character range; note, sound,
									// crowd and doubt icons from their rect at the reader's
									// current scale.
									switch(annotation.getStateType()){
										case HIGHTLIGHT:
										case STRIKEOUT:
										case UNDERLINE:							
											int type = getStateTypeValue(annotation.getStateType());	
											int color = annotation.getColor();
											page.AddAnnotMarkup(annotation.getCindex1(), annotation.getCindex2(), type, pageno, color, true);			
											break;
										case NOTE:
										case SOUND:
										case CROWD:
										case DOUBT:
											type = getStateTypeValue(annotation.getStateType());
											float rect[] = annotation.getRect();
											color = annotation.getColor();
											page.AddAnnotBitmap(context, true, rect, type, pageno, color, true, m_reader.PDFGetScale());
											break;
										default:
											break;
									}
								}
							}
						}	
						// Each page opened with GetPage and ObjsStart is closed after its
						// annotations are added.
						page.Close();
					}			
				}
			}
		}		
	}
	/**
	 * Single-page loader used before jumps and by OnPageChanged. The page is marked loaded before
	 * drawing, so it is not tried again later, and records without a state type are skipped.
	 */
	private void loadAnnotations(int pageno){
		if(pagesLoaded != null && !pagesLoaded.containsKey(String.valueOf(pageno))){			
			Log.i("loadAnnotations", "pageno = " + pageno);
			pagesLoaded.put(String.valueOf(pageno), "1");
			if(GlobalManager.getInstance() != null && GlobalManager.getInstance().getAnnotatinoManager() != null){
				HashMap<String, ArrayList<Item>> annotations = GlobalManager.getInstance().getAnnotatinoManager().load();
				if(annotations != null){
					if(m_doc != null){
						Page page = m_doc.GetPage(pageno);			
						if(page != null){			
							page.ObjsStart();
							ArrayList<Item> list  = annotations.get(String.valueOf(pageno));
							if(list != null){
								for(int i = 0; i < list.size(); i++){
									Annotation annotation = (Annotation) list.get(i);	
									if(annotation != null && annotation.getStateType() != null){
										switch(annotation.getStateType()){
											case HIGHTLIGHT:
											case STRIKEOUT:
											case UNDERLINE:							
												int type = getStateTypeValue(annotation.getStateType());	
												int color = annotation.getColor();
												page.AddAnnotMarkup(annotation.getCindex1(), annotation.getCindex2(), type, pageno, color, true);			
												break;
											case NOTE:
											case SOUND:
											case CROWD:
											case DOUBT:
												type = getStateTypeValue(annotation.getStateType());
												float rect[] = annotation.getRect();
												color = annotation.getColor();
												page.AddAnnotBitmap(context, true, rect, type, pageno, color, true, m_reader.PDFGetScale());
												break;
											default:
												break;
										}
									}
								}
							}	
							page.Close();
						}
					}			
				}
			}	
		}
	}
	/**
	 * Loader for a list of pages, used for the initial window; already-marked pages are skipped.
	 */
	private void loadAnnotations(int[] pagesno){
		if(GlobalManager.getInstance() != null && GlobalManager.getInstance().getAnnotatinoManager() != null){
			HashMap<String, ArrayList<Item>> annotations = GlobalManager.getInstance().getAnnotatinoManager().load();
			if(annotations != null){
				for(int p = 0; p < pagesno.length; p++){
					int pageno = pagesno[p];
					Log.i("loadAnnotations []", "pageno = " + pageno);
					if(!pagesLoaded.containsKey(String.valueOf(pageno))){
						pagesLoaded.put(String.valueOf(pageno), "1");
						Page page = m_doc.GetPage(pageno);			
						if(page != null){
							
							page.ObjsStart();
							ArrayList<Item> list  = annotations.get(String.valueOf(pageno));
							if(list != null){
								for(int i = 0; i < list.size(); i++){
									Annotation annotation = (Annotation) list.get(i);	
									if(annotation != null){
										switch(annotation.getStateType()){
											case HIGHTLIGHT:
											case STRIKEOUT:
											case UNDERLINE:							
												int type = getStateTypeValue(annotation.getStateType());	
												int color = annotation.getColor();
												page.AddAnnotMarkup(annotation.getCindex1(), annotation.getCindex2(), type, pageno, color, true);			
												break;
											case NOTE:
											case SOUND:
											case CROWD:
											case DOUBT:
												type = getStateTypeValue(annotation.getStateType());
												float rect[] = annotation.getRect();
												color = annotation.getColor();
												page.AddAnnotBitmap(context, true, rect, type, pageno, color, true, m_reader.PDFGetScale());
												break;
											default:
												break;
										}
									}
								}
							}	
							page.Close();
						}			
					}
				}
			}
		}		
	}
	/**
	 * Asks the web service for a page's crowd list, sending the same device, CPF and token values
	 * used for the document key. Success keeps the list for the crowd list popover and enables its
	 * button; failure drops it and disables the button.
	 */
	public void loadCrowds(final int pageno){
		String password_normal_user = MyPreferences.getToken(context, "visitante");
    	String cpf = MyPreferences.getCPF(context, ""); 
    	String udid = Util.getDevice(context);   
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(UrlUtils.getBaseUrl()).build();
		MedgrupoService service = restAdapter.create(MedgrupoService.class);
    	service.getMed(udid, cpf, password_normal_user, apostila.getId(), String.valueOf(pageno), 31, new retrofit.Callback<MedListCrowdService>() {
			@Override
			public void success(MedListCrowdService service, Response response) {
				serviceCrowd = service;
				bt_medcrowdlist.setEnabled(true);
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				serviceCrowd = null;
				bt_medcrowdlist.setEnabled(false);
			}
		});
	}
	/**
	 * Stops any search and sets findThread to null, so hits still being posted are dropped. The
	 * query is forgotten, the list emptied and the reader re-rendered, since it holds the same
	 * findResults list.
	 */
	private void clearFindResult(){
		if(findThread != null){
			findThread.interrupt();
			findThread = null;
		}
		queryString = null;
		if(findListView != null){
			findResults.clear();
			findAdapter.notifyDataSetChanged();
		}
		findProgressBar.setVisibility(View.INVISIBLE);
		m_reader.PDFRender();
	}
	/**
	 * Starts a search for text: hides the keyboard and interrupts the previous thread. The list is
	 * emptied before a new thread scans every page in order.
	 */
	private void updateFindResult(String text){
		findProgressBar.setVisibility(View.VISIBLE);
		InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),0);
		queryString = text;
		if(findThread != null){
			findThread.interrupt();
		}
		findResults.clear();
		findAdapter.notifyDataSetChanged();
		findThread = new Thread() {
	        public void run() {
	            int i, finds;
	            final Thread self = this;
	            try {
	                // Interruption is checked once per page. A page already being scanned
	                // finishes, and the findThread check in the posted runnables drops its hits.
	                for (i = 0; i < numberOfPages && !isInterrupted(); i++) {
	                	Page currentPage = m_doc.GetPage(i);
	                	currentPage.ObjsStart();
	                    Page.Finder mFinder = currentPage.FindOpen(queryString, false, false);
	                    if (mFinder != null){
	                        finds = mFinder.GetCount();
	                        for(int j = 0; j < finds; j++){
	                        	final int foundIndex = mFinder.GetFirstChar(j);	
	                        	// up to 20 characters around the match are shown as context
	                        	int phraseStartIndex, phraseEndIndex;
	                        	// Context window of 20 characters each side, clamped to the page.
	                        	// A match at char 5 on a 100-char page gives 0..25, and one at
	                        	// char 90 gives 70..99.
	                        	if(foundIndex - 20 < 0) {
	                        		phraseStartIndex = 0;
	                        	} else {
	                        		phraseStartIndex = foundIndex - 20;
	                        	}	                        	
	                        	if((foundIndex + 20) < currentPage.ObjsGetCharCount()) {
	                        		phraseEndIndex = foundIndex + 20;
	                        	} else {
	                        		phraseEndIndex = currentPage.ObjsGetCharCount() - 1;
	                        	}	    
	                        	String phrase = currentPage.ObjsGetString(phraseStartIndex, phraseEndIndex);
	                        	// When the snippet holds a single space, both indexes are equal
	                        	// and the snippet becomes empty.
	                        	int startIndex = phrase.indexOf(" ");
	                        	int lastIndex = phrase.lastIndexOf(" ");
	                        	// The snippet is cut to the text between the first and last space
	                        	// so it starts and ends on word boundaries. A snippet with no
	                        	// space is kept whole.
	                        	if(startIndex >= 0) phrase = phrase.substring(startIndex, lastIndex).trim();	 
	                        	int counter = 0;
	                        	int ichar = foundIndex;
	                        	int ichar_end = ichar + queryString.length();	                        	
	                        	// Character rects for the match go into newRect, which has one row
	                        	// per query character and four values per row.
	                        	float[][] newRect = null;
	            	        	float[] rect = { 0, 0, 0, 0 };

	            	        	int dims[] = { queryString.length(), 4 };	                        	
	            	        	newRect = new float[dims[0]][dims[1]];

	            	        	currentPage.ObjsGetCharRect(foundIndex, rect);
	            	        	newRect[counter] = new float[] {rect[0],  rect[1], rect[2], rect[3]};	            	        	
	            	        	
	            	        	ichar++;
	            	        	counter++;
	            	        	 while(ichar < ichar_end){
	            	                currentPage.ObjsGetCharRect(ichar, rect); 	                
	            	                float gap = (rect[3] - rect[1]) / 2;
	            	                if(newRect[counter][1] == rect[1] && newRect[counter][3] == rect[3] && (newRect[counter][2] + gap) > rect[0] && (newRect[counter][0] - gap) < rect[2]){
	            	                	if(newRect[counter][0] > rect[0]){
	            	                		newRect[counter][0] = rect[0];
	            	                	}
	            	                	if(newRect[counter][2] < rect[2]){
	            	                		newRect[counter][2] = rect[2];
	            	                	}            	                	
	            	                } else {
	            	                	newRect[counter] = new float[] {rect[0],  rect[1], rect[2], rect[3]};	            	                	
	            	                	counter++;
	            	                }
	            	                ichar++;
	            	            }	   
	                        	// Each hit records its page, snippet, first character index, rects
	                        	// and the query.
	                        	final FindResultItem item = new FindResultItem();
	                        	item.setPageIndex(i);
	                        	item.setText(phrase);
	                        	item.setFirstCharIndex(foundIndex);	   
	                        	item.setRects(newRect);
	                        	item.setWord(queryString);
	                        	if(findListView != null){
		                           	findListView.post(new Runnable() {
		                    		    public void run() {
		                    		    	// A newer search or a clear has taken over the list.
		                    		    	if(findThread != self) return;
		                    		    	findResults.add(item);
		                                	findAdapter.notifyDataSetChanged();
		                    		    }	
		                    		});
	                        	}
	                        }                     
	                        mFinder.Close();
	                    }
	                    currentPage.Close();	 
	                }
	            } catch (Exception e) {
	            }
	            // Only the search that is still current hides the progress bar.
	            if(findListView != null){
	            	findListView.post(new Runnable() {
	            		public void run() {
	            			if(findThread == self) findProgressBar.setVisibility(View.INVISIBLE);
	            		}
	            	});
	            }
	        }
	    };
	    findThread.start();		
	}
	/**
	 * Adapter over findResults. A row shows the page's cached thumbnail when its file exists,
	 * named by the md5 of document name plus page number. It also shows the 1-based page label and
	 * the snippet with the first occurrence of queryString in bold.
	 */
	public class FindResultAdapter extends BaseAdapter{

		private Context m_context;
		public FindResultAdapter(Context context){
			this.m_context = context;
		}
		public int getCount() {
			return findResults.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = convertView;
			// Rows are inflated once and reused through convertView.
			if(resultView == null){
				resultView = inflater.inflate(R.layout.find_result_item, null);
			}
			Bitmap bitmap;
			TextView pageTextView  = (TextView)  resultView.findViewById(R.id.txt_page);
			TextView textTextView  = (TextView)  resultView.findViewById(R.id.txt_text);
			ImageView imageView  = (ImageView)  resultView.findViewById(R.id.imageview);   
			FindResultItem item = findResults.get(position);
			if(item != null){
				int pageno = item.getPageIndex();	
				String guid = Config.md5(documentName + String.valueOf(pageno));					
				String filePath = GlobalManager.getInstance().getApostila().getThumbnailFilePath(m_context) + guid;
				File file = new File(filePath);
				if(file.exists()){
					bitmap = BitmapFactory.decodeFile(filePath);
					if(bitmap != null){
						imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					}
					
				} else {
					imageView.setVisibility(View.GONE);
				}
				String text = item.getText().replace("\n", "");				
				// The label counts from 1, so page index 0 shows "Página 1".
				pageTextView.setText("Página " + String.valueOf(pageno+1));
				if(queryString != null){
					int start = text.indexOf(queryString);
					if(start >= 0){
						int end = start+queryString.length();
						Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
						spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						textTextView.setText(spannable);
					} else {
						textTextView.setText(text);
					}				
				} else {
					textTextView.setText(text);
				}
			}			
			return resultView;
		}
	}
	
	/**
	 * Starts the video screen with the video and the book as extras.
	 */
	private void openVideo(Video video){
		Intent intent = new Intent(this, VideoActivity.class);		
		intent.putExtra("video", video);
		intent.putExtra("apostila", apostila);
		startActivity(intent);
	}
	/**
	 * Builds the search popover. The adapter is created once and kept, so results of an earlier
	 * search are still listed when the popover opens again.
	 */
	private void showPopFind(View v){	
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);		
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_search_view, rootView, false);	
		findProgressBar = (ProgressBar) popView.findViewById(R.id.progressbar);
		findProgressBar.setVisibility(View.INVISIBLE);		
		final EditText edittext = (EditText) popView.findViewById(R.id.edittext);
		edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key starts a search for non-blank text and shows a prompt for blank
				// text. Returning false leaves the editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String text = v.getText().toString();
					if(!text.trim().equals("")){
						updateFindResult(text);
					} else {
						new AlertDialog.Builder(context)
						.setTitle("MEDREADER")
						.setMessage("Por favor, digite o texto que será buscado")
						.setIcon(android.R.drawable.ic_dialog_alert)
				 		.setNegativeButton("Ok", null)
				        .show();
					}					
	            }
	            return false;
			}
		});
		edittext.requestFocus();
		ImageButton button = (ImageButton) popView.findViewById(R.id.imagebutton);
		// The clear button empties the field and clears all results.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewGroup parent = (ViewGroup) v.getParent();
				EditText edittext = (EditText) parent.findViewById(R.id.edittext);
				if(edittext != null){
					edittext.setText("");
				}
				clearFindResult();
			}
		});
		if(findAdapter == null){
			findAdapter = new FindResultAdapter(this);
		}
		findListView = (ListView) popView.findViewById(R.id.listview);
		findListView.setAdapter(findAdapter);
		findListView.setOnItemClickListener(this);
		findListView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {				
				return false;
			}
		});
		// Popover sizes are written in dp and converted to pixels for this screen before use.
		int sizes[] = { 350, 800 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);		
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
				1, true);
		// The keyboard is forced open so the query can be typed at once.
		InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInputFromWindow(edittext.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}
	/**
	 * Read-only text popover for TEXT links, closed by its OK button.
	 */
	private void showPopText(Rect rect, String text) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_text_view, rootView, false);
		Button bt_ok  = (Button) popView.findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);
		TextView textView = (TextView) popView.findViewById(R.id.textview);
		textView.setText(text);
		int sizes[]  = { 300, 400 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
				15, true);
	}
	/**
	 * Evaluation popover; the link value is passed to AvaliacaoPopoverView as the book id.
	 */
	private void showPopAvaliacao(Rect rect, String text) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_avaliacao_view, rootView, false);
		Button bt_ok  = (Button) popView.findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);
		int sizes[]  = { 300, 600 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new AvaliacaoPopoverView(this, popView);
		((AvaliacaoPopoverView) popoverView).setApostilaId(text);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
				15, true);
	}
	/**
	 * Options popover for a tapped markup. The 225 dp width shrinks by 60, 60 and 75 dp for each
	 * hidden button. With only removal allowed it is 225 - 60 - 60 = 105 dp.
	 */
	private void showPopAnnotationOptions(Rect rect) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);
		LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.popover_annot_items, rootView, false);
		Button bt_type  = (Button) popView.findViewById(R.id.bt_type);
		Button bt_color   = (Button) popView.findViewById(R.id.bt_color);
		Button bt_remove  = (Button) popView.findViewById(R.id.bt_remove);	
		
		bt_type.setOnClickListener(this);
		bt_color.setOnClickListener(this);
		bt_remove.setOnClickListener(this);
		
		int sizes[]  = { 225, 40 };
		sizes = Config.convertDpToPixel(sizes, context);
		if(!Permissions.hasReaderPermission(this, "1") && 
			!Permissions.hasReaderPermission(this, "3") &&
			!Permissions.hasReaderPermission(this, "2")) {
			sizes[0] -= 60;
			bt_type.setVisibility(View.GONE);
		}		
		if(!Permissions.hasReaderPermission(this, "19")) {
			bt_color.setVisibility(View.GONE);
			sizes[0] -= 60;
		}
		if(!Permissions.hasReaderPermission(this, "18")) {
			bt_remove.setVisibility(View.GONE);
			sizes[0] -= 75;
		}
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);		
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
				3, true);
	}
	/**
	 * Replaces the options popover with the colour picker at the same rect. popoverCounter is set
	 * first, so the dismiss below leaves m_annot in place for updateAnnotationColor.
	 */
	private void showPopAnnotationColors() {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.popover_annot_colors, rootView, false);		
		Button bt_amarelo  = (Button) popView.findViewById(R.id.bt_change_amarelo);
		Button bt_verde   = (Button) popView.findViewById(R.id.bt_change_verde);
		Button bt_azul  = (Button) popView.findViewById(R.id.bt_change_azul);
		Button bt_vermelho  = (Button) popView.findViewById(R.id.bt_change_vermelho);
		bt_azul.setOnClickListener(this);
		bt_vermelho.setOnClickListener(this);
		bt_verde.setOnClickListener(this);
		bt_amarelo.setOnClickListener(this);
		popoverCounter = 1;
		int sizes[]  = { 260, 36 };
		sizes = Config.convertDpToPixel(sizes, context);
		Rect currentRect = popoverView.getCurrentRect();
		popoverView.dissmissPopover(false);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, currentRect,
					3, true);			
	}
	/**
	 * Replaces the options popover with the type picker at the same rect, keeping m_annot through
	 * popoverCounter.
	 */
	private void showPopAnnotationTypes() {		
		if(m_annot != null){
			RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
			LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.popover_annot_types, rootView, false);			
			Button bt_marcar   = (Button) popView.findViewById(R.id.bt_marcar);
			Button bt_sublinhado  = (Button) popView.findViewById(R.id.bt_sublinhado);
			Button bt_riscado  = (Button) popView.findViewById(R.id.bt_riscado);			
			bt_marcar.setOnClickListener(this);
			bt_sublinhado.setOnClickListener(this);
			bt_riscado.setOnClickListener(this);
			// the button for the current markup type is hidden
			int type = m_annot.GetType();
			if (type == 9) {
				bt_marcar.setVisibility(View.GONE);
			} else if (type == 10) {
				bt_sublinhado.setVisibility(View.GONE);
			} else if (type == 12) {
				bt_riscado.setVisibility(View.GONE);
			}
			popoverCounter = 1;
			Rect currentRect = popoverView.getCurrentRect();	
			popoverView.dissmissPopover(false);
			int sizes[]  = { 175, 38 };
			sizes = Config.convertDpToPixel(sizes, context);	
			popoverView = new PopoverView(this, popView);
			popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
			popoverView.setDelegate(this);			
	    	popoverView.showPopoverFromRectInViewGroup(rootView, currentRect,
	    				3, true);	
		}
	}
	/**
	 * Note editor prefilled with the record's text. The text is read back in
	 * popoverViewWillDismiss, so closing the popover saves it. The keyboard opens 100 ms after the
	 * view is posted.
	 */
	private void showPopNote(Rect rect) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_note_view, rootView, false);		
		Button bt_trash  = (Button) popView.findViewById(R.id.bt_trash);
		Button bt_ok     = (Button) popView.findViewById(R.id.bt_ok);
		final EditText edit     = (EditText) popView.findViewById(R.id.edittext);	
		bt_trash.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		int sizes[]  = { 300, 400 };
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect, 15, true, false);
		if(edit != null){
			if(mSelectedAnnotation != null){
				String txt = mSelectedAnnotation.getText();
				if(txt != null){
					edit.setText(txt);
				}				
			}
			edit.requestFocus();
			edit.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInputFromWindow(edit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					
				}
			}, 100);
		}
	}
	/**
	 * Colour popover under a tool button; each colour then starts annotation input.
	 */
	private void showPopColors(View v) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_showed_view, rootView, false);
		Button bt_amarelo  = (Button) popView.findViewById(R.id.bt_amarelo);
		Button bt_vermelho  = (Button) popView.findViewById(R.id.bt_vermelho);
		Button bt_verde   = (Button) popView.findViewById(R.id.bt_verde);
		Button bt_azul  = (Button) popView.findViewById(R.id.bt_azul);
		bt_amarelo.setOnClickListener(this);
		bt_vermelho.setOnClickListener(this);
		bt_verde.setOnClickListener(this);
		bt_azul.setOnClickListener(this);
		Config.buttonEffect(bt_amarelo);
		Config.buttonEffect(bt_vermelho);
		Config.buttonEffect(bt_verde);
		Config.buttonEffect(bt_azul);
		int sizes[] = { 136, 40 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);		
    	popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
    							1, true);	
	}
	/**
	 * First-use help for doubts, with a checkbox to skip it later and buttons to start or close.
	 */
	private void showPopDoubtHelp(View v){
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_doubt_help_view, rootView, false);
		ImageButton bt_left  = (ImageButton) popView.findViewById(R.id.leftButton);
		ImageButton bt_right = (ImageButton) popView.findViewById(R.id.rightButton);
		CheckBox checkBox = (CheckBox) popView.findViewById(R.id.checkBoxDoubt);
		checkBox.setOnClickListener(this);
		bt_left.setOnClickListener(this);
		bt_right.setOnClickListener(this);
		int sizes[] = { 300, 280 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);		
    	popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
    							1, true);	
	}
	/**
	 * First-use help for crowds, with the same layout of checkbox and buttons.
	 */
	private void showPopCrowdHelp(View v){
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_crowd_help_view, rootView, false);
		ImageButton bt_left  = (ImageButton) popView.findViewById(R.id.leftButtonCrowd);
		ImageButton bt_right = (ImageButton) popView.findViewById(R.id.rightButtonCrowd);
		CheckBox checkBox = (CheckBox) popView.findViewById(R.id.checkbox);
		checkBox.setOnClickListener(this);
		bt_left.setOnClickListener(this);
		bt_right.setOnClickListener(this);
		int sizes[] = { 300, 320 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);		
    	popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
    							1, true);	
	}
	/**
	 * Two layouts. An asked doubt shows its question, plus the answer and professor when answered,
	 * at 400 dp tall (250 without an answer), and hides the input. A new doubt shows only the
	 * input. With no selected record the layout keeps its own visibility at 300x300 dp.
	 */
	private void showPopDoubt(Rect rect) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_doubt_view, rootView, false);		
		Button bt_trash  = (Button) popView.findViewById(R.id.bt_trash);
		Button bt_ok     = (Button) popView.findViewById(R.id.bt_ok);
		final EditText edit     = (EditText) popView.findViewById(R.id.editTextEntry);
		RelativeLayout relLayAnswer = (RelativeLayout) popView.findViewById(R.id.relLayAnswer);
		RelativeLayout relLayQuestion = (RelativeLayout) popView.findViewById(R.id.relLayQuestion);	
		bt_trash.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		int sizes[]  = { 300, 300 };		
		if(mSelectedAnnotation != null){
			AnnotationDoubt annotDoubt = new AnnotationDoubt(mSelectedAnnotation);
			if(annotDoubt.hasDoubt()){
				TextView textViewQuestionDate = (TextView) popView.findViewById(R.id.textViewQuestionDate);
				TextView textViewQuestionObs = (TextView) popView.findViewById(R.id.textViewQuestionObs);
				TextView textViewAnswerDate = (TextView) popView.findViewById(R.id.textViewAnswerDate);
				TextView textViewAnswerObs = (TextView) popView.findViewById(R.id.textViewAnswerObs);
				textViewQuestionDate.setText(annotDoubt.getCreated());
				textViewQuestionObs.setText(annotDoubt.getDoubt());	
				if(annotDoubt.getAnswer() != null && !"".equals(annotDoubt.getAnswer())){
					sizes[1] = 400;
					relLayAnswer.setVisibility(View.VISIBLE);
					textViewAnswerDate.setText(annotDoubt.getProfessor());
					textViewAnswerObs.setText(annotDoubt.getAnswer());
				} else {
					sizes[1] = 250;
					relLayAnswer.setVisibility(View.INVISIBLE);
				}
				edit.setVisibility(View.GONE);
				relLayQuestion.setVisibility(View.VISIBLE);
			} else {
				edit.setVisibility(View.VISIBLE);
				relLayAnswer.setVisibility(View.GONE);
				relLayQuestion.setVisibility(View.GONE);
			}
		}
		if(edit != null){
			if(edit.getVisibility() == View.VISIBLE){
				edit.requestFocus();
				edit.postDelayed(new Runnable() {
					public void run() {
						InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInputFromWindow(edit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);						
					}
				}, 100);
			}		
		}		
		sizes = Config.convertDpToPixel(sizes, context);		
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
					15, true, false);					
	}
	/**
	 * Opens the crowd popover for the tapped icon. The crowd comes from the selected record or,
	 * when none is found, is built from book, product and page ids and the rect as a string. It is
	 * saved, then CrowdMenuFragment is added to frameFrag on the back stack.
	 */
	private void showPopCrowd(Rect rect) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_crowd_view, rootView, false);
		Button bt_trash  		= (Button) popView.findViewById(R.id.bt_trash);
		Button bt_back    		= (Button) popView.findViewById(R.id.bt_back);
		Button bt_add     		= (Button) popView.findViewById(R.id.bt_add);	
		bt_trash.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		Crowd crowd = null;		
		if(mSelectedAnnotation != null){
			currentAnnotationCrowd =  AnnotationCrowd.getInstance(this, mSelectedAnnotation);
		}		
		if(currentAnnotationCrowd == null){
			int bookId = Integer.parseInt(apostila.getId());
			int productId = Integer.parseInt(apostila.getIdProduto());
			int pageno = AnnotationConfigManager.getInstance().getPageIndex();
			currentAnnotationCrowd = new AnnotationCrowd(context, productId, bookId, pageno, AnnotationCrowd.rectToString(rect));
		}
		if(currentAnnotationCrowd != null){
			crowd = currentAnnotationCrowd.getCrowd();
			if(crowd != null){
				crowd.save(this);
			}
		}				
		CrowdMenuFragment fragment = CrowdMenuFragment.newInstance(crowd);
		fragment.setListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.frameFrag, fragment, "menu").addToBackStack(null).commit();
		int sizes[]  = new int[2];
		sizes[0] = 300;
		sizes[1] = 450;
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
					15, true, false);						
	}	
	/**
	 * Gallery popover for a crowd from the crowd list; tapping an item opens the photo viewer
	 * through onItemClick.
	 */
	private void showPopMedCrowd(Rect rect, Crowd crowd) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		MedCrowdGalleryView popView = (MedCrowdGalleryView) inflater.inflate(R.layout.popover_crowd_gallery, rootView, false);
		popView.setOnItemClickListener(this);	
		popView.init(this, crowd);	
		Button bt_trash = (Button) popView.findViewById(R.id.bt_trash);
		Button bt_ok  = (Button) popView.findViewById(R.id.bt_ok);
		bt_trash.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		int sizes[]  = { 300, 300 };		
		if(mSelectedAnnotation != null){
		}	
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
					15, true, false);					
	}
	/**
	 * Sound popover. Play starts disabled at half alpha and becomes enabled, with the player
	 * prepared and the total time shown, only when the audio file already exists.
	 */
	private void showPopAudio(Rect rect){				
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_sound_view, rootView, false);
		bt_play = (Button) popView.findViewById(R.id.bt_play);
		bt_rec  = (Button) popView.findViewById(R.id.bt_rec);		
		Button bt_trash    = (Button) popView.findViewById(R.id.bt_trash);
		Button bt_ok     = (Button) popView.findViewById(R.id.bt_ok);		
		mTimeElapsedTextView = (TextView) popView.findViewById(R.id.txt_start);
		mTimeTotalTextView = (TextView) popView.findViewById(R.id.txt_end);		
		bt_play.setOnClickListener(this);
		bt_rec.setOnClickListener(this);	
		bt_trash.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		bt_play.setEnabled(false);
		bt_play.setAlpha(0.5f);
		if(mAudioFilePath != null){
			File file = new File(mAudioFilePath);
			if(file.exists()){
				bt_play.setEnabled(true);
				bt_play.setAlpha(1f);
				prepareToPlay();
			}
		}
		int sizes[]  = { 300, 150 };
		sizes = Config.convertDpToPixel(sizes, context);	
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
						15, true, false);			
	}
	/**
	 * Answer codes: "x" in either case shows "Anulada", "/" or "?" shows "Discursiva", and any
	 * other value is shown as it is.
	 */
	private void showPopAnswer(Rect rect, String text) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);
		RelativeLayout popView = (RelativeLayout) inflater.inflate(R.layout.popover_answer_view, rootView, false);
		Button bt_ok  = (Button) popView.findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);		
		TextView textView = (TextView) popView.findViewById(R.id.textview);
		if(text.toLowerCase().equals("x")){
			text = "Anulada";
		} else if(text.equals("/") || text.equals("?")){
			text = "Discursiva";
		}
		textView.setText(text);
		int sizes[]   = { 300, 200 };
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, rect,
					15, true);
	}
	/**
	 * The annotation, bookmark and crowd list popovers follow one pattern: init the list view, set
	 * this as listener and anchor it to the button.
	 */
	private void showPopAnnotationList(View v){
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	 			
		AnnotationListView popView = (AnnotationListView) inflater.inflate(R.layout.popover_annotlist_view, rootView, false);
		popView.init();
		popView.setListener(this);		
		int sizes[]   = { 350, 500 };
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
					2, true);
	}
	private void showPopBookmarkList(View v){
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	 			
		BookmarkListView popView = (BookmarkListView) inflater.inflate(R.layout.popover_bookmark_view, rootView, false);
		popView.init();
		popView.setListener(this);		
		int sizes[]   = { 300, 400 };
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
					2, true);
	}
	private void showPopMyCrowdList(View v) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	 			
		MyCrowdListView popView = (MyCrowdListView) inflater.inflate(R.layout.popover_crowdlist_view, rootView, false);
		popView.init();
		popView.setListener(this);		
		int sizes[]   = { 300, 400 };
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
					2, true);		
	}
	private void showPopMedCrowdList(View v) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootLayout);	 			
		MedCrowdListView popView = (MedCrowdListView) inflater.inflate(R.layout.popover_medlist_view, rootView, false);
		// Given the crowd list from the last loadCrowds call, which is null after a failed
		// request.
		popView.init(serviceCrowd);
		popView.setListener(this);		
		int sizes[]   = { 300, 400 };
		sizes = Config.convertDpToPixel(sizes, context);
		popoverView = new PopoverView(this, popView);
		popoverView.setContentSizeForViewInPopover(new Point(sizes[0], sizes[1]));
		popoverView.setDelegate(this);
		popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v),
					2, true);
	}
	/**
	 * Cancels the reader's current input mode and deselects every annotation tool button.
	 */
	private void stopAnnotationInput() {
		m_set = !m_set;								
		m_reader.PDFCancel();
		resetButtonsExcept(-1);
	}
	/**
	 * Arms the reader for the current state type. Markups use selection mode, and icons use their
	 * own placement modes. The matching button is selected and any open popover closes; that
	 * dismiss leaves the buttons selected because a colour is now set.
	 */
	private void startAnnotationInput() {
		m_set = !m_set;	
		Button btnToSelect = null;
		StateType stateType = AnnotationConfigManager.getInstance().getStateType();
		switch(stateType){
			case HIGHTLIGHT:
				btnToSelect = bt_highlight;
				m_reader.PDFSetSelect();
				break;
			case STRIKEOUT:
				btnToSelect = bt_t2;
				m_reader.PDFSetSelect();
				break;
			case UNDERLINE:
				btnToSelect = bt_ts;
				m_reader.PDFSetSelect();
				break;
			case NOTE:
				btnToSelect = bt_note;
				m_reader.PDFSetNote();
				break;
			case SOUND:
				btnToSelect = bt_sound;
				m_reader.PDFSetSound();
				break;
			case CROWD:
				btnToSelect = bt_crowd;
				m_reader.PDFSetCrowd();
				break;
			case DOUBT:
				btnToSelect = bt_doubt;
				m_reader.PDFSetDoubt();				
				break;
			default: break;
		}
		if(btnToSelect != null){
			resetButtonsExcept(btnToSelect.getId());
			btnToSelect.setSelected(true);
		}	
		if(popoverView != null)
		{
			popoverView.dissmissPopover(true);			
		}
	}
	/**
	 * Deselects the annotation tool buttons except the one with the given id, which keeps its
	 * current state; -1 deselects all of them.
	 */
	private void resetButtonsExcept(int id) {
		bt_highlight.setSelected(id == R.id.bt_highlight?bt_highlight.isSelected():false);
		bt_ts.setSelected(id == R.id.bt_ts?bt_ts.isSelected():false);
		bt_t2.setSelected(id == R.id.bt_t2?bt_t2.isSelected():false);
		bt_note.setSelected(id == R.id.bt_note?(bt_note.isSelected()):false);
		bt_sound.setSelected(id == R.id.bt_sound?(bt_sound.isSelected()):false);
		bt_doubt.setSelected(id == R.id.bt_doubt?(bt_doubt.isSelected()):false);
		bt_crowd.setSelected(id == R.id.bt_crowd?(bt_crowd.isSelected()):false);
	}	
	/**
	 * Markups and icons use separate code sets: markups 0, 1, 2 and icons 0 to 3. A code is
	 * meaningful only with the matching AddAnnotMarkup or AddAnnotBitmap call, and unlisted types
	 * give -1.
	 */
	private int getStateTypeValue(StateType type) {
		int value = -1;
		switch(type){
			case HIGHTLIGHT: value = 0; break;
			case STRIKEOUT: value = 2; break;
			case UNDERLINE: value = 1; break;
			case NOTE: value = 0; break;
			case SOUND: value = 1; break;
			case CROWD: value = 3; break;
			case DOUBT: value = 2; break;
		}
		return value;
	}
	/**
	 * PDF y grows upward, so rect[3] maps to the view's top and rect[1] to its bottom. The
	 * reader's vertical offset GetY is added to the top value.
	 */
	private Rect rectWithRect(PDFVPage vpage, float[] rect) {
		float left         = vpage.ToDIBX(rect[0]);
        float top          = vpage.ToDIBY(rect[3]);
        float right        = vpage.ToDIBX(rect[2]);
        float bottom       = vpage.ToDIBY(rect[1]);

        return new Rect((int)left, (int)top+m_reader.GetY(), (int)right, (int)bottom);
	}	
	/**
	 * Start/stop toggle. While recording, it stops and releases the recorder, marks the file
	 * pending in preferences, enables play and prepares playback. Otherwise an existing file is
	 * overwritten only after confirmation, and a missing file is recorded straight away.
	 */
	private void recordAudio(String filePath){
		File file = new File(filePath);
		if(isRecording){
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
            isRecording=false;
			mHandler.removeCallbacks(mUpdateTimeRealTask);
			if(file.exists()){
				MyPreferences.setAudioIsPending(context, file.getName(), true);
				bt_play.setEnabled(true);
				bt_play.setAlpha(1f);
				bt_rec.setBackgroundResource(R.drawable.bt_rec);
				prepareToPlay();
			}
		} else if(file.exists()){  
			new AlertDialog.Builder(this)
   			.setTitle("MEDREADER")
   			.setMessage("Você tem certeza que gostaria de sobreescrever a gravação atual?")
   			.setIcon(android.R.drawable.ic_dialog_alert)
	  		.setPositiveButton("Sim", new DialogInterface.OnClickListener() {  
	  		  public void onClick(DialogInterface dialog, int whichButton) {  
	  			  recordAudio(filePath, true);
	  		  }  
	  		})  
	  		.setNegativeButton("Cancelar", null)
	        .show();
		} else {
			recordAudio(filePath, false);	        	
		}    
	}
	/**
	 * Records AAC in an MPEG-4 file at 16 kHz mono. Any setup error releases the recorder and
	 * returns the buttons to idle. The timer starts 100 ms after setup and then ticks each second.
	 */
	private void recordAudio(String filePath, boolean overwrite){		
		if(overwrite){
			File file = new File(filePath);
			if(file.exists()){
				// A failed delete is only logged, and recording still proceeds.
				boolean result = file.delete();
			    if(!result) {
			    	Log.e("recordAudio", "Cannot delete file");
			    }   
			}
		}	 
		isRecording = true;
		bt_play.setEnabled(false);
		bt_play.setAlpha(0.5f);
		mTimeElapsedTextView.setText("00:00");
		bt_rec.setBackgroundResource(R.drawable.bt_pause);                
		try {
			mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.prepare(); 
		} catch (Exception e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			isRecording = false;
			bt_rec.setBackgroundResource(R.drawable.bt_rec);
			return;
		}
		mStartTime = System.currentTimeMillis();
        mHandler.removeCallbacks(mUpdateTimeRealTask);
        mHandler.postDelayed(mUpdateTimeRealTask, 100);
		mediaRecorder.start();
	}
	/**
	 * Pauses when playing. Otherwise it prepares a player if none exists, starts it and runs the
	 * position timer, and the button shows pause.
	 */
	private void playAudio(String filePath) {
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			bt_play.setBackgroundResource(R.drawable.bt_play);
			mHandler.removeCallbacks(mUpdateTimePlayerTask);
		} else {
			if(mediaPlayer == null){
				prepareToPlay();
			}
			mStartTime = System.currentTimeMillis();        
			mHandler.removeCallbacks(mUpdateTimePlayerTask);
			mHandler.postDelayed(mUpdateTimePlayerTask, 100);
			mediaPlayer.start();
			bt_play.setBackgroundResource(R.drawable.bt_pause);
		}        
	}
	/**
	 * Starts from a new MediaPlayer, releasing any old one, and shows the total length as m:ss.
	 * 75000 ms gives 1:15 and 65000 ms gives 1:05. Errors are only printed.
	 */
	private void prepareToPlay()        
	{   
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
		}
		try {                        
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	            public void onCompletion(MediaPlayer mp) {  
	            	bt_play.setBackgroundResource(R.drawable.bt_play);
	            }  
	        });  
	        mediaPlayer.setDataSource(mAudioFilePath);	        
	        mediaPlayer.prepare();

	        int seconds = mediaPlayer.getDuration() / 1000;
	        int minutes = seconds / 60;
	        seconds     = seconds % 60;
	        if(seconds < 10){
	        	mTimeTotalTextView.setText("" + minutes + ":0" + seconds);	        		
	        } else {
	        	mTimeTotalTextView.setText("" + minutes + ":" + seconds);
	        }	        
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}        
	}
	
	/**
	 * Shows time since mStartTime as m:ss in the total-time field and reposts every second until
	 * that field is cleared on dismiss.
	 */
	private Runnable mUpdateTimeRealTask = new Runnable(){
		public void run() {
			if(mTimeTotalTextView != null){
				long millis = System.currentTimeMillis() - mStartTime;                        
		        int seconds = (int) (millis / 1000);
		        int minutes = seconds / 60;
		        seconds     = seconds % 60;
		        if(seconds < 10){
		        	mTimeTotalTextView.setText("" + minutes + ":0" + seconds);	        		
		        } else {
		        	mTimeTotalTextView.setText("" + minutes + ":" + seconds);
		        }        
				
				mHandler.postDelayed(this, 1000);
			}
		}                
	};	
	/**
	 * Shows the player's position as m:ss, e.g. 125000 ms as 2:05, and reposts every second until
	 * the elapsed field is cleared.
	 */
	private Runnable mUpdateTimePlayerTask = new Runnable(){
		public void run() {
			if(mTimeElapsedTextView != null){
				long millis = mediaPlayer.getCurrentPosition();                        
		        int seconds = (int) (millis / 1000);		      
		        int minutes = seconds / 60;
		        seconds     = seconds % 60;
		        if(seconds < 10){
		        	mTimeElapsedTextView.setText("" + minutes + ":0" + seconds);	        		
		        } else {
		        	mTimeElapsedTextView.setText("" + minutes + ":" + seconds);
		        }
                
				mHandler.postDelayed(this, 1000);
			}
		}                
	};
	
	
	/**
	 * Only when the crowd menu is in frameFrag does the detail-type list replace it. The header
	 * switches to its back state either way.
	 */
	private void addCrowdDetail() {
		if(popoverView != null){
			CrowdMenuFragment crowdMenuFragment = (CrowdMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frameFrag);
			if(crowdMenuFragment != null){
				CrowdTypeListFragment fragment = CrowdTypeListFragment.newInstance();
				fragment.setListener(this);
				getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragment).addToBackStack(null).commit();				
			}
			setCrowdHeaderVisibility(false);
		}	
	}
	/**
	 * Pops one fragment and restores the menu header if the menu is on top again.
	 */
	private void backCrowdDetail(){
		if(popoverView != null){
			if(currentAnnotationCrowd != null){
				getSupportFragmentManager().popBackStackImmediate();
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameFrag);
				if(fragment instanceof CrowdMenuFragment){
					setCrowdHeaderVisibility(true);	
				}
			}
		}
	}	
	/**
	 * Two header states: menu (add and trash shown, back hidden) and detail (back shown, add and
	 * trash hidden).
	 */
	private void setCrowdHeaderVisibility(boolean visible){
		getSupportFragmentManager().findFragmentById(R.id.frameFrag);
		Button addBtn     = (Button) popoverView.findViewById(R.id.bt_add);
		Button backBtn    = (Button) popoverView.findViewById(R.id.bt_back);
		Button trashBtn    = (Button) popoverView.findViewById(R.id.bt_trash);
		if(visible){
			addBtn.setVisibility(View.VISIBLE);
			backBtn.setVisibility(View.GONE);
			trashBtn.setVisibility(View.VISIBLE);
		} else {
			addBtn.setVisibility(View.GONE);
			backBtn.setVisibility(View.VISIBLE);
			trashBtn.setVisibility(View.GONE);
		}		
	}
	/**
	 * Called when a crowd detail is saved. The detail is added to the crowd, which is saved and
	 * uploaded. The stack is then popped down to its first entry, the menu, and the menu header
	 * restored; with three entries, two pops leave one.
	 */
	public void onSave() {	
		FragmentManager fm = getSupportFragmentManager();
		if(mSelectedAnnotation != null){
			Fragment fragment = fm.findFragmentById(R.id.frameFrag);
			if(fragment != null && fragment instanceof CrowdDetailFragment){
				CrowdDetail detail = ((CrowdDetailFragment)fragment).getDetail();
				if(detail != null){
					Crowd crowd = currentAnnotationCrowd.getCrowd();
					if(crowd != null){
						crowd.addCrowdDetail(context, detail);
						crowd.save(this);
						crowd.upload(this);
					}
				}
			}			
		}	
		int count = fm.getBackStackEntryCount();
		for(int i = 1; i < count; ++i) {
		    fm.popBackStackImmediate();
		}
		setCrowdHeaderVisibility(true);
	}	
	/**
	 * Remembers the detail and opens the system image picker; onActivityResult completes it.
	 */
	@Override
	public void onSelectPhoto(CrowdDetail detail) {
		selectedCrowdDetail = detail;
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_SELECTED_IMAGE);
	}	
	/**
	 * Remembers the detail and opens a picker for any video type.
	 */
	@Override
	public void onSelectVideo(CrowdDetail crowdDetail) { 
		selectedCrowdDetail = crowdDetail;	
		Intent intent = new Intent(Intent.ACTION_PICK, null);  
		intent.setType("video/*"); 
		startActivityForResult(intent, RESULT_SELECTED_VIDEO);
	}
	@Override
	public void onTypeClick(int detailType) {
		if(popoverView != null) {
			switch(detailType){
				case CrowdDetail.IMAGE:
					CrowdPhotoFragment fragA1 = CrowdPhotoFragment.newInstance(detailType);
					fragA1.setListener(this);
					getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragA1).addToBackStack(null).commit();
					break;
				case CrowdDetail.VIDEO:
					CrowdVideoFragment fragA2 = CrowdVideoFragment.newInstance(detailType);
					fragA2.setListener(this);
					getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragA2).addToBackStack(null).commit();				
					break;
				case CrowdDetail.TEXT:
					CrowdTextFragment fragA3 = CrowdTextFragment.newInstance(detailType);
					fragA3.setListener(this);
					getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragA3).addToBackStack(null).commit();
					break;
				case CrowdDetail.AUDIO:	
					CrowdAudioFragment fragA4 = CrowdAudioFragment.newInstance(detailType);
					fragA4.setListener(this);
					getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragA4).addToBackStack(null).commit();
					break;
				default:
					break;
			}	
		}
	}
	@Override
	public void onMenuClick(int position) {		
		if(currentAnnotationCrowd != null){
			Crowd crowd = currentAnnotationCrowd.getCrowd();
			if(crowd != null){
				ArrayList<CrowdDetail> details = crowd.getDetails();
				if(details != null){
					CrowdDetail detail = details.get(position);
					if(detail != null){
						selectedCrowdDetail = detail;
						int detailType = selectedCrowdDetail.getType();
						switch(detailType){
							case CrowdDetail.IMAGE:
								CrowdPhotoFragment fragB1 = CrowdPhotoFragment.newInstance(selectedCrowdDetail);
								fragB1.setListener(this);
								getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragB1).addToBackStack(null).commit();
								break;
							case CrowdDetail.VIDEO:
								CrowdVideoFragment fragB2 = CrowdVideoFragment.newInstance(selectedCrowdDetail);
								fragB2.setListener(this);
								getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragB2).addToBackStack(null).commit();				
								break;
							case CrowdDetail.TEXT:
								CrowdTextFragment fragB3 = CrowdTextFragment.newInstance(selectedCrowdDetail);
								fragB3.setListener(this);
								getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragB3).addToBackStack(null).commit();
								break;
							case CrowdDetail.AUDIO:	
								CrowdAudioFragment fragB4 = CrowdAudioFragment.newInstance(selectedCrowdDetail);
								fragB4.setListener(this);
								getSupportFragmentManager().beginTransaction().replace(R.id.frameFrag, fragB4).addToBackStack(null).commit();
								break;
							default:
								break;
						}
						setCrowdHeaderVisibility(false);
					}	
				}
			}
		}		
	}
	/**
	 * Shows a crowd detail's URL in a photo viewer that is added over the whole layout on first
	 * use and reused after.
	 */
	public void onItemClick(Crowd crowd, int selectedPosition) {	
		if(crowd != null){
			ArrayList<CrowdDetail> details = crowd.getDetails();
			if(details != null && details.size() > 0){
				CrowdDetail detail = details.get(selectedPosition);
				String url = detail.getUrl();
				if(url != null){
					if(photoViewer == null){
						photoViewer = new PhotoViewer(context);
						photoViewer.setOnPhotoViewerDismissListener(this);
						photoViewer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						m_layout.addView(photoViewer);
					}				
					photoViewer.setFilePath(url);
				}
			}
		}
	}	
	/**
	 * The viewer removes itself; the reference is dropped so the next tap builds a new one.
	 */
	@Override
	public void onDimiss() {
		photoViewer = null;
	}
	/**
	 * Thumbnail tap: the page's stored annotations are drawn before the jump, then the grid hides.
	 */
	@Override
	public void OnThumbGridClicked(int pageno) {	
		loadAnnotations(pageno);
		m_reader.PDFGotoPage(pageno);
		gridLayout.setVisibility(View.INVISIBLE);				
		bt_thumbnails.setSelected(gridLayout.getVisibility() == View.VISIBLE?true:false);	
	}
	/**
	 * List picks draw the target page's stored annotations before jumping, because OnPageChanged
	 * only preloads neighbours.
	 */
	@Override
	public void onItemSelected(int pageno) {
		loadAnnotations(pageno);
		m_reader.PDFGotoPage(pageno);
		if(popoverView != null){
			popoverView.dissmissPopover(true);
		}
		
	}
	@Override
	public void onBookmarkItemClick(int pageno) {
		loadAnnotations(pageno);
		m_reader.PDFGotoPage(pageno);
		if(popoverView != null){
			popoverView.dissmissPopover(true);
		}
	}
	@Override
	public void onMyCrowdItemClick(int pageno) {
		loadAnnotations(pageno);
		m_reader.PDFGotoPage(pageno);
		if(popoverView != null){
			popoverView.dissmissPopover(true);
		}
	}
	/**
	 * Jumps to the crowd's page and opens its gallery popover at the rect parsed from its
	 * coordinate string. The previous popover closes without animation.
	 */
	@Override
	public void onMedCrowdItemClick(Crowd crowd) {
		int pageno = crowd.getPage();
		getStateTypeValue(StateType.CROWD);
		String coords = crowd.getCoord();
		AnnotationCrowd.stringToFloatRect(coords);
		
		m_reader.PDFGotoPage(pageno);
		if(popoverView != null){
			popoverView.dissmissPopover(false);
		}
		Rect newRect = AnnotationCrowd.stringToRect(coords);
		showPopMedCrowd(newRect, crowd);
	}
	/**
	 * Merges server answers into local doubt records page by page. A local doubt whose server uid
	 * matches and which had no answer gets the answer, professor, green colour and new text, and
	 * is stored again. Pages already drawn also get their PDF icon replaced.
	 */
	public void updateDoubts(DoubtService service){		
		if(GlobalManager.getInstance() != null && GlobalManager.getInstance().getAnnotatinoManager() != null){
			HashMap<String, ArrayList<Item>> annotations = GlobalManager.getInstance().getAnnotatinoManager().load();
			if(annotations != null){
				HashMap<String, ArrayList<Doubt>> map = service.getPageMap();
				Iterator<String> it = map.keySet().iterator();
				while(it.hasNext()){
					String key = it.next();
					int pageno = Integer.parseInt(key);					
					ArrayList<Item> annotsPerPage = annotations.get(key);
					if(annotsPerPage != null){
						ArrayList<Doubt> list = map.get(key);
						// With no document, the method returns and the remaining pages are not
						// merged.
						if(m_doc == null){
							return;
						}
						if(list != null){
							Page page = m_doc.GetPage(pageno);
							// Icons are matched by the guid of their rect, as a tap finds them, since
							// a recoloured icon is re-added at the end of the page's annotations.
							if(page != null){
								page.ObjsStart();
								for(int j = 0; j < list.size(); j++){
									Doubt doubt = list.get(j);
									for(int k = 0; k < annotsPerPage.size(); k++){
										Annotation kannot = (Annotation) annotsPerPage.get(k);
										AnnotationDoubt annotDoubt = new AnnotationDoubt(kannot);									
										// a newly answered doubt is turned green and redrawn
										if(annotDoubt != null && doubt != null && annotDoubt.getServerUid() != null && annotDoubt.getServerUid().equals(doubt.getUid())){
											if((annotDoubt.getAnswer() == null || "".equals(annotDoubt.getAnswer().trim()))){
												if((doubt.getAnswer() != null && !"".equals(doubt.getAnswer().trim()))){
													kannot.setColor(Color.GREEN);
													annotDoubt.setAnswer(doubt.getAnswer());
													annotDoubt.setProfessor(doubt.getProfessor());
													kannot.setText(annotDoubt.getAnnotationText());
													Page.Annotation pdfAnnot = null;
													// If several icons on the page share the guid, the
													// last one found is replaced.
													for(int a = 0; a < page.GetAnnotCount(); a++){
														Page.Annotation candidate = page.GetAnnot(a);
														if(candidate.GetType() == 13 && kannot.getGuid().equals(AnnotationFileManager.generateGuid(candidate.GetRect()))){
															pdfAnnot = candidate;
														}
													}
													// A page whose records are not drawn yet gets the new colour when they are.
													if(pdfAnnot != null && pagesLoaded.containsKey(key)){
														pdfAnnot.RemoveFromPage();
														int type = getStateTypeValue(kannot.getStateType());
														float rect[] = kannot.getRect();
														int color = kannot.getColor();
														page.AddAnnotBitmap(context, true, rect, type, pageno, color, true, m_reader.PDFGetScale());	
													}												
													GlobalManager.getInstance().getAnnotatinoManager().add(kannot, pageno);
												}
											}											
										}
									}
								}
								// The reader re-renders once per page after its matches are
								// handled.
								m_reader.PDFRender();
								page.Close();
							}
						}
					}
				}
			}
		}
	}	
}
