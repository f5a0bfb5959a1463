/*
 * Sets up the services the whole process shares when the app starts, and exposes them through a
 * static instance: an event bus, a job manager, an upload task queue, the image loader and an
 * analytics tracker. onCreate stores the instance before anything else, so getInstance returns
 * null until the application has been created. onCreate also starts an endless loop on the main
 * thread's Handler that asks the annotation uploader to check annotations and then reschedules
 * itself. On API 14 and up, a lifecycle callback clears the saved annotation alert whenever the
 * application resumes.
 */
package com.evrator;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import br.com.medgrupo.medreader.R;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evrator.pdf.manager.AnnotationUploader;
import com.evrator.services.CrowdUploadTaskQueue;
import com.evrator.utils.MyPreferences;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.otto.Bus;

public class MedreaderApplication extends Application {


	/**
	 * Set only in onCreate; it is read by getInstance and by the resume callback below.
	 */
	private static MedreaderApplication instance;
	private CrowdUploadTaskQueue queue;
	private AnnotationUploader annotationUploader;

	private com.evrator.util.ActivityLifecycleCallbacks activityLifecycleCallbacks;
	private Handler annotationHandler;
	private Runnable annotationRunnable;
	/**
	 * Picks the polling delay in annotationRunnable; it is written through setSendingAnnotations.
	 */
	private boolean sendingAnnotations;

	private Bus bus;

	private JobManager jobManager;

	@Override
	public void onCreate() {


		super.onCreate();

		instance = this;

		bus = new Bus();

		annotationUploader = new AnnotationUploader(getBaseContext(), null);
		annotationHandler = new Handler();
		// The runnable posts itself again after every check and is never removed, so polling lasts
		// as long as the process.
		annotationRunnable = new Runnable() {
			@Override
			public void run() {

				annotationUploader.checkAnnotations();

				// While annotations are being sent, the next check waits 5000 ms; otherwise it
				// waits 3000 ms.
				if (sendingAnnotations) {
					annotationHandler.postDelayed(annotationRunnable, 5000);
				} else {
					annotationHandler.postDelayed(annotationRunnable, 3000);
				}
			}
		};

		annotationHandler.post(annotationRunnable);

		// registerActivityLifecycleCallbacks exists only from API 14 (ICE_CREAM_SANDWICH), so
		// older devices skip the alert reset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			activityLifecycleCallbacks = new com.evrator.util.ActivityLifecycleCallbacks() {
				@Override
				public void onApplicationResume() {
					MyPreferences.saveAnnotationAlert(MedreaderApplication.instance, false);
				}
			};
			registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		}

        configureJobManager();
		initImageLoader(this);
		setQueue(new CrowdUploadTaskQueue(this));
	}


	public static MedreaderApplication getInstance() {
		return instance;
	}

	public AnnotationUploader getAnnotationUploader() {
		return annotationUploader;
	}

	public CrowdUploadTaskQueue getQueue() {
		return queue;
	}

	public void setQueue(CrowdUploadTaskQueue queue) {
		this.queue = queue;
	}

	public Bus getBus() {
		return bus;
	}

	public void setBus(Bus bus) {
		this.bus = bus;
	}

	public JobManager getJobManager() {
		return jobManager;
	}

	public void setJobManager(JobManager jobManager) {
		this.jobManager = jobManager;
	}

	public synchronized boolean isSendingAnnotations() {
		return sendingAnnotations;
	}

	public synchronized void setSendingAnnotations(boolean sendingAnnotations) {
		this.sendingAnnotations = sendingAnnotations;
	}

    private void configureJobManager(){
        Configuration configuration = new Configuration.Builder(this).build();
        jobManager= new JobManager(configuration);
    }


    /**
	 * Configura o ImageLoader com cache em memoria e em disco.
	 * 
	 * @param context
	 */
	public static void initImageLoader(Context context) {

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
				.build();

		// 2 * 1024 * 1024 = 2,097,152 bytes, used both as the LRU limit and as the memory cache
		// size.
		int size = 2 * 1024 * 1024;
		// Each image is held in memory at one size only, the disk cache is capped at 10 MB and 100
		// files, and LIFO order loads the newest requests first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(size)).memoryCacheSize(size)
				.diskCacheSize(10 * 1024 * 1024)
				.diskCacheFileCount(100)
				.defaultDisplayImageOptions(defaultOptions).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		ImageLoader.getInstance().init(config);
	}

    private static Tracker mTracker;
    /**
     * Creates the tracker once on first use; synchronized, so two first calls at the same time
     * still build only one.
     */
    synchronized public static Tracker getDefaultTracker(Context context) {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.tracker_config);

        return mTracker;
    }
}
