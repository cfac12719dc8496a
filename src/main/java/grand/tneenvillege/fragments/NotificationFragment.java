/*
 * Shows one notification from its arguments: the title and details, plus one of a YouTube video, a
 * voice clip or an image. The first of these chosen is the first non-empty one, in that order. A
 * voice clip loads on a background task into a MediaPlayer, and then a play/pause button drives
 * playback while a Handler runnable refreshes the time text and seek bar every 100 ms.
 * onDestroyView stops that runnable and releases the player. onResume forces portrait orientation
 * and re-adds a fresh copy of this fragment when the video went fullscreen.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;

import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class NotificationFragment extends android.support.v4.app.Fragment {
    View rootView;
    LinearLayout voiceLayout, videoLayout, imageLayout;
    private MediaPlayer mediaPlayer;
    /**
     * Milliseconds held as doubles; cast to long for time text and to int for the seek bar.
     */
    private double currentPosition = 0, duration = 0;
    private TextView currentTimeText, soundLengthText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private YouTubePlayer youTubePlayer;
    /**
     * isPlaying tracks the play/pause button state. reloadOnResume mirrors the last fullscreen
     * state the video player reported.
     */
    Boolean isPlaying=false, reloadOnResume=false;
    Dialog loadingDialog;
    /**
     * Created when the fragment is constructed, so progressUpdater runs on that thread's looper,
     * the main one.
     */
    private Handler handler = new Handler();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the updater first keeps it from reading a player that is about to be released.
        // The try absorbs the case where the load task has not yet set mediaPlayer.
        handler.removeCallbacks(progressUpdater);
        //Stop the media player
        try{
            mediaPlayer.stop();
            mediaPlayer.release();
        }catch (Exception e){
            e.getStackTrace();
        }
        // A view made again loads a new player, which starts stopped.
        isPlaying = false;
        // Reset so the next player sets the seek bar maximum from its own duration.
        seekMaxSet = 0;

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // True only if the player last reported fullscreen. A new instance with the same arguments
        // is then added over this one and pushed onto the back stack, rebuilding the page in
        // portrait.
        if (reloadOnResume){
            android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            NotificationFragment reopened = new NotificationFragment();
            reopened.setArguments(getArguments());
            fragmentTransaction.add(R.id.frame_container, reopened);
            fragmentTransaction.addToBackStack(getResources().getString(R.string.notification));
            fragmentTransaction.commit();
        }
        //Set view title
        MainPage.titleView.setText(getString(R.string.notification));
    }
    public void showImage(){
        imageLayout.setVisibility(View.VISIBLE);
        ImageView image=(ImageView)rootView.findViewById(R.id.image);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // A null or empty "image" argument shows the launcher icon; otherwise AppHelper loads the
        // file under the "notifications/" path.
        if (getArguments().getString("image")!=null &&
                !getArguments().getString("image").equals(""))
            new AppHelper().showImage(getActivity(), image, "notifications/" + getArguments().getString("image"));
        else
            image.setImageResource(R.mipmap.ic_launcher);
    }
    /**
     * Clears reloadOnResume, then adds a YouTube player as a child fragment inside R.id.video. On
     * success, and only when the player was not restored, it cues the "video" argument as the
     * video id and starts playback. A failure or a restored player leaves the video area empty.
     */
    public void showVideo(){
        reloadOnResume = false;
        videoLayout.setVisibility(View.VISIBLE);
        YouTubePlayerSupportFragment youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
        android.support.v4.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.video, youTubePlayerFragment);
        fragmentTransaction.commit();
        String key = "YOUR_YOUTUBE_API_KEY";
        youTubePlayerFragment.initialize(key, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                if (!wasRestored) {
                    youTubePlayer = player;
                    youTubePlayer.cueVideo(getArguments().getString("video"));
                    youTubePlayer.setFullscreen(false);
                    // Records every fullscreen change, so onResume can rebuild the page if the
                    // player was in fullscreen.
                    youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                        @Override
                        public void onFullscreen(boolean b) {
                            reloadOnResume = b;
                        }
                    });
                    youTubePlayer.play();
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
                //Do nothing
            }
        });
    }
    /**
     * The loading dialog blocks input until LoadVoiceTask's onPostExecute cancels it.
     */
    public void showVoice(){
        voiceLayout.setVisibility(View.VISIBLE);
        playButton = (ImageButton) rootView.findViewById(R.id.play);
        soundLengthText = (TextView) rootView.findViewById(R.id.soundLength);
        currentTimeText = (TextView) rootView.findViewById(R.id.currentTime);
        loadingDialog = new Dialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loadingbar);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.show();

        //Load sound from server on different thread
        LoadVoiceTask loadVoiceTask = new LoadVoiceTask();
        loadVoiceTask.execute();
    }
    //This is the function that we update on it the voice progress
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            //Get the voice current position
            currentPosition = mediaPlayer.getCurrentPosition();

            //show the current position in TextView
            currentTimeText.setText(String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));

            //Update the seek bar
            seekBar.setProgress((int) currentPosition);

            // Repeat that function every 100 milliseconds
            handler.postDelayed(this, 100);
        }
    };
    /**
     * 0 until the first start sets the seek bar maximum; then 1.
     */
    public int seekMaxSet = 0;
    //This class is used to load the voice from server in back ground thread
    class LoadVoiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // MediaPlayer.create prepares the stream before returning, which is why this runs off
            // the main thread. It reads the URL from the "voice" argument.
            Uri uri=Uri.parse(getArguments().getString("voice"));
            mediaPlayer = MediaPlayer.create(getActivity(), uri);
            return null;
        }

        /**
         * Returns early in two cases: the view is gone, or the player could not be created. Either
         * way the play button gets no listener.
         */
        @Override
        protected void onPostExecute(Void result) {
            //When loading a voice from server is finished
            //1- hide the progress dialog
            loadingDialog.cancel();
            // The page was left while the voice loaded, after onDestroyView let its player go.
            if (getView() == null) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                return;
            }
            // MediaPlayer.create gives null when the voice cannot be loaded.
            if (mediaPlayer == null) {
                Toast.makeText(rootView.getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            //2- get the seekbar as fowllowing
            seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
            seekBar.setClickable(false);

            //3- Assign action listener to play/pause button
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!isPlaying) Toast.makeText(getActivity(), "Playing sound", Toast.LENGTH_SHORT).show();
                    // Pausing also removes the updater so the text and bar stop changing; starting
                    // posts it again after 100 ms. isPlaying is flipped only after each branch has
                    // finished its work.
                    if (isPlaying) {
                        //If voice is playing, let pause it
                        mediaPlayer.pause();
                        handler.removeCallbacks(progressUpdater);

                        //Update state
                        isPlaying=false;
                        //Change the button interface to play
                        playButton.setBackground(getResources().getDrawable(R.mipmap.play_icon));
                    }else{
                        //Otherwise voice is not playing, let start it
                        mediaPlayer.start();

                        //Get the voice length
                        duration = mediaPlayer.getDuration();
                        //Assign the current position
                        currentPosition = mediaPlayer.getCurrentPosition();

                        //Set the maximum value of seek bar of that voice length
                        //We set it only for one time
                        if (seekMaxSet == 0){
                            //set the maximum value of seek bar
                            seekBar.setMax((int)duration);
                            seekMaxSet = 1;
                        }

                        //Put voice length in the TextView
                        soundLengthText.setText(String.format("%d min, %d sec",
                                TimeUnit.MILLISECONDS.toMinutes((long) duration),
                                TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))));

                        //Put current voice position in the other TextView
                        currentTimeText.setText(String.format("%d min, %d sec",
                                TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                                TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));

                        //Update the seek bar
                        seekBar.setProgress((int) currentPosition);

                        //start the function that update the voice progress
                        handler.postDelayed(progressUpdater ,100);

                        //Update the state of the voice
                        isPlaying=true;
                        //Change button interface to pause
                        playButton.setBackground(getResources().getDrawable(R.mipmap.pause_icon));
                    }
                }

            });
        }
    }
    /**
     * Permits all operations on the calling thread through StrictMode. The arguments must hold
     * "video" and "voice" strings, even empty ones, because equals is called on both. Video wins
     * over voice, and voice over the image.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        rootView = inflater.inflate(R.layout.notification_dialog, container, false);
        videoLayout=(LinearLayout)rootView.findViewById(R.id.videoLayout);
        voiceLayout=(LinearLayout)rootView.findViewById(R.id.voiceLayout);
        LinearLayout textLayout=(LinearLayout)rootView.findViewById(R.id.textLayout);
        imageLayout=(LinearLayout)rootView.findViewById(R.id.imageLayout);
        TextView title=(TextView)rootView.findViewById(R.id.title);
        TextView details=(TextView)rootView.findViewById(R.id.details);
        title.setText(getArguments().getString("title"));
        details.setText(getArguments().getString("details"));
        if (!getArguments().getString("video").equals("")){
            showVideo();
        }else if (!getArguments().getString("voice").equals("")){
            showVoice();
        }else{
            showImage();
        }
        return rootView;
    }
}
