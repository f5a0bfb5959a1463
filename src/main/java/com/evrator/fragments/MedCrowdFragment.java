/*
 * Shows one detail item of a Crowd: it picks details.get(selectedPosition), shows its description,
 * and by the item's type reveals an image, a video, or an audio player with a play/pause button
 * and a progress bar updated once a second. newInstance stores the Crowd and position in the
 * arguments, onCreate reads them back, and onCreateView binds the views and hides every content
 * panel. loadContent does nothing until onCreateView has bound divview, then reveals only the
 * panel that matches the type. mediaPlayer, mHandler and mUpdateTimePlayerTask are shared by
 * playAudio, the player listeners and onDestroy, which removes the task before it releases the
 * player.
 */
package com.evrator.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.CrowdDetail;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class MedCrowdFragment extends Fragment {
    private long mStartTime = 0;

    /**
     * Bound to the looper of the thread that builds the fragment; every post and removal of the
     * progress task goes through this one handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Progress tick: reads the playback position, writes it to the bar and the elapsed label, and
     * re-posts itself. It stops re-posting while txtstart is null, that is, before onCreateView.
     * It is only posted from playAudio after a null check on mediaPlayer.
     */
    private Runnable mUpdateTimePlayerTask = new Runnable() {
        public void run() {
            if (txtstart != null) {
                long start = mediaPlayer.getCurrentPosition();
                // Rounds up to whole seconds: 61500 ms gives ceil(61.5) = 62, so the bar gets 62.
                int seconds = (int) Math.ceil(((float) start) / ((float) 1000.0));
                Log.i("MED", "max = " + start);
                progressbaraudio.setProgress(seconds);
                int min = seconds / 60;
                int sec = seconds % 60;
                // Zero-pads the seconds: 62 gives min 1 and sec 2, shown as "1:02" rather than
                // "1:2".
                if (sec < 10) {
                    txtstart.setText(min + ":0" + sec);
                } else {
                    txtstart.setText(min + ":" + sec);

                }
                // Runs again in one second. The chain ends only through removeCallbacks on pause,
                // on completion or in onDestroy.
                mHandler.postDelayed(this, 1000);
            }

        }
    };


    /**
     * Callback fired when the photo view gets an ACTION_UP. It receives this fragment's crowd and
     * selectedPosition.
     */
    public interface OnItemClickListener {
        void onItemClick(Crowd crowd, int selectedPosition);
    }


    // the fragment initialization parameters
    private static final String ARG_CROWD = "crowd";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_SELECTED_POSITION = "pos";

    private Crowd crowd;
    private int selectedPosition;

    private OnItemClickListener onItemClickListener;

    private boolean isLoaded;

    /**
     * Null until audio is prepared. prepareToPlay replaces it and onDestroy releases it and sets
     * it back to null.
     */
    private MediaPlayer mediaPlayer;

    private View divview;
    private RelativeLayout relplayer;
    private RelativeLayout relcontent;
    private TextView txtstart;
    private TextView txtbarra;
    private TextView txtend;
    private ImageButton btplay;
    private FullscreenVideoLayout videolayout;
    private PhotoView photoview;
    private ProgressBar progressbar;
    private TextView textview;
    private RelativeLayout relaudio;
    private ProgressBar progressbaraudio;

    /**
     * The Crowd goes into the arguments bundle with putSerializable. onCreate reads it back, so
     * the values survive when the system recreates the fragment.
     */
    public static MedCrowdFragment newInstance(Crowd crowd, int selectedPosition) {
        MedCrowdFragment fragment = new MedCrowdFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CROWD, crowd);
        args.putInt(ARG_SELECTED_POSITION, selectedPosition);
        fragment.setArguments(args);
        return fragment;
    }

    public MedCrowdFragment() {
        // Required empty public constructor
    }

    /**
     * Without arguments, crowd and selectedPosition keep whatever setCrowd or setSelectedPosition
     * gave them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MedCrowdFragment", "onCreate");
        Bundle args = getArguments();
        if (args != null) {
            crowd = (Crowd) args.getSerializable(ARG_CROWD);
            selectedPosition = args.getInt(ARG_SELECTED_POSITION);
            Log.d("MedCrowdFragment", "onCreate = " + selectedPosition);
        }

    }

    /**
     * Binding divview here is what lets loadContent proceed. Every content panel starts hidden, so
     * nothing shows until loadContent picks one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_med_crowd, container, false);

        divview = v.findViewById(R.id.div_view);
        relcontent = (RelativeLayout) v.findViewById(R.id.rel_content);
        textview = (TextView) v.findViewById(R.id.textview);
        relplayer = (RelativeLayout) v.findViewById(R.id.rel_player);
        txtstart = (TextView) v.findViewById(R.id.txt_start);
        txtbarra = (TextView) v.findViewById(R.id.txt_barra);
        txtend = (TextView) v.findViewById(R.id.txt_end);
        btplay = (ImageButton) v.findViewById(R.id.bt_play);
        videolayout = (FullscreenVideoLayout) v.findViewById(R.id.videolayout);
        photoview = (PhotoView) v.findViewById(R.id.photoview);
        progressbar = (ProgressBar) v.findViewById(R.id.progressbar);
        relaudio = (RelativeLayout) v.findViewById(R.id.rel_audio);
        progressbaraudio = (ProgressBar) v.findViewById(R.id.progressbar_audio);


        divview.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
        relaudio.setVisibility(View.GONE);


        videolayout.setVisibility(View.GONE);
        photoview.setVisibility(View.GONE);
        // Returning true consumes the event, so PhotoView's own touch handling is skipped. Only an
        // ACTION_UP that fires the callback returns false and is passed on. The callback fires
        // only when a listener is set and the crowd has a details list.
        photoview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean retorno = true;
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        if (onItemClickListener != null) {
                            ArrayList<CrowdDetail> details = crowd.getDetails();
                            if (details != null) {
                                onItemClickListener.onItemClick(crowd, selectedPosition);
                                retorno = false;
                            }
                        }
                        break;
                }
                return retorno;
            }
        });
        btplay.setBackgroundResource(R.drawable.bt_play);
        videolayout.setActivity(getActivity());
        // Consumes every touch, so the video layout's own touch handling never runs.
        videolayout.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {
                                               return true; // Do nothing
                                           }
                                       }
        );


        // The button calls play, which passes a null path. It can only pause or resume a player
        // that loadContent has already created.
        btplay.setOnClickListener(new
                                          View.OnClickListener() {
                                              public void onClick(View v) {

                                                  play(v);
                                              }
                                          }

        );


        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick is removed before the player is released, so a queued tick cannot call
        // getCurrentPosition on it.
        mHandler.removeCallbacks(mUpdateTimePlayerTask);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.i("TAG", "onDestroy med crowd");
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces the crowd but leaves isLoaded as it is. loadContent will not show the new crowd
     * until setIsLoaded(false) is called.
     */
    public void setCrowd(Crowd crowd) {
        this.crowd = crowd;
    }


    /**
     * Toggles playback: a playing player is paused and its ticks stop. Otherwise a player is
     * prepared from filePath when none exists and a path is given. If there is still no player it
     * returns; otherwise it starts and ticks begin after 100 ms.
     */
    private void playAudio(String filePath) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btplay.setBackgroundResource(R.drawable.bt_play);
            mHandler.removeCallbacks(mUpdateTimePlayerTask);
        } else {
            // Resume the MediaPlayer
            if (mediaPlayer == null && filePath != null) {
                prepareToPlay(filePath);
            }
            if (mediaPlayer == null) {
                return;
            }
            mStartTime = System.currentTimeMillis();
            // Removing the tick before posting keeps a single tick chain. Without it, each resume
            // would add another chain and the label would update more than once a second.
            mHandler.removeCallbacks(mUpdateTimePlayerTask);
            mHandler.postDelayed(mUpdateTimePlayerTask, 100);
            mediaPlayer.start();
            btplay.setBackgroundResource(R.drawable.bt_pause);
        }
    }


    /**
     * Always builds a fresh MediaPlayer. An existing one has its listeners cleared before release,
     * so the old player's callbacks cannot touch the views. On any caught exception the new player
     * stays assigned but unprepared.
     */
    private void prepareToPlay(String fileUrl) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    // Swaps the loading spinner for the audio controls once preparation finishes.
                    relaudio.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    long max = mediaPlayer.getDuration();
                    // Total length for the bar and end label: 125400 ms gives ceil(125.4) = 126,
                    // minus 1 = 125, so the bar max is 125 and the label reads "2:05".
                    int maxbar = (int) Math.ceil(((float) max) / ((float) 1000.0));
                    maxbar = maxbar - 1;
                    Log.i("MED", "max = " + max);
                    progressbaraudio.setMax(maxbar);
                    int min = maxbar / 60;
                    int sec = maxbar % 60;
                    if (sec < 10) {
                        txtend.setText(min + ":0" + sec);
                    } else {
                        txtend.setText(min + ":" + sec);

                    }
                }
            });

            mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Puts back the play icon and stops the ticks. The next playAudio call
                            // sees the player is not playing and starts it again.
                            btplay.setBackgroundResource(R.drawable.bt_play);
                            mHandler.removeCallbacks(mUpdateTimePlayerTask);
                        }
                    }
            );

            // prepareAsync returns at once, and onPrepared runs later. Until then the spinner that
            // loadContent showed stays visible.
            mediaPlayer.setDataSource(getActivity(), Uri.parse(fileUrl));
            mediaPlayer.prepareAsync();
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
     * Public entry for the button. The null path means it never creates a player, only toggles an
     * existing one.
     */
    public void play(View view) {
        playAudio(null);
    }


    public Crowd getCrowd() {
        return crowd;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    /**
     * Runs at most once per instance until setIsLoaded(false). The flag is set before any work, so
     * a failure part way does not cause a retry. selectedPosition must be a valid index into
     * details. View changes are posted to the main looper. Before onCreateView it waits for the
     * pager's next setPrimaryItem.
     */
    public void loadContent() {
        // A non-null divview shows that onCreateView has bound the views, so the posted runnables
        // below can use them.
        if (crowd != null && !isLoaded && divview != null) {
            isLoaded = true;
            ArrayList<CrowdDetail> details = crowd.getDetails();
            if (details != null) {
                final CrowdDetail detail = details.get(selectedPosition);

                // The description is shown only when it is non-blank after trimming, so "  " hides
                // the text view just as null does.
                if (detail.getDescription() != null && !"".equals(detail.getDescription().trim())) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            textview.setText(detail.getDescription());
                            textview.setSelected(true);
                            // ScrollingMovementMethod lets a description longer than the view be
                            // scrolled inside it.
                            textview.setMovementMethod(new ScrollingMovementMethod());
                            textview.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            textview.setVisibility(View.GONE);
                        }
                    });
                }


                // Each case reveals the divider and content area only when its media can be set
                // up. If the media cannot be set up, they stay hidden from onCreateView.
                switch (detail.getType()) {
                    case CrowdDetail.IMAGE: {
                        String url = detail.getUrl();
                        if (url != null) {
                            // The image load is requested from the calling thread, and only the
                            // visibility change is posted. With a null url nothing is revealed.
                            ImageLoader.getInstance().displayImage(url, photoview);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    divview.setVisibility(View.VISIBLE);
                                    relcontent.setVisibility(View.VISIBLE);
                                    photoview.setVisibility(View.VISIBLE);

                                }
                            });
                        }
                    }
                    break;
                    case CrowdDetail.VIDEO: {
                        final String url = detail.getUrl();
                        if (url != null) {
                            Uri video = Uri.parse(url);
                            try {
                                // setVideoURI can throw IOException. Because the visibility post
                                // comes after it, a failed URI leaves the video hidden.
                                videolayout.setVideoURI(video);
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        divview.setVisibility(View.VISIBLE);
                                        relcontent.setVisibility(View.VISIBLE);
                                        videolayout.setVisibility(View.VISIBLE);
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                    // The panels and spinner are shown on the main thread, then preparation runs
                    // on a new thread. That thread has no Looper, so MediaPlayer delivers
                    // onPrepared and onCompletion on the main looper, which lets those listeners
                    // change views.
                    case CrowdDetail.AUDIO: {
                        Log.i("MEDCROWD", "Preparando " + selectedPosition);

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                divview.setVisibility(View.VISIBLE);
                                relcontent.setVisibility(View.VISIBLE);
                                progressbar.setVisibility(View.VISIBLE);
                                final String url = detail.getUrl();

                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (url != null) {
                                            // With a null url no player is created, and the
                                            // spinner shown just above stays visible.
                                            prepareToPlay(url);
                                        }
                                    }
                                });
                                t.start();
                            }
                        });
                    }
                    break;
                    // Any other type hides the divider and content area, leaving only the
                    // description, if it has one.
                    default: {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                divview.setVisibility(View.GONE);
                                relcontent.setVisibility(View.GONE);
                            }
                        });

                    }
                    break;
                }
            }
        }
    }
}
