/*
 * Records one audio clip from the microphone into a file named by the crowd detail, and plays it
 * back with a record toggle, a play/pause toggle and two time labels. onCreateView and setDetail
 * resolve the file path through FileManager; when that file exists they enable play and call
 * prepareToPlay. The record button goes through recordAudio(String), which either stops the
 * running recording or starts one with recordAudio(String, boolean), first asking before
 * overwriting an existing file. The player and recorder are static fields shared by every instance
 * of this class, while isRecording and the Handler timers belong to each instance, and
 * onDestroyView releases the player, stops an active recording and removes both timers.
 */
package com.evrator.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.model.CrowdDetail;
import com.evrator.util.FileManager;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CrowdAudioFragment extends CrowdDetailFragment implements View.OnClickListener,
        PhotoViewAttacher.OnViewTapListener {

    ///////////////////////////
    // VARIABLES
    ///////////////////////////
    private ImageButton bt_play;
    private ImageButton bt_rec;
    /**
     * Static, so one player is shared by all instances; prepareToPlay releases and replaces it on
     * each call, and onDestroyView releases it and sets it to null.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Static like the player; it is set in recordAudio(String, boolean) and goes back to null when
     * prepare fails or when the stop branch of recordAudio(String) runs.
     */
    private static MediaRecorder mediaRecorder = null;

    /**
     * Selects the branch recordAudio(String) takes: true means the next record click stops the
     * recorder.
     */
    private boolean isRecording = false;
    /**
     * Wall-clock start of the current recording, which the recording timer subtracts from the
     * current time.
     */
    private long mStartTime = 0;

    /**
     * Absolute path from FileManager.getWritablePath for the detail's file name; it stays null
     * while no detail with a file name has been applied.
     */
    private String mAudioFilePath;
    private TextView mTimeElapsedTextView;
    private TextView mTimeTotalTextView;

    //Handlers for time recording/playing
    private Handler mHandler = new Handler();
    //Handler to make a runnable update time every second
    private Runnable mUpdateTimeRealTask = new Runnable() {
        public void run() {

            // Reposts itself every second for as long as the label is set; only removeCallbacks in
            // recordAudio or onDestroyView stops it.
            if (mTimeTotalTextView != null) {
                // Elapsed recording time goes into the total label, so it counts up while
                // recording, and prepareToPlay later replaces it with the clip duration. Example:
                // 75,400 ms gives 75 s, which is 1 minute and 15 seconds, shown as 1:15; 65,000 ms
                // shows 1:05 through the zero-padding branch.
                long millis = System.currentTimeMillis() - mStartTime;
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                if (seconds < 10) {
                    mTimeTotalTextView.setText("" + minutes + ":0" + seconds);
                } else {
                    mTimeTotalTextView.setText("" + minutes + ":" + seconds);
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    //Handler to make a runnable update time every second
    private Runnable mUpdateTimePlayerTask = new Runnable() {
        public void run() {
            if (mTimeElapsedTextView != null) {
                // The position comes from the shared player rather than the clock, so pausing
                // freezes the shown value; for example, 9,800 ms shows 0:09.
                long millis = mediaPlayer.getCurrentPosition();
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                if (seconds < 10) {
                    mTimeElapsedTextView.setText("" + minutes + ":0" + seconds);
                } else {
                    mTimeElapsedTextView.setText("" + minutes + ":" + seconds);
                }
                // Only removeCallbacks in the pause branch of playAudio and in onDestroyView stops
                // this loop.
                mHandler.postDelayed(this, 1000);
            }
        }
    };


    ///////////////////////////
    // INTERFACE METHODS
    ///////////////////////////

    @Override
    public void onClick(View v) {

        // The base class handles the confirm button first, saving the description into the detail
        // and notifying the listener.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.bt_rec:
                // Starts a recording, possibly after an overwrite prompt, or stops the running
                // one, depending on isRecording.
                recordAudio(mAudioFilePath);
                break;

            case R.id.bt_play:
                // Pauses when playing, otherwise starts or resumes playback.
                playAudio(mAudioFilePath);
                break;


            default:
                break;
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {

    }

    ///////////////////////////
    // NEW INSTANCE
    ///////////////////////////

    public static CrowdAudioFragment newInstance(int detailType) {
        CrowdAudioFragment fragment = new CrowdAudioFragment();
        // A type of 0 leaves the detail null, so onCreateView skips the description, the file path
        // and the playback setup.
        if (detailType != 0) {
            CrowdDetail detail = new CrowdDetail();
            detail.setType(detailType);
            fragment.setDetail(detail);
        }
        return fragment;
    }

    public static CrowdAudioFragment newInstance(CrowdDetail detail) {
        CrowdAudioFragment fragment = new CrowdAudioFragment();
        if (detail != null) {
            fragment.setDetail(detail);
        }
        return fragment;
    }

    ///////////////////////////
    // LIFECYCLE
    ///////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_crowd_audio, container, false);

        //Confirm
        ImageButton btConfirma = (ImageButton) view.findViewById(R.id.bt_confirmar);
        btConfirma.setOnClickListener(this);

        //Audio play/record buttons
        bt_play = (ImageButton) view.findViewById(R.id.bt_play);
        bt_rec = (ImageButton) view.findViewById(R.id.bt_rec);
        bt_play.setOnClickListener(this);
        bt_rec.setOnClickListener(this);


        mTimeTotalTextView = (TextView) view.findViewById(R.id.text_rec);
        mTimeElapsedTextView = (TextView) view.findViewById(R.id.text_play);

        // Assigns the base class's field so that its confirm handler can copy the text into the
        // detail.
        editText = (EditText) view.findViewById(R.id.edittext);

        //Just initialize with disabled play button
        bt_play.setEnabled(false);
        // Play stays disabled at half opacity unless an existing recording is found below.
        bt_play.setAlpha((float) 0.5);

        // The path lookup takes the activity, so nothing is loaded while the fragment is detached.
        if (detail != null && getActivity() != null) {

            if (detail.getDescription() != null) {
                editText.setText(detail.getDescription());
            }

            if (detail.getFileName() != null) {
                mAudioFilePath = FileManager.getWritablePath(getActivity(), detail.getFileName());
            }

            //Try reading saved audio recording according the info from the detail
            if (mAudioFilePath != null) {

                File f = new File(mAudioFilePath);
                //Validate if the audio recording exists
                if (f.exists()) {
                    //Enable play button
                    bt_play.setEnabled(true);
                    bt_play.setAlpha((float) 1);
                    // Loads the file into a fresh player and shows its duration in the total
                    // label.
                    prepareToPlay();
                }
            }
        }

        return view;
    }

    //OnDestroy stop recording or playing audio.
    @Override
    public void onDestroyView() {

        // Releases the shared player and clears the field, so a later prepareToPlay builds a new
        // one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        // Calling recordAudio takes its stop branch because isRecording is true; that branch stops
        // and releases the recorder and removes the recording timer.
        if (mediaRecorder != null && isRecording) {

            //Stops recorder
            recordAudio(mAudioFilePath);
        }

        //Ensure remove callbacks for timeRec or timePlay
        mHandler.removeCallbacks(mUpdateTimeRealTask);
        // Without this, both runnables would keep posting and writing to labels of the destroyed
        // view.
        mHandler.removeCallbacks(mUpdateTimePlayerTask);

        super.onDestroyView();
    }

    @Override
    public void setDetail(CrowdDetail detail) {

        // Stores the detail first; the view refresh below mirrors onCreateView and runs only while
        // an activity is attached.
        super.setDetail(detail);

        if (detail != null && getActivity() != null) {

            if (detail.getDescription() != null) {
                editText.setText(detail.getDescription());
            }

            if (detail.getFileName() != null) {
                mAudioFilePath = FileManager.getWritablePath(getActivity(), detail.getFileName());
            }

            if (mAudioFilePath != null) {

                File f = new File(mAudioFilePath);
                if (f.exists()) {
                    //Enable play button
                    bt_play.setEnabled(true);
                    bt_play.setAlpha((float) 1);
                    prepareToPlay();
                }
            }
        }
    }


    ///////////////////////////
    // PRIVATE METHODS
    ///////////////////////////


    private void recordAudio(final String filePath) {

        Logger.d(filePath);
        // The same File is checked after stopping, to decide whether a usable recording was
        // written.
        File f = new File(filePath);

        if (isRecording) {
            //Called with isRecording = true when user stops recording

            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio arrived, so the file is not a valid recording.
                f.delete();
                bt_rec.setBackgroundResource(R.drawable.crowd_bt_gravar_crowd);
            }
            // The recorder is released whether or not stop succeeded, and the field is nulled so
            // that the next recording builds a new recorder.
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            //Stops update timer
            mHandler.removeCallbacks(mUpdateTimeRealTask);
            // When stop failed, the file was deleted above and play stays disabled; otherwise the
            // new recording is loaded for playback.
            if (f.exists()) {
                //Enable play button
                bt_play.setEnabled(true);
                bt_play.setAlpha((float) 1);
                bt_rec.setBackgroundResource(R.drawable.crowd_bt_gravar_crowd);
                //Preparing to play the last rec
                prepareToPlay();
            }
        } else {

            //Check if audio file already exists to ask for overwriting it
            if (f.exists()) {

                // The prompt does not block: recording starts only when the positive button is
                // pressed, and cancelling leaves the existing file and all state unchanged.
                new AlertDialog.Builder(getActivity())
                        .setTitle("MEDREADER")
                        .setMessage("Você tem certeza que gostaria de sobreescrever a gravação atual?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                //User answers YES
                                recordAudio(filePath, true);
                            }

                        })
                        .setNegativeButton("Cancelar", null)
                        .show();

            } else {
                //If file does not exists start recording audio on first call.
                recordAudio(filePath, false);
            }

        }

    }


    //Start recording audio
    private void recordAudio(final String filePath, boolean overwrite) {

        // With overwrite, the old file is deleted first; a failed delete is only logged, and
        // recording still goes to the same path.
        if (overwrite) {
            File file = new File(filePath);
            if (file.exists()) {
                boolean deleteSuccess = file.delete();
                if (!deleteSuccess) {
                    Log.e("recordAudio","Cannot delete file");
                }

            }
        }

        // State is set before preparing so that the UI shows recording mode; the catch block below
        // reverts it on failure.
        isRecording = true;
        //Disable player button
        bt_play.setEnabled(false);
        bt_play.setAlpha((float) 0.5);

        // Clears the playback label, since the old position no longer applies to the new
        // recording.
        mTimeElapsedTextView.setText("00:00");
        bt_rec.setBackgroundResource(R.drawable.crowd_bt_stop_crowd);
        
        try {
            mediaRecorder = new MediaRecorder();
            // The setters keep MediaRecorder's required order: audio source, then output format,
            // then output file and encoder, all before prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); //for MPEG_4
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); //for MPEG_4
            // Mono AAC at 16,000 samples per second in an MPEG-4 container.
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioChannels(1);

            mediaRecorder.prepare();

        } catch (Exception e) {
            // A failure here is printed, and the recorder is released without starting.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            bt_rec.setBackgroundResource(R.drawable.crowd_bt_gravar_crowd);
            return;
        }

        //Start Timer, and runnable task
        mStartTime = System.currentTimeMillis();
        mHandler.removeCallbacks(mUpdateTimeRealTask);
        mHandler.postDelayed(mUpdateTimeRealTask, 100);

        // Recording begins only after prepare has succeeded and the timer has been posted.
        mediaRecorder.start();
    }


    //Start playing audio
    private void playAudio(final String filePath) {

        // A playing player is paused, so the next click resumes from the same position.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            mediaPlayer.pause();
            bt_play.setBackgroundResource(R.drawable.crowd_bt_play_crowd);
            mHandler.removeCallbacks(mUpdateTimePlayerTask);

        } else {

            // Builds a player when none exists, for example after onDestroyView has cleared the
            // shared field.
            if (mediaPlayer == null) {
                prepareToPlay();
            }

            //Start Timer, and runnable task
            mStartTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mUpdateTimePlayerTask);
            // Restarts the position timer with a 100 ms first tick.
            mHandler.postDelayed(mUpdateTimePlayerTask, 100);

            mediaPlayer.start();

            bt_play.setBackgroundResource(R.drawable.crowd_bt_stop_crowd);
        }

    }

    //Prepare the mediaPlayer with the current audio file
    private void prepareToPlay() {

        // Each call releases any existing player and builds a new one, so state from an earlier
        // file or a finished playback is discarded.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
        }

        try {
            //Sets listener that changes the play button image when playing has stopped.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only the button image resets on completion; a later start on the completed
                    // player plays from the beginning.
                    bt_play.setBackgroundResource(R.drawable.crowd_bt_play_crowd);
                }
            });

            // Reads the field rather than a parameter, so mAudioFilePath must be set before this
            // is called.
            mediaPlayer.setDataSource(mAudioFilePath);
            mediaPlayer.prepare();

            //Initialize Text Total time according to mediaPlayer duration
            long totalTime = mediaPlayer.getDuration() / 1000;
            int minutes = (int) totalTime / 60;
            int seconds = (int) totalTime % 60;
            if (seconds < 10) {
                mTimeTotalTextView.setText("" + minutes + ":0" + seconds);
            } else {

                mTimeTotalTextView.setText("" + minutes + ":" + seconds);
            }

        } catch (IllegalArgumentException e) {
            // Each of these failures is only printed; the player is left unprepared and the total
            // label keeps its previous text.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
