/*
 * Drives the layered moving background of MainActivity. It finds five MovingBackGround views
 * (floor, sky, soldier, interface components and splash), fills them with drawables and moves them
 * by different amounts so that they scroll at different speeds. The two-argument constructor
 * builds a full splash and, after a 4000 ms timer, moves every layer and attaches the given
 * listener to the splash. The one-argument constructor builds a partial splash with no timed move.
 * moveToChoseProductId moves all the layers and, once the soldier's move ends, saves their x
 * positions in a LayersSnapShot, which setScrollX later restores.
 */
package com.evrator.background;

import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import br.com.medgrupo.medreader.R;

import com.evrator.activities.MainActivity;
import com.evrator.customComponets.MovingBackGround;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Add/remove layers 
 *
 */
public class LayerController {

	private MainActivity activity;

	public static final float FLOOR_LOGIN_MOVEMENt = 180;
	public static final float SKY_LOGIN_MOVEMENt = 20;
	public static final float INIT_PADDING=130;
	public static final float INIT_PADDING_SKY=20;
	public static final float SPLASH_MOV=140;
	public static final float SOLDIER_INIT_POSITION=160;
	/**
	 * Null until saveLayerSnapShot or setLayersSnapShot runs; while it is null, setScrollX and
	 * setScrollXIniZero do nothing.
	 */
	private LayersSnapShot layersSnapShot;

	/**
	 * Both constructors call this first, because every other method uses the layer fields it
	 * assigns.
	 */
	private void init(MainActivity activity){
		this.activity = activity;
		mhsFloor = (MovingBackGround) activity.findViewById(R.id.activity_main_bgFloor);
		this.mhsSky = (MovingBackGround) activity.findViewById(R.id.activity_main_bgSky);
		this.mhsSoldier = (MovingBackGround) activity.findViewById(R.id.activity_main_soldier);
		this.mhsComponents = (MovingBackGround) activity.findViewById(R.id.activity_main_interfaceComponets);
	}
	/**
	 * The listener is stored before createSplash, and the timer task reads this field only when it
	 * fires.
	 */
	public LayerController (MainActivity activity, MovingBackGround.ScrollEndListener scrollEndListener){

		init(activity);
		this.scrollEndListener = scrollEndListener;
		mhsFloor.setLeftPadding(INIT_PADDING);
		mhsSky.setLeftPadding(INIT_PADDING_SKY);
		mhsSoldier.setLeftPadding(290);
		mhsComponents.setLeftPadding(INIT_PADDING); 

		createSplash();
		addLayerImages();

	}

	/**
	 * Each layer's y is the screen height minus the layer's max height, read after its images are
	 * added; for example 1920 - 400 gives y = 1520.
	 */
	private void addLayerImages(){
		
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		mhsSoldier.addImage(R.drawable.guerreiro2x);
		mhsSoldier.setYBackGround(metrics.heightPixels-mhsSoldier.getMaxHeight());
		mhsSoldier.setRightPadding(500);	
		
		mhsSky.addImage(R.drawable.ceu1);
		mhsSky.addImage(R.drawable.ceu2);
		
		mhsFloor.addImage(R.drawable.flor1);
		mhsFloor.addImage(R.drawable.flor2);
		mhsFloor.addImage(R.drawable.flor3);
		mhsFloor.addImage(R.drawable.flor4);
		mhsFloor.setYBackGround(metrics.heightPixels-mhsFloor.getMaxHeight());
		
	}
	/**
	 * Creates the layers with a partial splash
	 * 
	 * @param activity - main activity
	 */
	public LayerController(MainActivity activity){
		init(activity);
		
		mhsSoldier.setLeftPadding(SOLDIER_INIT_POSITION);
		
		createPartialSplash();
		addLayerImages();
	}
	private MovingBackGround  mhsFloor;
	private MovingBackGround  mhsSky;
	private MovingBackGround  mhsSoldier;
	private MovingBackGround  mhsComponents;

	private static final int TIME_TO_PRODUCT_ID = 4000;

	private MovingBackGround  mhsSplash;
	/**
	 * Hide login 
	 */
	public void hideLogin(){
		mhsSplash.removeAllViews();
		mhsSplash = null;
		mhsComponents.getView(0).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hide cursos
	 */
	public void hideCursos(){
		mhsComponents.getView(1).setAlpha(0);
	}

	/**
	 * Show cursos
	 */
	public void showCursos(){
		// With a duration of 3 ms the fade of page 1 back to full alpha is practically instant.
		ObjectAnimator mover = ObjectAnimator.ofFloat(mhsComponents.getView(1), "alpha", 0,1f);
		mover.setDuration(3);
		mover.start();
	}
	/**
	 * Remove login
	 */
	public void removeLogin(){
		mhsSplash.removeAllViews();
		mhsSplash = null;
		mhsComponents.removeImage(0);
	}
	
	/**
	 * Remove splash
	 */
	public void removeSplash(){
		mhsSplash.removeImage(0);
		mhsFloor.removeImage(0);
		mhsFloor.removeImage(1);
	}
	/**
	 * Both views get full-screen size. The second view's left margin is 180% of the width minus
	 * one width; for example 1080 px gives 1944 - 1080 = 864.
	 */
	public void addComponets(View add1, View add2){
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				metrics.widthPixels , metrics.heightPixels);
		add1.setLayoutParams(lp1);
		mhsComponents.addView(add1);
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				metrics.widthPixels , metrics.heightPixels);
		lp2.leftMargin = (int)((FLOOR_LOGIN_MOVEMENt*metrics.widthPixels)/100f)-metrics.widthPixels;
		mhsComponents.addW(lp2.leftMargin);
		add2.setLayoutParams(lp2);
		mhsComponents.addView(add2);
		mhsComponents.setRightPadding(500);	
		
	}
	
	/**
	 * Decodes only the drawable's bounds and scales its width to the screen height. For example, a
	 * 2000x1000 image on a 1080 px tall screen gives w = 2160. The image starts at -40% of the
	 * screen width, so a 1920 px wide screen gives -768.
	 */
	private void createPartialSplash(){
		mhsSplash = (MovingBackGround) activity.findViewById(R.id.activity_main_splash);
	
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		int h=  metrics.heightPixels;		
	
		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(), R.drawable.splash_fim2x, opt);
		int w = (int)  ((float) (h*opt.outWidth)/( opt.outHeight));
		mhsSplash.addImage(-(int) (0.4f*metrics.widthPixels), 0,w, h, R.drawable.splash_fim2x);
		mhsSplash.setRightPadding(300);
		
	}

	private void createSplash(){
		mhsSplash = (MovingBackGround) activity.findViewById(R.id.activity_main_splash);
	
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		//Read only the image bounds
		BitmapFactory.decodeResource(activity.getResources(), R.drawable.splash, opt);


		// This centres the scaled splash horizontally. For example, w = 2160 on a 1920 px wide
		// screen gives x = 120, so the image is drawn from -120.
		int w = (int)  ((float) (metrics.heightPixels*opt.outWidth)/( opt.outHeight));
		int x = (w-metrics.widthPixels)/2;	
		int h=  metrics.heightPixels;		
		mhsSplash.addImage(-x, 0,w, h, R.drawable.splash);
		mhsSplash.setRightPadding(300);
		
		//Read only the image bounds
		BitmapFactory.decodeResource(activity.getResources(), R.drawable.splash_fim2x, opt);
		w = (int) ((float) (metrics.heightPixels*opt.outWidth)/ opt.outHeight);
		mhsSplash.addImage(w, h,R.drawable.splash_fim2x);
		// This is the hidden part as a percent of the width; 120 / 1920 * 100 truncates to 6, so
		// the timed move uses 140 + 6 = 146.
		int xPercent=(int) ((float) x/metrics.widthPixels*100f); 
		//Wait before starting the second part of the animation
		TimerTask task = new TimerTask(){
			public void run(){
				mhsSplash.setScrollEndListener(scrollEndListener);
				moveBackGround(LayerController.SPLASH_MOV+xPercent,SKY_LOGIN_MOVEMENt,INIT_PADDING);
			}
		};
		//start timer to call second part of animation
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Timer().schedule(task, TIME_TO_PRODUCT_ID);
			}
		});

	}

	/**
	 * Set only by the two-argument constructor, so it is null with the partial splash.
	 */
	private MovingBackGround.ScrollEndListener scrollEndListener;


	/**
	 * Called when user choose product type 
	 * 
	 * @param scrollEnd
	 */
	public void moveToChoseProductId(final MovingBackGround.ScrollEndListener scrollEnd) {
		// Every layer moves over 4000 ms, the sky by 20 and the others by 180. When the soldier
		// finishes, the caller's listener runs before the snapshot is saved, so during that
		// callback getLayerSnapShot still returns the previous value.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mhsSplash!=null)
					mhsSplash.move(FLOOR_LOGIN_MOVEMENt, TIME_TO_PRODUCT_ID);
				mhsSky.move(SKY_LOGIN_MOVEMENt, TIME_TO_PRODUCT_ID);
				mhsFloor.move(FLOOR_LOGIN_MOVEMENt, TIME_TO_PRODUCT_ID);
				mhsComponents.move(FLOOR_LOGIN_MOVEMENt, TIME_TO_PRODUCT_ID);
				mhsSoldier.move(FLOOR_LOGIN_MOVEMENt, new MovingBackGround.ScrollEndListener() {

					@Override
					public void onScrollEnd() {
						scrollEnd.onScrollEnd();
						LayerController.this.saveLayerSnapShot();
					}
				}, TIME_TO_PRODUCT_ID);
			}
		});

	}
	
	
	/**
	 * Sky pages move 20% then 1% of the width, while the other layers move 100% then 4% of the
	 * width.
	 */
	public void setScrollXIniZero(int pageNumber, int offSet){
		if(layersSnapShot!=null){
			mhsSky.scrollTo(getPagerBackGroundX(pageNumber, 20, 1, 0, offSet), mhsSky.getScrollY());
			mhsFloor.scrollTo(getPagerBackGroundX(pageNumber, 100, 4, 0, offSet), mhsFloor.getScrollY());
			mhsSoldier.scrollTo(getPagerBackGroundX(pageNumber, 100, 4, 0, offSet), mhsSoldier.getScrollY());
			mhsComponents.scrollTo(getPagerBackGroundX(pageNumber, 100, 4, 0, offSet), mhsComponents.getScrollY());
		}
	}
	
	
	public void setScrollX(int pageNumber, int offSet){
		if(layersSnapShot!=null){
			mhsSky.setXBackGround(layersSnapShot.skyX);
			mhsFloor.setXBackGround(layersSnapShot.floorX);
			mhsSoldier.setXBackGround(layersSnapShot.soldierX);
			// The snapshot has no components field, so the components layer reuses the floor's x.
			mhsComponents.setXBackGround(layersSnapShot.floorX);

			mhsComponents.invalidate();
		}
	}

	/**
	 * The first page spans percentMovIni of the width and each later page spans percentMovFinal.
	 * For example, with a width of 1000, page 2 at offset 250 with 100/4 gives 1000 + 40 +
	 * 250*40/1000 = 1050. Integer division truncates the result.
	 */
	private int getPagerBackGroundX(int pageNumber, int percentMovIni,
			int percentMovFinal, int initX, int offSet) {

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int totalMovimentW = metrics.widthPixels*percentMovIni/100;
		int iniPage = initX;
		
		if(pageNumber>0){
			iniPage=initX+totalMovimentW;
			totalMovimentW = metrics.widthPixels*percentMovFinal/100;
			if(pageNumber>1)
			iniPage+=(pageNumber-1) * totalMovimentW;
		}
		
		int w = (offSet*totalMovimentW)/(metrics.widthPixels);
		iniPage = iniPage+w;
		return iniPage;
	}

	public LayersSnapShot getLayerSnapShot(){
		return layersSnapShot;
	}
	
	public void setLayersSnapShot(LayersSnapShot ss){
		layersSnapShot = ss;
	}

	/**
	 * getX includes any translation and is truncated to int.
	 */
	public void saveLayerSnapShot(){
		layersSnapShot = new LayersSnapShot();
		layersSnapShot.skyX=(int) mhsSky.getX();
		layersSnapShot.floorX=(int) mhsFloor.getX();
		layersSnapShot.soldierX=(int) mhsSoldier.getX();
	}
	
	
	public void animate(final boolean in){
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				float ini=0;
				float fim=1;
					if(in){
						ini=1;
						fim=0;
					}
					ObjectAnimator mover = ObjectAnimator.ofFloat(this, "alpha", ini,fim);
					mover.setDuration(1);
					mover.start();
				
			}
		});
	}
	
	/**
	 * A Serializable holder of the x positions of the sky, floor and soldier layers.
	 */
	public static class LayersSnapShot implements  Serializable{
		private static final long serialVersionUID = 1L;
		int skyX;
		int floorX;
		int soldierX;
	}
	
	/**
	 * Moves the background layers
	 *
	 * @param splash splash movement, skipped when there is no splash
	 * @param fistLine sky movement
	 * @param secondLine floor, soldier and components movement
	 */
	protected void moveBackGround(final float splash, final float fistLine, final float secondLine){
		
		// Every layer moves over 2000 ms on the UI thread, and the splash is skipped once
		// hideLogin or removeLogin has cleared it.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(mhsSplash!=null)
				mhsSplash.move(splash, 2000);
				mhsSky.move(fistLine, 2000);
				mhsFloor.move(secondLine, 2000);		
				mhsSoldier.move(secondLine, 2000);
				mhsComponents.move(secondLine, 2000);
				
				
			}
		});
		
	

	}
	
}
