/*
 * Binds a list of ChatMessage rows to chat_item views and drives voice clip playback for them
 * through one shared MediaPlayer. getView rebinds every part of a recycled row each time: status
 * icon, location, text, photo, voice controls and bubble side. It then hooks the play button
 * through setupPlayButton. A play tap either resumes the paused clip at playPosition or swaps in a
 * new player and loads the clip in AudioPreparer, whose onPostExecute starts the progress timer.
 * Each timer tick writes progress into the message and reports it to the ProgressListener; near
 * the end of the clip the tick calls updatePlaybackState, which resets every row and refreshes the
 * list. The context must be an Activity, since several methods cast it to reach the UI thread.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.TextView;
import android.widget.VideoView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.ZoomedImage;
import grand.tneenvillege.models.ChatMessage;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@SuppressLint("InflateParams")
public class ChatAdapter extends BaseAdapter {

	/**
	 * Receives each timer tick: the message being played and its elapsed time as minutes:seconds
	 * text, for example "1:5".
	 */
	public interface ProgressListener {
		void onProgressUpdate(ChatMessage record, String progress);
	}

	private LayoutInflater inflater;
	Context context;
	SharedPreferences settings;
	private ArrayList<ChatMessage> messages;
	LinearLayout.LayoutParams layoutParams;
	private ProgressListener progressListener;
	/**
	 * Handler and runnable of the progress timer stay null until startProgressTimer first runs,
	 * which is why the play tap wraps removeCallbacks in a try.
	 */
	Handler handler;
	Runnable progressRunnable;
	/**
	 * The single player every row shares. A new clip replaces it with a fresh instance rather than
	 * resetting it.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Clip length in ms for the end-of-clip check. A new load resets it to 0 until the clip is
	 * prepared.
	 */
	double currentDuration = 0;
	/**
	 * The same length, kept as the seek bar maximum that startProgressTimer writes into the
	 * message.
	 */
	double totalDuration = 0;
	/**
	 * Stays -1 until a clip is paused, and is set on pause and cleared when another clip loads. A
	 * later tap on that same row resumes instead of reloading.
	 */
	int playingIndex = -1;
	/**
	 * Last position in ms sampled by the timer, used to seek when a paused clip resumes.
	 */
	double playPosition;
	DisplayImageOptions displayOptions;

	public ChatAdapter(Context context, ArrayList<ChatMessage> m,
			ProgressListener progressListener) {
		this.messages = m;
		this.inflater = LayoutInflater.from(context);
		settings = context.getSharedPreferences("userSetting",
				Context.MODE_PRIVATE);
		this.context = context;
		this.progressListener = progressListener;
		// Horizontal margin of 30dp and vertical margin of 10dp, converted to pixels; at density
		// 2.0 that is 60 and 20 px.
		int margin = (int) (context.getResources().getDisplayMetrics().density * 30);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int verticalMargin = (int) (context.getResources().getDisplayMetrics().density * 10);
		layoutParams.setMargins(margin, verticalMargin, margin, verticalMargin);

		// Created up front so the first play tap has a player to stop and hand over as previous.
		mediaPlayer = new MediaPlayer();

		// Requests made with these options cache in memory and on disk, and 0 for the empty-URI
		// and failure images leaves those cases without a placeholder resource.
		DisplayImageOptions.Builder imageOptions = new DisplayImageOptions.Builder();
		imageOptions.showImageForEmptyUri(0);
		imageOptions.showImageOnFail(0);
		imageOptions.cacheInMemory(true);
		imageOptions.cacheOnDisk(true);
		displayOptions = imageOptions.build();
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext());
		config.threadPriority(3);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.build();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatViewHolder holder;
		// Views are looked up once per inflated row and cached in the holder. Recycled rows reuse
		// them, so every field below must be rebound for each position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_item, null);
			holder = new ChatViewHolder();
			holder.messageText = (TextView) convertView
					.findViewById(R.id.messageDetailsTextView);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.messageTimeTextView);
			holder.durationText = (TextView) convertView
					.findViewById(R.id.songDuration);
			holder.photoImage = (ImageView) convertView
					.findViewById(R.id.photoImageView);
			ImageView senderImage = (ImageView) convertView
					.findViewById(R.id.senderImageView);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
			holder.playButton = (ImageButton) convertView
					.findViewById(R.id.playButton);
			holder.deliveredIcon = (ImageView) convertView
					.findViewById(R.id.deliveredImageView);
			VideoView videoView = (VideoView) convertView
					.findViewById(R.id.videoView);
			RelativeLayout videoLayout = (RelativeLayout) convertView
					.findViewById(R.id.videoLayout);
			holder.voiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.voiceLayout);
			holder.messageContainer = (LinearLayout) convertView
					.findViewById(R.id.linearLayout1);
			holder.bubbleLayout = (LinearLayout) convertView
					.findViewById(R.id.linearLayout2);
			holder.imageLayout = (RelativeLayout) convertView
					.findViewById(R.id.imageLayout);
			holder.downloadButton = (ImageView) convertView
					.findViewById(R.id.downloadButton);
			ImageView playVideoButton = (ImageView) convertView
					.findViewById(R.id.playVideoButton);
			ProgressBar progressBarVideo = (ProgressBar) convertView
					.findViewById(R.id.progressBarVideo);
			holder.addressText = (TextView) convertView
					.findViewById(R.id.addressTextView);
			holder.locationLayout = (RelativeLayout) convertView
					.findViewById(R.id.locationLayout);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.messageDetailsTextView);
			holder.playButton = (ImageButton) convertView
					.findViewById(R.id.playButton);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
			holder.durationText = (TextView) convertView
					.findViewById(R.id.songDuration);
			convertView.setTag(holder);
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}

		// Status 1 shows the delivered tick; any other value shows the clock.
		if (messages.get(position).getStatus() == 1)
			holder.deliveredIcon.setImageResource(R.mipmap.done_icon);
		else
			holder.deliveredIcon.setImageResource(R.mipmap.clock_icon);
		// Seek bar and time text come from the message, where the progress timer and
		// updatePlaybackState keep them.
		holder.seekBar.setProgress((int) messages.get(position).getProgress());
		holder.seekBar.setMax((int) messages.get(position).getDuration());
		holder.durationText.setText(messages.get(position).getProgressText());

		// Location is "latitude|longitude|type". A malformed value makes parseDouble throw inside
		// the click. Launching the Maps activity by class name throws ActivityNotFoundException
		// when that app is absent. The click catches either and then opens nothing.
		holder.locationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
				// location is stored as "latitude|longitude|type"
				String[] lat = messages.get(position).getLocation().split("\\|");
				String uri = "http://maps.google.com/maps?q=loc:"
						+ Double.parseDouble(lat[0]) + ","
						+ Double.parseDouble(lat[1]);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(uri));
				intent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				context.startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// A null or empty location hides the block. Otherwise a third field of "0" labels it
		// Current Location and "1" labels it Another Location. With fewer than three fields, the
		// inner try catches the index error and the label keeps its old text.
		if (messages.get(position).getLocation() != null
				&& !messages.get(position).getLocation().equals("")) {
			try {
				holder.locationLayout.setVisibility(View.VISIBLE);
				String[] lat = messages.get(position).getLocation().split("\\|");
				try {
					if (lat[2].equals("0"))
						holder.addressText.setText("Current Location");
					else if (lat[2].equals("1"))
						holder.addressText.setText("Another Location");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			holder.locationLayout.setVisibility(View.GONE);
		}

		// The icon follows the message's playing flag, which updatePlaybackState sets.
		if (messages.get(position).isPlaying())
			holder.playButton.setBackgroundResource(R.mipmap.pause_icon);
		else
			holder.playButton.setBackgroundResource(R.mipmap.play_icon);

		if (!messages.get(position).getMessage().equals("")) {
			holder.messageText.setText(messages.get(position).getMessage());
			holder.messageText.setVisibility(View.VISIBLE);
		} else
			holder.messageText.setVisibility(View.GONE);

		// A message with a local bitmap shows it at 20% opacity. Other rows get full opacity back,
		// since a recycled row may still be dimmed.
		if (messages.get(position).getLocalImage() != null) {
			holder.photoImage.setImageBitmap(messages.get(position).getLocalImage()
					.getBitmap());
			holder.photoImage.setAlpha(0.2f);
		} else
			holder.photoImage.setAlpha(1f);

		// A non-empty image name picks its URL by whether the message has text: with text it loads
		// from posts_mid under filesUrl, without text from admin/files/chat under baseUrl.
		if (!messages.get(position).getImage().equals("")) {
			if (!messages.get(position).getMessage().equals(""))
				new AppHelper().showImageWithOptions(context,
						holder.photoImage, AppHelper.filesUrl
								+ "posts_mid/" + messages.get(position).getImage(),
						displayOptions);
			else
				new AppHelper().showImageWithOptions(context,
						holder.photoImage, AppHelper.baseUrl
								+ "admin/files/chat/"
								+ messages.get(position).getImage(), displayOptions);
			holder.imageLayout.setVisibility(View.VISIBLE);
		} else
			holder.imageLayout.setVisibility(View.GONE);

		if (!messages.get(position).getVoice().equals(""))
			holder.voiceLayout.setVisibility(View.VISIBLE);
		else
			holder.voiceLayout.setVisibility(View.GONE);

		// Rows whose sender matches the id saved in userSetting are the user's own. They show the
		// delivery icon and the colored background, and sit at END for the en locale and START
		// otherwise. Other senders get the opposite side and the plain background.
		if (messages.get(position).getSenderId() == settings.getInt("id", 0)) {
			holder.deliveredIcon.setVisibility(View.VISIBLE);
			if (AppHelper.locale.equals("en"))
				holder.messageContainer.setGravity(Gravity.END);
			else
				holder.messageContainer.setGravity(Gravity.START);
			holder.imageLayout
					.setBackgroundResource(R.drawable.colored_chat_background);
			holder.bubbleLayout
					.setBackgroundResource(R.drawable.colored_chat_background);
		} else {
			holder.deliveredIcon.setVisibility(View.GONE);
			if (AppHelper.locale.equals("en"))
				holder.messageContainer.setGravity(Gravity.START);
			else
				holder.messageContainer.setGravity(Gravity.END);
			holder.imageLayout
					.setBackgroundResource(R.drawable.gallary_image_background);
			holder.bubbleLayout
					.setBackgroundResource(R.drawable.gallary_image_background);
		}

		holder.timeText.setText(messages.get(position).getTime());

		// A recycled row drops the container handler an earlier row's photo tap left on it.
		holder.messageContainer.setOnClickListener(null);
		holder.messageContainer.setClickable(false);
		final ChatViewHolder viewHolder = holder;
		// A photo tap with a nonzero typeId opens MainPage at pageType 6 with that typeId in a
		// bundle, and also makes the whole container open the same page on later taps. A typeId of
		// 0 opens the chat image in ZoomedImage.
		holder.photoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messages.get(position).getTypeId() != 0) {
					Intent intent = new Intent(context, MainPage.class);
					intent.putExtra("pageType", 6);
					intent.putExtra("goPage", true);
					Bundle bundle = new Bundle();
					bundle.putInt("typeId", messages.get(position).getTypeId());
					intent.putExtra("bundle", bundle);
					((Activity) context).overridePendingTransition(0, 0);
					context.startActivity(intent);
					viewHolder.messageContainer
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (messages.get(position).getTypeId() != 0) {
										Intent intent = new Intent(context,
												MainPage.class);
										intent.putExtra("pageType", 6);
										intent.putExtra("goPage", true);
										Bundle bundle = new Bundle();
										bundle.putInt("typeId", messages.get(
												position).getTypeId());
										intent.putExtra("bundle", bundle);
										((Activity) context)
												.overridePendingTransition(0,
														0);
										context.startActivity(intent);
									}
								}
							});
				} else {
					Intent intent = new Intent(context, ZoomedImage.class);
					intent.putExtra("image", AppHelper.baseUrl
							+ "admin/files/chat/"
							+ messages.get(position).getImage());
					intent.putExtra("offline", true);
					context.startActivity(intent);
				}
			}
		});

		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		// Rewired on every bind because the listener captures this row's position.
		setupPlayButton(getItem(position), holder.playButton, position);

		return convertView;
	}

	/**
	 * Prepares and starts the clip off the UI thread, since prepare() blocks while the remote
	 * stream loads. A failure shows the connection error, and the timer still starts for that
	 * position, unless a later tap has replaced the player meanwhile.
	 */
	class AudioPreparer extends AsyncTask<PlayRequest, Void, Integer> {
		/**
		 * Player this task loaded, compared in onPostExecute against the shared one to tell
		 * whether a later tap replaced it.
		 */
		MediaPlayer player;
		/**
		 * Set when any loading step throws, and reported as a toast back on the UI thread.
		 */
		boolean failed;

		@Override
		protected Integer doInBackground(PlayRequest... params) {
			// This task's own player: a later tap replaces the shared one while this one loads.
			MediaPlayer mediaPlayer = player = params[0].player;
			// Tasks run one at a time, so no task still loads the player this tap replaced.
			params[0].previous.release();
			try {
				Uri myUri = Uri.parse(AppHelper.baseUrl
						+ "admin/files/chat/"
						+ messages.get(params[0].position).getVoice());
				mediaPlayer.setDataSource(context, myUri);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// Both lengths come from the prepared clip: currentDuration feeds the end check
				// and totalDuration the seek bar maximum.
				currentDuration = mediaPlayer.getDuration();
				totalDuration = currentDuration;
			} catch (Exception ex) {
				failed = true;
			}
			// The position is returned so onPostExecute knows which row to time.
			return params[0].position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (failed)
				Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
			// onPostExecute runs on the UI thread, so the Handler made in startProgressTimer binds
			// to the main looper.
			if (player == mediaPlayer) startProgressTimer(result);
		}
	}

	/**
	 * Holds one row's looked-up views so recycled rows skip findViewById.
	 */
	public class ChatViewHolder {
		TextView messageText;
		TextView timeText;
		TextView addressText;
		TextView durationText;
		ImageView photoImage;
		SeekBar seekBar;
		ImageButton playButton;
		RelativeLayout voiceLayout;
		LinearLayout messageContainer;
		RelativeLayout locationLayout;
		ImageView deliveredIcon;
		ImageView downloadButton;
		RelativeLayout imageLayout;
		LinearLayout bubbleLayout;
	}

	/**
	 * Each tap first cancels the pending timer tick. A tap on a playing row pauses, records its
	 * index and clears all playing flags. Otherwise the row is marked playing, and either resumes
	 * if it is the paused row or starts a fresh load.
	 */
	public void setupPlayButton(final ChatMessage record,
			final ImageButton playButton, final int position) {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handler.removeCallbacks(progressRunnable);
				} catch (Exception ex) {

				}
				PlayRequest playRequest = new PlayRequest();
				playRequest.position = position;
				if (messages.get(position).isPlaying()) {
					if (mediaPlayer != null) {
						mediaPlayer.pause();
						// Recording the index sends the next tap on this row down the resume
						// branch.
						playingIndex = position;
						updatePlaybackState(playingIndex, false, false);
						return;
					}
				}
				updatePlaybackState(position, true, false);
				if (playingIndex == position) {
					// Resume: a clip paused at 12,400 ms seeks back to 12,400 and the timer
					// restarts for this row.
					mediaPlayer.seekTo((int) playPosition);
					mediaPlayer.start();
					startProgressTimer(position);
				} else {
					// The old player is stopped here but released by AudioPreparer. playingIndex
					// of -1 keeps a later tap from resuming, and currentDuration stays 0 until
					// prepare succeeds. If prepare fails it remains 0, so the first tick's check
					// position >= -50 ends the row.
					mediaPlayer.stop();
					playRequest.previous = mediaPlayer;
					mediaPlayer = new MediaPlayer();
					playRequest.player = mediaPlayer;
					playingIndex = -1;
					currentDuration = 0;
					new AudioPreparer().execute(playRequest);
				}
			}
		});
	}

	public class PlayRequest {
		int position;
		// The player this tap loads the clip into, and the one it replaced.
		MediaPlayer player, previous;
	}

	/**
	 * Sets position's playing flag to playerState and every other row's to allState, and zeroes
	 * progress and its text on all rows. A pause therefore also clears the paused row's displayed
	 * time. The refresh goes through runOnUiThread, which needs the context to be an Activity.
	 */
	public void updatePlaybackState(int position, Boolean playerState,
			Boolean allState) {
		for (int index = 0; index < messages.size(); index++) {
			ChatMessage message = messages.get(index);
			if (index == position)
				messages.get(index).setPlaying(playerState);
			else
				messages.get(index).setPlaying(allState);
			messages.get(index).setProgressText("0:0");
			messages.get(index).setProgress(0);
			messages.set(index, message);
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Writes totalDuration as the row's seek bar maximum, then runs a first tick 100 ms later and
	 * one every 1000 ms after. Each tick samples the player position and stores it in the message
	 * and in playPosition. It then formats and reports the time, and stops by resetting all rows
	 * once within 50 ms of currentDuration.
	 */
	public void startProgressTimer(final int index) {
		messages.get(index).setDuration(totalDuration);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
		// A fresh Handler on each start, bound to the calling thread's looper. The play tap
		// removes progressRunnable from the latest one.
		handler = new Handler();
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				double position = mediaPlayer.getCurrentPosition();
				ChatMessage message = messages.get(index);
				message.setProgress(position);
				playPosition = position;
				// Adds 20 ms before splitting into minutes and seconds, with no zero padding:
				// 65,000 ms becomes 65,020, which is 1 minute and 65 - 60 = 5 seconds, giving
				// "1:5".
				String progress = String.format(
						"%d:%d",
						TimeUnit.MILLISECONDS.toMinutes((long) (position + 20)),
						TimeUnit.MILLISECONDS.toSeconds((long) (position + 20))
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes((long) (position + 20))));
				message.setProgressText(progress);
				messages.set(index, message);
				progressListener.onProgressUpdate(messages.get(index), progress);
				// A 30,000 ms clip ends on the first tick that reads at or past 29,950 ms; earlier
				// ticks repost themselves.
				if (position >= currentDuration - 50)
					updatePlaybackState(index, false, false);
				else
					handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(progressRunnable, 100);
	}
}
