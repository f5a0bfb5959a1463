/*
 * Draws a parallax background of stacked bitmap layers on a SurfaceView, each layer showing a
 * cropped window of its bitmap stretched to the screen width. The first frame is drawn when the
 * surface is created. move starts a background thread that slides every layer's window by its own
 * page step over the given time, redrawing in a loop, so layers with larger steps move farther in
 * the same time. Layers are drawn in array order over black, so later layers cover earlier ones.
 */
package com.evrator.customComponets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class MyParallaxBackGround extends SurfaceView {

    private SurfaceHolder holder;
    private LayerData[] layers;

    public MyParallaxBackGround(LayerData[] layerData, Context context, int wScreen, int hScreen) {
        super(context);

        layers = layerData;


        setLayoutParams(new RelativeLayout.LayoutParams(wScreen, hScreen));

        holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                Canvas c = surfaceHolder.lockCanvas(null);

                // draw runs onDraw, which paints black and then each layer in order.
                MyParallaxBackGround.this.draw(c);

                surfaceHolder.unlockCanvasAndPost(c);

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
    }

    public void move(long timemilli) {
        // Each call spawns a new thread and returns at once, so the animation runs off the UI
        // thread.
        new Thread(new MyRunnable(timemilli, layers)).start();

    }

    protected void redraw() {
        Canvas c = null;
        try {
            c = holder.lockCanvas(null);
            // Without a surface (e.g. after it was destroyed) there is no canvas to draw on.
            if (c == null) {
                return;
            }
            synchronized (holder) {
                draw(c);
            }
        } finally {
            if (c != null) {
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        c.drawColor(Color.BLACK);

        for (int i = 0; i < layers.length; i++) {
            layers[i].draw(c);
        }

    }

    public static class LayerData {
        private int distanciaEntrePags;
        private Rect rectMap, screen;
        private int w, h;
        private int lini, rini;

        private Bitmap bitmap;


        public LayerData(int resource, Context c, int wScreen, int hScreen, int qtdPags, float distanciaEntrePagsEmPorcentagem, boolean bottom) {
            bitmap = BitmapFactory.decodeResource(c.getResources(), resource);
            // The page step is a percentage of the bitmap width: 10 percent of a 2000-pixel bitmap
            // is 200, and with 4 pages the window is 2000 - 600 = 1400 wide, so three steps bring
            // its right edge to the bitmap's end.
            distanciaEntrePags = (int) ((distanciaEntrePagsEmPorcentagem * bitmap.getWidth()) / 100);

            w = bitmap.getWidth() - distanciaEntrePags * (qtdPags - 1);
            h = bitmap.getHeight();
            rectMap = new Rect(0, 0, w, h);

            if (bottom) {
                // The destination keeps the window's aspect ratio at full screen width: a 1400x700
                // window on a 1080-wide screen is 540 tall, anchored to the bottom or the top.
                screen = new Rect(0, hScreen - (h * wScreen / w), wScreen, hScreen);
            } else {
                screen = new Rect(0, 0, wScreen, h * wScreen / w);
            }

        }

        protected void draw(Canvas c) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            c.drawBitmap(bitmap, rectMap, screen, paint);
        }

        public void startMovement() {
            // Records the window's edges at the start of a move, so each step is measured from
            // there and not from the last frame.
            lini = rectMap.left;
            rini = rectMap.right;
        }

        // desloca a área recortada proporcionalmente ao tempo decorrido
        private void move(long tempoTotal, long agora) {
            // Elapsed time is capped at tempoTotal, so the fraction never exceeds 1 and the window
            // never passes one page step; halfway through a 200-pixel step it sits 100 pixels on.
            rectMap.left = (int) (lini + distanciaEntrePags * ((float) Math.min(System.currentTimeMillis() - agora, tempoTotal) / (float) tempoTotal));
            rectMap.right = (int) (rini + distanciaEntrePags * ((float) Math.min(System.currentTimeMillis() - agora, tempoTotal) / (float) tempoTotal));
        }


    }

    private class MyRunnable implements Runnable {

        private LayerData[] layers;
        private long tempoTotal;

        MyRunnable(long timemilli, LayerData[] layers) {
            this.tempoTotal = timemilli;
            this.layers = layers;
        }

        @Override
        public void run() {
            // Moves run one after another, so a later move starts where the one before ended.
            synchronized (layers) {
                long agora = System.currentTimeMillis();

                for (int i = 0; i < layers.length; i++) {
                    layers[i].startMovement();
                }
                while (System.currentTimeMillis() - agora < tempoTotal) {

                    for (int i = 0; i < layers.length; i++) {
                        layers[i].move(tempoTotal, agora);
                    }

                    redraw();
                }
                // A last step at the full fraction, so each move ends exactly one page step on.
                for (int i = 0; i < layers.length; i++) {
                    layers[i].move(tempoTotal, agora);
                }
                redraw();
            }
        }
    }
}
