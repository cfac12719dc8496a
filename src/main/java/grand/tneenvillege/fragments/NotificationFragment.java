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

import b.b.a.b.a.b_2;
import b.b.a.b.a.c_2;
import b.b.a.b.a.d_2;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;

import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class NotificationFragment extends android.support.v4.app.g {
    View rootView;
    LinearLayout voiceLayout, videoLayout, imageLayout;
    private MediaPlayer mediaPlayer;
    private double currentPosition = 0, duration = 0;
    private TextView currentTimeText, soundLengthText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private c_2 youTubePlayer;
    Boolean isPlaying=false, reloadOnResume=false;
    Dialog loadingDialog;
    private Handler handler = new Handler();

    @Override
    public void M() {
        super.M();
        //Stop the media player
        try{
            mediaPlayer.stop();
        }catch (Exception e){
            e.getStackTrace();
        }

    }

    @Override
    public void N() {
        super.N();
        e().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (reloadOnResume){
            android.support.v4.app.q fragmentTransaction = e().d().a();
            fragmentTransaction.a(R.id.frame_container, new NotificationFragment());
            fragmentTransaction.a(w().getString(R.string.notification));
            fragmentTransaction.b();
        }
        //Set view title
        MainPage.titleView.setText(b(R.string.notification));
    }
    public void showImage(){
        imageLayout.setVisibility(View.VISIBLE);
        ImageView image=(ImageView)rootView.findViewById(R.id.image);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        if (j().getString("image")!=null &&
                !j().getString("image").equals(""))
            new AppHelper().showImage(e(), image, "notifications/" + j().getString("image"));
        else
            image.setImageResource(R.mipmap.ic_launcher);
    }
    public void showVideo(){
        reloadOnResume = false;
        videoLayout.setVisibility(View.VISIBLE);
        d_2 youTubePlayerFragment = d_2.e0();
        android.support.v4.app.q fragmentTransaction = k().a();
        fragmentTransaction.a(R.id.video, youTubePlayerFragment);
        fragmentTransaction.b();
        String key = "YOUR_YOUTUBE_API_KEY";
        youTubePlayerFragment.a(key, new c_2.b_2() {
            @Override
            public void a(c_2.c_3 provider, c_2 player, boolean wasRestored) {
                if (!wasRestored) {
                    youTubePlayer = player;
                    youTubePlayer.a(j().getString("video"));
                    youTubePlayer.a(false);
                    youTubePlayer.a(new c_2.a_2() {
                        @Override
                        public void a(boolean b) {
                            reloadOnResume = b;
                        }
                    });
                    youTubePlayer.a();
                }
            }

            @Override
            public void a(c_2.c_3 provider, b_2 error) {
                //Do nothing
            }
        });
    }
    public void showVoice(){
        voiceLayout.setVisibility(View.VISIBLE);
        playButton = (ImageButton) rootView.findViewById(R.id.play);
        soundLengthText = (TextView) rootView.findViewById(R.id.soundLength);
        currentTimeText = (TextView) rootView.findViewById(R.id.currentTime);
        loadingDialog = new Dialog(e());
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
    public int seekMaxSet = 0;
    //This class is used to load the voice from server in back ground thread
    class LoadVoiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Uri uri=Uri.parse(j().getString("voice"));
            mediaPlayer = MediaPlayer.create(e(), uri);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //When loading a voice from server is finished
            //1- hide the progress dialog
            loadingDialog.cancel();

            //2- get the seekbar as fowllowing
            seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
            seekBar.setClickable(false);

            //3- Assign action listener to play/pause button
            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Toast.makeText(e(), "Playing sound", Toast.LENGTH_SHORT).show();
                    if (isPlaying) {
                        //If voice is playing, let pause it
                        mediaPlayer.pause();

                        //Update state
                        isPlaying=false;
                        //Change the button interface to play
                        playButton.setBackground(w().getDrawable(R.mipmap.play_icon));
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
                        playButton.setBackground(w().getDrawable(R.mipmap.pause_icon));
                    }
                }

            });
        }
    }
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        rootView = inflater.inflate(R.layout.notification_dialog, container, false);
        videoLayout=(LinearLayout)rootView.findViewById(R.id.videoLayout);
        voiceLayout=(LinearLayout)rootView.findViewById(R.id.voiceLayout);
        LinearLayout textLayout=(LinearLayout)rootView.findViewById(R.id.textLayout);
        imageLayout=(LinearLayout)rootView.findViewById(R.id.imageLayout);
        TextView title=(TextView)rootView.findViewById(R.id.title);
        TextView details=(TextView)rootView.findViewById(R.id.details);
        title.setText(j().getString("title"));
        details.setText(j().getString("details"));
        if (!j().getString("video").equals("")){
            showVideo();
        }else if (!j().getString("voice").equals("")){
            showVoice();
        }else{
            showImage();
        }
        return rootView;
    }
}
